/*
 * Sends the user's location as an emergency text. Each public method starts a new thread, builds a
 * short map link through RegUrlUtil.getShortUrl and formats it into a string resource. The text
 * then goes either straight through SmsManager to every phone from SosContacts, or into the system
 * SMS composer as prefilled text. Failures are caught: direct sends only log them, and the
 * composer path shows a toast posted to the main thread.
 */
package com.qihoo.magic.saferide.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.saferide.R;
import com.norbelix.mobile.lbs.location.QHLocation;

import java.util.ArrayList;
import java.util.List;

public class SendMsgUtil {
    private static String TAG = "SendMsgUtil";

    public static void tryToSendMsgInPlugin(final Context mContext, final QHLocation location, final PendingIntent sendIntent, final PendingIntent deliveryIntent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The link is built on the worker thread because getShortUrl makes a network
                // request.
                String gMapUrl = RegUrlUtil.getShortUrl(mContext, location.getLongitude(), location.getLatitude(), RegUrlUtil.gMapOneKeyHelpInPlugin);
                String mTextMsg = mContext.getString(R.string.jz, gMapUrl);
                sendSMS(new SosContacts(mContext).getPhoneList(), mTextMsg,mContext,sendIntent,deliveryIntent);
            }
        }).start();
    }

    public static void tryToSendMsgInApp(final Context mContext, final QHLocation location, final PendingIntent sendIntent, final PendingIntent deliveryIntent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String gMapUrl = RegUrlUtil.getShortUrl(mContext, location.getLongitude(), location.getLatitude(), RegUrlUtil.gMapOneKeyHelpInApp);
                String mTitle = mContext.getString(R.string.cu);
                // Unlike the plugin variant, this text puts a title from R.string.cu before the
                // link and uses the other URL template.
                String mTextMsg = mContext.getString(R.string.ka, mTitle, gMapUrl);
                sendSMS(new SosContacts(mContext).getPhoneList(), mTextMsg,mContext,sendIntent,deliveryIntent);
            }
        }).start();
    }

    public static void tryToSendMsgInSMS(final Context mContext, final QHLocation location) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String gMapUrl = RegUrlUtil.getShortUrl(mContext, location.getLongitude(), location.getLatitude(), RegUrlUtil.gMapOneKeyHelpInPlugin);
                    String mTextMsg = mContext.getString(R.string.jz, gMapUrl);
                    // With no number after "smsto:" the composer opens without a recipient, and
                    // the user picks one; sms_body carries the prefilled text.
                    Uri smsToUri = Uri.parse("smsto:");
                    Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
                    // NEW_TASK is required because the activity is started from the application
                    // context, not from an Activity.
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mIntent.putExtra("sms_body", mTextMsg);
                    DockerApplication.getAppContext().startActivity(mIntent);
                } catch (Exception e) {
                    // The toast is posted through DockerApplication.HANDLER rather than shown
                    // here, because this plain worker thread has no Looper for Toast.
                    DockerApplication.HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, "请先授予发短信的权限！", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    @SuppressWarnings("ConstantConditions")
    private static void sendSMS(List<String> mPhones, String mMsg, Context mContext, PendingIntent sendIntent, PendingIntent deliveryIntent) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> contents = smsManager.divideMessage(mMsg);
            for (String smsPhone : mPhones) {
                ArrayList<PendingIntent> mSmsSendIntentList = new ArrayList<>();
                ArrayList<PendingIntent> mSmsDeliveryIntentList = new ArrayList<>();
                // A message that fits in one SMS goes out as a single text, with the caller's
                // intents attached directly.
                if (contents.size() <= 1) {
                    smsManager.sendTextMessage(smsPhone, null, mMsg, sendIntent, deliveryIntent);
                } else {
                    // the last part carries the caller's intents, added after the loops
                    for (int i = 0; i < contents.size() - 1; i++) {
                        // Each earlier part gets a one-shot SENT_SMS_ACTION broadcast carrying the
                        // phone and that part's text. For example, 3 parts give 2 generated
                        // intents plus the caller's, so both lists have contents.size() entries,
                        // matching the parts handed to sendMultipartTextMessage.
                        Intent sendItent = new Intent("SENT_SMS_ACTION");
                        sendItent.putExtra("phone", smsPhone);
                        sendItent.putExtra("message", contents.get(i));
                        mSmsSendIntentList.add(PendingIntent.getBroadcast(mContext, 0, sendItent, PendingIntent.FLAG_ONE_SHOT));
                    }
                    for (int i = 0; i < contents.size() - 1; i++) {
                        // Delivery intents for the earlier parts carry no extras.
                        Intent deliveryIt = new Intent("DELIVERED_SMS_ACTION");
                        mSmsDeliveryIntentList.add(PendingIntent.getBroadcast(mContext, 0, deliveryIt, 0));
                    }
                    mSmsSendIntentList.add(sendIntent);
                    mSmsDeliveryIntentList.add(deliveryIntent);
                    smsManager.sendMultipartTextMessage(smsPhone, null, contents, mSmsSendIntentList, mSmsDeliveryIntentList);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a SecurityException when the SMS permission is missing, stops
            // sending to the remaining numbers and is only printed.
            e.printStackTrace();
        }
    }
}
