// Stand-in for the IM SDK (io.rong.imlib.model.Message, outside code): a received message and its
// content, all that QPushHandlerService reads.
package io.rong.imlib.model;

public class Message {
	private final MessageContent content;

	public Message(MessageContent content) {
		this.content = content;
	}

	public MessageContent getContent() {
		return content;
	}
}
