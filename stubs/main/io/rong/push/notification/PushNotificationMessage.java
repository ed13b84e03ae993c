// Stand-in for the IM SDK (io.rong.push.notification.PushNotificationMessage, outside code): the
// notification a push carries; the app reads none of its fields.
package io.rong.push.notification;

import java.io.Serializable;

public class PushNotificationMessage implements Serializable {
}
