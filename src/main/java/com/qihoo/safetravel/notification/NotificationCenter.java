/*
 * Posts and cancels status-bar notifications through one NotificationManager, held by a lazily
 * created singleton on the application context. doNotify returns the ID it actually used, and
 * removeNotify needs that ID to cancel the notification later.
 */
package com.qihoo.safetravel.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.qihoo.magic.DockerApplication;

public class NotificationCenter {
    /**添加联系人通知*/
    public static final int ID_ADD_CONTACT = 0x01;

    public static final int ID_LOCATION = 0x02;

    public static final int ID_REMIND_LOGIN = 101;

    public static final int ID_NEW_MSG = 10;

    /**
     * Location notifications take their IDs from this counter: the first gets 101, the next 102.
     * The counter lives only in memory and starts again at 100 in a new process.
     */
    private static int BASE_LOCATION_ID = 100;

    private static NotificationCenter sInstance;
    private Context mContext;
    private NotificationManager mManger;

    private NotificationCenter(Context context) {
        mContext = context;
        mManger = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized NotificationCenter getInstance() {
        if(sInstance == null) {
            sInstance = new NotificationCenter(DockerApplication.getAppContext());
        }
        return sInstance;
    }

    public int doNotify(int notificationID, int icon, Bitmap largeIcon, String title, String MessageText, Intent intent) {
        if(notificationID == ID_LOCATION) {
            BASE_LOCATION_ID++;
            notificationID = BASE_LOCATION_ID;
        }

        // Adding a random 0–999 to the ID usually gives each notification its own request code.
        // With flags 0, this keeps Android from handing back an earlier matching PendingIntent
        // that carries the old extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext,(int) (Math.random() * 1000d)+ notificationID, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(icon)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(MessageText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        Notification notification = builder.build();
        mManger.notify(notificationID, notification);
        return notificationID;
    }

    public void removeNotify(int id) {
        mManger.cancel(id);
    }
}
