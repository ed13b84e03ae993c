// Stand-in for the IM SDK (io.rong.message.TextMessage, outside code): a text content.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class TextMessage extends MessageContent {
	private final String content;

	public TextMessage(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
