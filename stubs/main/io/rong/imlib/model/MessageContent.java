// Stand-in for the IM SDK (io.rong.imlib.model.MessageContent, outside code): the base of a
// message's content.
package io.rong.imlib.model;

public abstract class MessageContent {
}
