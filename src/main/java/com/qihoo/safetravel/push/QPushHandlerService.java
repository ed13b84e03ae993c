/*
 * Receives Rong IM text messages that carry encrypted push payloads, decrypts them, and turns each
 * push type into local effects: family and message-center updates, stored chat records and system
 * notifications. onReceived parses the outer JSON, decrypts its data with the token, maps the
 * integer type to a PushActionType key, runs doAction and then rebroadcasts the payload under a
 * permission-guarded action. Whether a notification appears depends on static screen flags, which
 * update() keeps in step with broadcasts received through the ReceiverObservable singleton. The
 * constructor subscribes to that singleton and disconnect() unsubscribes.
 */
package com.qihoo.safetravel.push;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.qihoo.magic.R;
import com.google.gson.Gson;
import com.qihoo.magic.account.AccountUtil;
import com.qihoo.magic.logcat.LogFileUtils;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.safetravel.avtivity.NewChatActivity;
import com.qihoo.safetravel.avtivity.SafeMainActivity;
import com.qihoo.safetravel.bean.ChatPushMessage;
import com.qihoo.safetravel.bean.MessageItem;
import com.qihoo.safetravel.config.AddContactSettingConfig;
import com.qihoo.safetravel.encrypt.AesCBC;
import com.qihoo.safetravel.greendao.ChatRecord;
import com.qihoo.safetravel.greendao.Family;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.model.MessageCenterModel;
import com.qihoo.safetravel.net.GsonUtils;
import com.qihoo.safetravel.net.bean.FriendsRequestBean;
import com.qihoo.safetravel.net.bean.UserRemindSetBean;
import com.qihoo.safetravel.notification.NotificationCenter;
import com.qihoo.safetravel.report.QdasReport;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class QPushHandlerService implements RongIMClient.OnReceiveMessageListener, Observer {

    private Context mContext;

    public static final String TAG = "PUSH";

    public static final String REAL_RECEIVE_PAGE = "show_real_reiceive";
    public static final String MIAN_PAGE = "show_main_page";
    public static final String MIAN_PAGE_STATE = "show_main_page_state";
    public static final String CHAT_PAGE = "show_chat_page";
    public static final String CHAT_PAGE_STATE = "show_chat_page_state";
    /**
     * Maps a sender qid to the notification id assigned on that sender's first IM push. It is
     * static, so ids outlive any one instance. Only the IM case reads or writes it here, and it
     * only grows.
     */
    public static final HashMap<String, Integer> messageUserMap = new HashMap<>();
    /**
     * doAction reads these flags. The main screen counts as shown until a broadcast says
     * otherwise, so no visibility-gated notification appears before the first MIAN_PAGE update
     * arrives.
     */
    private static boolean isShowMainActivity = true;
    private static boolean isShowLocationRealReveiveActity = false;

    public static boolean isShowChatActivity = false;

    /**
     * Qid of a live share. From the chat screen, SHARE_START notifies only when this is set and
     * differs from the sender, and SHARE_END clears it.
     */
    private String mCurSharedQid;

    /**
     * Subscribes to three actions on the shared observable. disconnect must remove the same three,
     * or this instance keeps receiving updates.
     */
    public QPushHandlerService(Context context) {
        mContext = context;
        ReceiverObservable.getReceiverObservable(mContext).addObserver(MIAN_PAGE, this);
        ReceiverObservable.getReceiverObservable(mContext).addObserver(CHAT_PAGE, this);
        ReceiverObservable.getReceiverObservable(mContext).addObserver("other_login", this);
    }

    public void disconnect() {
        ReceiverObservable.getReceiverObservable(mContext).removeObserver(CHAT_PAGE, this);
        ReceiverObservable.getReceiverObservable(mContext).removeObserver(MIAN_PAGE, this);
        ReceiverObservable.getReceiverObservable(mContext).removeObserver("other_login", this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // ReceiverObservable's receiver passes the broadcast Intent as the argument, so the cast
        // holds for its updates. Actions not matched below, such as other_login, change no flag.
        Intent intent = (Intent) data;
        String action = intent.getAction();
        LogUtils.p(TAG, "update action " + action);
        if (action.equals(MIAN_PAGE)) {
            isShowMainActivity = intent.getBooleanExtra(MIAN_PAGE_STATE, false);
        } else if (action.equals(REAL_RECEIVE_PAGE)) {
            // This reads the MIAN_PAGE_STATE extra rather than a key of its own, so a sender of
            // this action must use that key.
            isShowLocationRealReveiveActity = intent.getBooleanExtra(MIAN_PAGE_STATE, false);
        } else if (action.equals(CHAT_PAGE)) {
            isShowChatActivity = intent.getBooleanExtra(CHAT_PAGE_STATE, false);
            LogUtils.p(TAG, " CHAT_PAGE isShowChatActivity=" + isShowChatActivity);
        }
    }

    /**
     * Runs the handler for one decrypted payload; type arrives already prefixed. Cases inside a
     * try swallow JSON errors and skip their effect. In the cases without a try, exceptions reach
     * onReceived, which logs them and skips the rebroadcast.
     */
    private void doAction(String type, String msg) {
        LogUtils.p(TAG, "Push type " + type + ", msg: " + msg);
        LogFileUtils.logToFile("push", "消息", "type " + type);
        switch (type) {
            case PushActionType.PUSH_TYPE_ADDCONTACT: {
                FriendsRequestBean friendsRequestBean = GsonUtils.getFromStr(FriendsRequestBean.class, msg);
                if (friendsRequestBean != null) {
                    // The stored list is read, extended only when no equal request is present, and
                    // saved back in full. A repeated request therefore leaves the contents
                    // unchanged but still rewrites them.
                    List<FriendsRequestBean> list = AddContactSettingConfig.readAddContactMsg();
                    if (!list.contains(friendsRequestBean)) {
                        list.add(friendsRequestBean);
                    }
                    AddContactSettingConfig.saveAddContactMsg(list);
                    if (!isShowMainActivity) {
                        Intent intent = new Intent(mContext.getApplicationContext(), SafeMainActivity.class);
                        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon);
                        String qidName = "";
                        // The display name falls back from remark to phone to userName. Every
                        // friend request uses the fixed notification id 1.
                        if (!TextUtils.isEmpty(friendsRequestBean.remark)) {
                            qidName = friendsRequestBean.remark;
                        } else if (!TextUtils.isEmpty(friendsRequestBean.phone)) {
                            qidName = friendsRequestBean.phone;
                        } else {
                            qidName = friendsRequestBean.userName;
                        }
                        String title = qidName + "请求添加你为好友";
                        String content = "查看详情";
                        NotificationCenter.getInstance().doNotify(1, R.drawable.app_icon, largeIcon, title, content, intent);
                    }
                }

            }
            break;
            case PushActionType.PUSH_TYPE_CONTACTREPLY:
                try {

                    JSONObject jsonObject = new JSONObject(msg);
                    // The value is discarded; the read only requires a qid field. Without one,
                    // getString throws and the catch skips the whole reply.
                    jsonObject.getString("qid");
                    String stat = jsonObject.getString("stat");
                    // Only stat "0" adds a message-center entry, with msgType 101. The title is
                    // the nick, or the phone when the nick is empty.
                    if ("0".equals(stat)) {
                        List<MessageItem> msgItem = MessageCenterModel.readMsgList();
                        MessageItem messageItem = new MessageItem();
                        messageItem.icon = jsonObject.getString("icon");
                        String nick = jsonObject.getString("nick");
                        if (!TextUtils.isEmpty(nick)) {
                            messageItem.title = nick;
                        } else {
                            messageItem.title = jsonObject.getString("phone");
                        }
                        messageItem.msgType = 101;
                        messageItem.time = System.currentTimeMillis();
                        msgItem.add(messageItem);
                        MessageCenterModel.saveMsgList(msgItem);
                    }
                } catch (Exception e) {
                }
                break;
            case PushActionType.PUSH_TYPE_IM_MSG:
                LogUtils.p(TAG, " PUSH_TYPE_IM_MSG isShowChatActivity=" + isShowChatActivity + " ----- PUSH_TYPE_IM_MSG isShowMainActivity=" + isShowMainActivity);
                // The record is parsed and stored before the visibility check.
                ChatRecord data = PushImMessageHelper.newImMessageAccept(msg);
                // A notification is raised only when neither the main nor the chat screen is
                // showing.
                if (!isShowMainActivity && !isShowChatActivity) {
                    Intent intent = NewChatActivity.getStartIntent(mContext.getApplicationContext(), data.fromqid);
                    Family family = GreenDaoHelper.getIns().getFamily(data.fromqid);
                    int notifyId = 0;
                    // one notification id per sender, reused for later messages
                    if (messageUserMap.get(data.fromqid) != null) {
                        notifyId = messageUserMap.get(data.fromqid);
                    } else {
                        notifyId = createNotifyId(family);
                        messageUserMap.put(data.fromqid, notifyId);
                    }
                    // The title falls back through remark, nickname, phonenum and userName. It
                    // stays empty when the sender matches no stored family member.
                    String qidName = "";
                    if (family != null) {
                        if (!TextUtils.isEmpty(family.remark)) {
                            qidName = family.remark;
                        } else if (!TextUtils.isEmpty(family.nickname)) {
                            qidName = family.nickname;
                        } else if (!TextUtils.isEmpty(family.phonenum)) {
                            qidName = family.phonenum;
                        } else if (!TextUtils.isEmpty(family.userName)) {
                            qidName = family.userName;
                        }
                    }

                    Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon);
                    NotificationCenter.getInstance().doNotify(notifyId, R.drawable.app_icon, largeIcon, qidName, data.message, intent);
                }
                break;
            case PushActionType.PUSH_TYPE_DELETE_CONTACT:
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    String userqid = jsonObject.getString("qid");
                    // The member is looked up before delFamily, so its avatar and names are still
                    // available for the msgType 100 entry. delFamily runs even when no member
                    // matches, and in that case no entry is added.
                    List<Family> familyList = GreenDaoHelper.getIns().getFamilyList();
                    Family familyy = null;
                    for (Family family : familyList) {
                        if (family.familyqid.equals(userqid)) {
                            familyy = family;
                            break;
                        }
                    }
                    GreenDaoHelper.getIns().delFamily(userqid);
                    if (familyy != null) {
                        List<MessageItem> msgItem = MessageCenterModel.readMsgList();
                        MessageItem messageItem = new MessageItem();
                        messageItem.icon = familyy.avatar;
                        if (!TextUtils.isEmpty(familyy.remark)) {
                            messageItem.title = familyy.remark;
                        } else if (!TextUtils.isEmpty(familyy.nickname)) {
                            messageItem.title = familyy.nickname;
                        } else if (!TextUtils.isEmpty(familyy.phonenum)) {
                            messageItem.title = familyy.phonenum;
                        } else {
                            messageItem.title = familyy.userName;
                        }
                        messageItem.msgType = 100;
                        messageItem.time = System.currentTimeMillis();
                        msgItem.add(messageItem);
                        MessageCenterModel.saveMsgList(msgItem);
                    }
                } catch (Exception e) {
                }
                break;
            case PushActionType.PUSH_LOCATION_REMIND:
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    String familyQid = jsonObject.getString("qid");
                    String remindtype = jsonObject.getString("remindtype");
                    String time = jsonObject.getString("time");
                    String location = jsonObject.getString("location");
                    Gson gson = new Gson();
                    UserRemindSetBean bean = null;
                    if (TextUtils.isEmpty(location)) {
                        bean = gson.fromJson(location, UserRemindSetBean.class);
                    }
                    List<Family> familyList = GreenDaoHelper.getIns().getFamilyList();
                    for (Family familyy : familyList) {
                        // remindtype "1" sets remindType 101 and "2" sets 100. Any other value
                        // keeps the old type but still updates lastUpdateTime. The whole list is
                        // then written back.
                        if (familyy.familyqid.equals(familyQid)) {
                            if ("1".equals(remindtype)) {
                                familyy.remindType = 101;
                            } else if ("2".equals(remindtype)) {
                                familyy.remindType = 100;
                            }
                            familyy.lastUpdateTime = jsonObject.getLong("time");
                            GreenDaoHelper.getIns().createFamilyUsersList(familyList);
                            break;
                        }
                    }

                    LogUtils.p(TAG, " PUSH_LOCATION_REMIND isShowChatActivity=" + isShowChatActivity);
                    // While either screen shows, only the family update above happens. Otherwise a
                    // chat record is stored and a notification raised. Its title defaults to the
                    // arrival text and switches to the off-work text for remindtype "1".
                    if (!isShowMainActivity && !isShowChatActivity) {
                        Family family = GreenDaoHelper.getIns().getFamily(familyQid);
                        ChatRecord data1 = createPushChat(familyQid, remindtype, time, family);
                        GreenDaoHelper.getIns().addChatMessage(data1);
                        Intent intent = NewChatActivity.getStartIntent(mContext.getApplicationContext(), data1.fromqid);
                        String pushQidName = null;
                        if (family != null) {
                            pushQidName = family.getNicknameNotNull();
                        }
                        String title = pushQidName + "已到家";
                        if ("1".equals(remindtype)) {
                            title = pushQidName + "已下班";
                        }
                        // The id comes straight from createNotifyId, not from messageUserMap, so
                        // it matches the IM id whenever the family fields have not changed.
                        int notifyId = createNotifyId(family);
                        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon);
                        NotificationCenter.getInstance().doNotify(notifyId, R.drawable.app_icon, largeIcon, title, "查看详情", intent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case PushActionType.PUSH_LOCATION_REAL_SHARE_START:
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    String qid = jsonObject.getString("qid");
                    long time = jsonObject.getLong("time");

                    Intent intent = NewChatActivity.getStartIntent(mContext.getApplicationContext(), qid);
                    List<Family> familyList = GreenDaoHelper.getIns().getFamilyList();
                    Family currentFamily = null;
                    String familyName = "";
                    int notifyId = 0;
                    // A matching member is marked as sharing (currentState 1), stamped with the
                    // push time and saved. With no match, notifyId stays 0, familyName stays empty
                    // and currentFamily stays null.
                    for (Family family : familyList) {
                        if (family.familyqid.equals(qid)) {
                            currentFamily = family;
                            familyName = family.getNicknameNotNull();
                            family.lastUpdateTime = time;
                            family.currentState = 1;
                            GreenDaoHelper.getIns().createFamilyUsersList(familyList);
                            notifyId = createNotifyId(family);
                            break;
                        }
                    }
                    LogUtils.p(TAG, " PUSH_LOCATION_REAL_SHARE_START isShowChatActivity=" + isShowChatActivity);
                    // With the main screen showing, nothing more happens. With the chat screen
                    // showing, a notification appears only for a share from someone other than a
                    // set mCurSharedQid. Otherwise a share-start record (remindtype "3") is stored
                    // and a notification raised.
                    if (!isShowMainActivity) {
                        if (isShowChatActivity) {
                            if (mCurSharedQid != null) {
                                if (!qid.equals(mCurSharedQid)) {
                                    String title = familyName + "实时分享位置";
                                    String content = "查看详情";
                                    Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon);
                                    NotificationCenter.getInstance().doNotify(notifyId, R.drawable.app_icon, largeIcon, title, content, intent);
                                }
                            }
                        } else {
                            ChatRecord data1 = createPushChat(qid, "3", time + "", currentFamily);
                            GreenDaoHelper.getIns().addChatMessage(data1);
                            String title = familyName + "实时分享位置";
                            String content = "查看详情";
                            Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.app_icon);
                            NotificationCenter.getInstance().doNotify(notifyId, R.drawable.app_icon, largeIcon, title, content, intent);
                        }
                    }
                } catch (Exception e) {
                }
                break;
            case PushActionType.PUSH_LOCATION_REAL_SHARE_END:
                // This is cleared before parsing, so even a malformed payload ends the tracked
                // share.
                mCurSharedQid = null;
                try {
                    JSONObject jsonObject = new JSONObject(msg);
                    String familyQid = jsonObject.getString("qid");
                    List<Family> familyList = GreenDaoHelper.getIns().getFamilyList();
                    for (Family familyy : familyList) {
                        if (familyy.familyqid.equals(familyQid)) {
                            // currentState 2 marks the share as ended, against the 1 set on start.
                            familyy.currentState = 2;
                            GreenDaoHelper.getIns().createFamilyUsersList(familyList);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // These types, and any unknown type, have no local effect here; onReceived still
            // rebroadcasts them.
            case PushActionType.PUSH_LOCATION_CHANGED:
                break;
            case PushActionType.PUSH_LOCATION_FRESH:
                break;
            default:
                break;
        }
    }

    /**
     * Builds a local chat record from familyQid, addressed to the signed-in user. remindtype "1"
     * gives type 2, "2" gives 1, "3" gives 3 and "4" gives 4 with a fixed greeting. Any other
     * value leaves message and type as the ChatRecord constructor set them. For "1" to "3", a null
     * family switches the text to its first-person form. time must be empty or numeric, or
     * Long.parseLong throws.
     */
    public static ChatRecord createPushChat(String familyQid, String remindtype, String time, Family family) {
        ChatPushMessage chatPushMessage = new ChatPushMessage();
        chatPushMessage.qid = familyQid;
        chatPushMessage.toqid = AccountUtil.getQid();
        if (!TextUtils.isEmpty(time)) {
            chatPushMessage.time = Long.parseLong(time);
        }
        ChatRecord data1 = new ChatRecord(chatPushMessage);
        if ("1".equals(remindtype)) {
            if (family != null) {
                data1.message = family.getNicknameNotNull() + " 下班了";
            } else {
                data1.message = "我下班了";
            }
            data1.type = 2;
        } else if ("2".equals(remindtype)) {
            if (family != null) {
                data1.message = family.getNicknameNotNull() + " 到家了";
            } else {
                data1.message = "我到家了";
            }
            data1.type = 1;
        } else if ("3".equals(remindtype)) {
            if (family != null) {
                data1.message = family.getNicknameNotNull() + " 发起了位置分享";
            } else {
                data1.message = "我发起了位置分享";
            }
            data1.type = 3;
        } else if ("4".equals(remindtype)) {
            data1.message = "我们已经成为家人了，以后多多联系哦~";
            data1.type = 4;
        }
        return data1;
    }

    /**
     * Derives a notification id from phonenum, else familyqid, keeping at most eight trailing
     * characters so the parsed value fits in an int. For example, "98765432100" has length 11, so
     * index 3 leaves "65432100" and the id is 65432100. A null family, or empty fields, gives 11.
     * The kept characters must be digits, or Integer.parseInt throws.
     */
    public static int createNotifyId(Family family) {
        String id = null;
        int parseInt = 11;
        if (family != null) {
            if (!TextUtils.isEmpty(family.phonenum)) {
                id = family.phonenum;
            } else if (!TextUtils.isEmpty(family.familyqid)) {
                id = family.familyqid;
            }
            if (!TextUtils.isEmpty(id)) {
                // keep at most the last 8 digits
                if (id.length() > 8) {
                    int index = id.length() - 8;
                    id = id.substring(index, id.length());
                }
                parseInt = Integer.parseInt(id);
            }

        }
        return parseInt;
    }


    @Override
    public boolean onReceived(Message message, int i) {
        // Expects a TextMessage whose text is JSON with an integer type, a token and data, where
        // data is decrypted with that token. Any failure, from the cast through decryption to a
        // handler, is logged to file and ends processing of this message.
        try {
            TextMessage recileMessage = (TextMessage) message.getContent();
            JSONObject jsonObject = new JSONObject(recileMessage.getContent());
            int type = jsonObject.getInt("type");
            String token = jsonObject.getString("token");
            String data = jsonObject.getString("data");
            LogUtils.p(TAG, "onReceivePassThroughMessage type " + type);
            String msg = AesCBC.decryptPush(data, token);
            LogUtils.p(TAG, "onReceivePassThroughMessage msg " + msg);
            // An empty decryption result is dropped without reporting, handling or rebroadcast.
            if (!TextUtils.isEmpty(msg)) {
                QdasReport.reportProperties("10000049", "type", type + "");
                // For example, type 3 gives "safe_trip_push_type_3", which is PUSH_TYPE_IM_MSG.
                String pushType = PushActionType.PUSH_TYPE_PRFFIZ + type;
                doAction(pushType, msg);
                // "Logged in elsewhere" goes out as AccountUtil's other_login, the action its
                // observers watch; a removed contact's screens compare the content with its qid.
                Intent intent = new Intent(PushActionType.PUSH_OTHER_LOGIN.equals(pushType) ? AccountUtil.LOGIN_OTHER_LOGIN : pushType);
                intent.putExtra(PushActionType.PUSH_TYPE_CONTENT, PushActionType.PUSH_TYPE_DELETE_CONTACT.equals(pushType) ? new JSONObject(msg).getString("qid") : msg);
                // Only receivers holding the app's IPC_BROADCAST permission get this broadcast.
                // ReceiverObservable registers its receiver with that same permission for its
                // plain addObserver.
                mContext.sendBroadcast(intent, mContext.getPackageName() + ".permissions.IPC_BROADCAST");
            }
        } catch (Exception e) {
            LogFileUtils.logToFile("push", "消息", "exception " + e);
        }
        // Returns false for every message, including failed ones.
        return false;
    }
}
