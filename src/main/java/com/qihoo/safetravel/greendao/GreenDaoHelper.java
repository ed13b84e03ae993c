/*
 * Data access for the travel-safety tables is routed through one process. In the provider process,
 * each data method opens the per-account encrypted greenDAO database and works directly on the
 * family, chat record and emergency contact tables. In any other process, the same method encodes
 * its arguments as strings and sends them with a numeric code over GreenDaoIPC. On the provider
 * side, ipcAction decodes that code, calls the same public method (which now takes the local
 * branch) and returns the result as Gson JSON for the caller to parse. The DAOs and the open
 * helper are cached lazily on the singleton and share one database; reset clears them so the next
 * access reopens the database for the current account.
 */
package com.qihoo.safetravel.greendao;

import android.content.Context;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.account.AccountUtil;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.safetravel.greendao.gen.ChatRecordDao;
import com.qihoo.safetravel.greendao.gen.DaoMaster;
import com.qihoo.safetravel.greendao.gen.FamilyDao;
import com.qihoo.safetravel.greendao.gen.QuickContactsDao;
import com.qihoo360.mobilesafe.ipcpref.BinderManager;
import com.qihoo360.mobilesafe.ipcpref.SpreferenceProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.database.Database;

public class GreenDaoHelper {
    /**
     * Combined with the account qid: the file name is qid + dbName and the encryption password is
     * dbName + qid, so each account gets its own database.
     */
    private static String dbName = "travelsafe_db";
    /**
     * The single shared instance built by getIns; volatile so a value set under the lock is seen
     * by other threads.
     */
    private static volatile GreenDaoHelper ins = null;
    /**
     * One Gson instance is used by both ends of the IPC encoding, so sender and receiver serialize
     * entities the same way.
     */
    private static Gson mGson = new Gson();
    public static final int limit = 10;
    /**
     * Binder proxy to the provider process. It is static, set by the constructor only outside the
     * provider process, and null inside it. If the binder lookup gives null, asInterface returns
     * null; client calls then throw a NullPointerException, which each method's outer catch turns
     * into its default result.
     */
    private static GreenDaoIPC mIpcDao;
    /**
     * 数据库操作
     */
    private DaoMaster.DevOpenHelper openHelper;
    /**
     * DAOs are created lazily and used only in the provider process. Whichever method runs first
     * creates each one on the database of the qid current at that moment, and reset sets them back
     * to null.
     */
    private ChatRecordDao chatRecordDao;
    private FamilyDao familyDao = null;
    private QuickContactsDao quickContactsDao= null;
    private Context context;

    /**
     * The provider process skips the binder lookup because it serves these calls itself.
     */
    private GreenDaoHelper(Context context) {
        this.context = context;
        if (!SpreferenceProvider.isProviderProcess) {
            mIpcDao = GreenDaoIPC.Stub.asInterface(BinderManager.getBinder(BnGreenDaoIPC.class));
        }
    }

    /**
     * Takes the lock on every call, not only on first creation.
     */
    public static GreenDaoHelper getIns() {
        synchronized (GreenDaoHelper.class) {
            if (ins == null) {
                ins = new GreenDaoHelper(DockerApplication.getAppContext());
            }
        }
        return ins;
    }

    /**
     * Creates the helper only once; later calls reuse it even with a different qid, so after an
     * account switch reset must run before the next access. Example: qid "42" opens the file
     * "42travelsafe_db" with the password "travelsafe_db42".
     */
    private Database getReadableDatabase(String qid) {
        if (openHelper == null) {
            openHelper = new DaoMaster.DevOpenHelper(context, qid + dbName, null);
        }
        return openHelper.getEncryptedReadableDb(dbName + qid);
    }

    /**
     * Works like getReadableDatabase but returns a writable handle, and logs the qid first.
     */
    private Database getWritableDatabase(String qid) {
        LogUtils.p("getWritableDatabase  qid ", qid);
        if (openHelper == null) {
            openHelper = new DaoMaster.DevOpenHelper(context, qid + dbName, null);
        }
        return openHelper.getEncryptedWritableDb(dbName + qid);
    }

    /**
     * In a client process this only forwards code 0 to the provider, whose ipcAction calls back
     * here and takes the provider branch. A RemoteException there is printed and swallowed.
     */
    public static void reset() {
        synchronized (GreenDaoHelper.class) {
            if (!SpreferenceProvider.isProviderProcess) {
                try {
                    if (mIpcDao != null) {
                        mIpcDao.doIPCAction(0, null, null, 0);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                // Clears the account state, then drops the cached DAOs and closes the helper, so
                // the next DAO creation reads the new qid and builds a new helper for it.
                AccountUtil.reset();
                LogUtils.p("tester", "reset");
                if (ins != null) {
                    ins.familyDao = null;
                    ins.chatRecordDao = null;
                    ins.quickContactsDao = null;
                    if (ins.openHelper != null) {
                        ins.openHelper.close();
                    }
                    ins.openHelper = null;
                }
            }
        }
    }

    //创建好友列表
    public void createFamilyUsersList(List<Family> familyList) {
        // Replaces the whole family table with the given list: deleteAll, then one transactional
        // insert. Any failure, including a null mIpcDao, is printed and ignored.
        try {
            if (!SpreferenceProvider.isProviderProcess) {
                try {
                    // The list goes as JSON in arg1 under code 1; the provider answers with the
                    // same list re-encoded.
                    String json = mIpcDao.doIPCAction(1, mGson.toJson(familyList), null, 0);
                    Type type = new TypeToken<List<Family>>() {
                    }.getType();
                    List<Family> list = mGson.fromJson(json, type);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                if (familyDao == null) {
                    familyDao = new DaoMaster(getWritableDatabase(AccountUtil.getQid())).newSession().getFamilyDao();
                }
                familyDao.deleteAll();
                familyDao.insertInTx(familyList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取好友列表
    public List<Family> getFamilyList() {
        // Returns only rows whose Qid equals the current account qid, or an empty list on any
        // failure.
        try {
            if (!SpreferenceProvider.isProviderProcess) {
                try {
                    // Code 2 carries no arguments; the provider reads its own current qid to
                    // filter.
                    String json = mIpcDao.doIPCAction(2, null, null, 0);
                    Type type = new TypeToken<List<Family>>() {
                    }.getType();
                    List<Family> list = mGson.fromJson(json, type);
                    return list;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                if (familyDao == null) {
                    familyDao = new DaoMaster(getWritableDatabase(AccountUtil.getQid())).newSession().getFamilyDao();
                }
                List<Family> list = familyDao.queryBuilder().where(FamilyDao.Properties.Qid.eq(AccountUtil.getQid())).list();
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    //添加聊天消息
    public void addChatMessage(ChatRecord chatRecord) {
        try {
            if (!SpreferenceProvider.isProviderProcess) {
                try {
                    // The record travels as JSON in arg2. The provider rebuilds it with Gson
                    // before the insert-or-replace by key, and answers with the row id.
                    chatRecord.id = mGson.fromJson(mIpcDao.doIPCAction(3, null, mGson.toJson(chatRecord), 0), Long.class);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                if (chatRecordDao == null) {
                    chatRecordDao = new DaoMaster(getWritableDatabase(AccountUtil.getQid())).newSession().getChatRecordDao();
                }
                // greenDAO writes the generated key back into chatRecord.id, which ipcAction case
                // 3 then returns.
                chatRecordDao.insertOrReplace(chatRecord);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List getAllUnreadMessage(String qid) {
        // Unread means IsUnRead = 0, and rows are matched on Toqid rather than Qid. Any failure
        // gives an empty list.
        try {
            if (!SpreferenceProvider.isProviderProcess) {
                try {
                    Type type = new TypeToken<List<ChatRecord>>() {
                    }.getType();
                    return mGson.fromJson(mIpcDao.doIPCAction(4, null, qid, 0), type);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                if (chatRecordDao == null) {
                    // Built on the readable database, but the DAO is cached and later shared with
                    // the write methods.
                    chatRecordDao = new DaoMaster(getReadableDatabase(AccountUtil.getQid())).newSession().getChatRecordDao();
                }
                return chatRecordDao.queryBuilder().
                        where(
                                ChatRecordDao.Properties.Toqid.eq(qid),
                                ChatRecordDao.Properties.IsUnRead.eq(0)//是否已读  0 未读
                        ).list();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Deletes by the record's key, so a record sent across the process boundary must keep its id.
     */
    public void removeChatMessage(ChatRecord chatRecord) {
        try {
            if (!SpreferenceProvider.isProviderProcess) {
                try {
                    // Code 5 returns null; the call only waits for the provider to finish.
                    mIpcDao.doIPCAction(5, null, mGson.toJson(chatRecord), 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                if (chatRecordDao == null) {
                    chatRecordDao = new DaoMaster(getWritableDatabase(AccountUtil.getQid())).newSession().getChatRecordDao();
                }
                chatRecordDao.delete(chatRecord);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs qid, timestamp and pageIndex into arg2 as "qid:time:page", which ipcAction case 6
     * splits back apart. The local query returns messages sent at or before timeStamp, newest
     * first, with pageIndex passed to limit.
     */
    public List getChatListByQidAndTimeDes(String qid, Long timeStamp, int pageIndex) {
        try {
            if (!SpreferenceProvider.isProviderProcess) {
                try {
                    Type type = new TypeToken<List<ChatRecord>>() {
                    }.getType();
                    return mGson.fromJson(mIpcDao.doIPCAction(6, null, qid + ":" + timeStamp + ":" + pageIndex, 0), type);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                if (chatRecordDao == null) {
                    chatRecordDao = new DaoMaster(getWritableDatabase(AccountUtil.getQid())).newSession().getChatRecordDao();
                }
                return chatRecordDao.queryBuilder().
                        where(
                                ChatRecordDao.Properties.Qid.eq(qid),
                                ChatRecordDao.Properties.SendTime.le(timeStamp) //不晚于此时间的消息

                        ).orderDesc(ChatRecordDao.Properties.SendTime).
                        limit(pageIndex).list();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Looks up one family by Familyqid; returns null when nothing matches or on failure.
     */
    public Family getFamily(String familyQid) {
        try {
            if (!SpreferenceProvider.isProviderProcess) {
                try {
                    return mGson.fromJson(mIpcDao.doIPCAction(7, null, familyQid, 0), Family.class);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                if (familyDao == null) {
                    familyDao = new DaoMaster(getWritableDatabase(AccountUtil.getQid())).newSession().getFamilyDao();
                }
                // unique() gives null when nothing matches. More than one match throws, which is
                // caught below and also leads to null.
                return familyDao.queryBuilder().where(FamilyDao.Properties.Familyqid.eq(familyQid)).build().unique();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds the family by Familyqid, then deletes that entity.
     */
    public void delFamily(String familyQid) {
        try {
            if (!SpreferenceProvider.isProviderProcess) {
                try {
                    mIpcDao.doIPCAction(8, null, familyQid, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                if (familyDao == null) {
                    familyDao = new DaoMaster(getWritableDatabase(AccountUtil.getQid())).newSession().getFamilyDao();
                }
                Family family = familyDao.queryBuilder().where(FamilyDao.Properties.Familyqid.eq(familyQid)).build().unique();
                familyDao.delete(family);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the remark only if a family with that Familyqid exists; otherwise nothing is
     * written.
     */
    public void updateFamilyRemark(String familyQid, String remark) {
        try {
            if (!SpreferenceProvider.isProviderProcess) {
                try {
                    // Here the key goes in arg1 and the remark in arg2, matching ipcAction case 9.
                    mIpcDao.doIPCAction(9, familyQid, remark, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                if (familyDao == null) {
                    familyDao = new DaoMaster(getWritableDatabase(AccountUtil.getQid())).newSession().getFamilyDao();
                }
                Family family = familyDao.queryBuilder().where(FamilyDao.Properties.Familyqid.eq(familyQid)).build().unique();
                if (family != null) {
                    family.remark = remark;
                    familyDao.update(family);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same query as getChatListByQidAndTimeDes, but the count travels as the int arg3 and the time
     * as text in arg2. Example: records sent at 100, 200 and 300, with timeStamp 250 and num 1,
     * give only the record at 200.
     */
    public List getChatListByQidAndTime(String qid, Long timeStamp, int num) {
        try {
            if (!SpreferenceProvider.isProviderProcess) {
                try {
                    Type type = new TypeToken<List<ChatRecord>>() {
                    }.getType();
                    return mGson.fromJson(mIpcDao.doIPCAction(10, qid, "" + timeStamp, num), type);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                if (chatRecordDao == null) {
                    chatRecordDao = new DaoMaster(getWritableDatabase(AccountUtil.getQid())).newSession().getChatRecordDao();
                }
                return chatRecordDao.queryBuilder().
                        where(
                                ChatRecordDao.Properties.Qid.eq(qid),
                                ChatRecordDao.Properties.SendTime.le(timeStamp) //不晚于此时间的消息

                        ).orderDesc(ChatRecordDao.Properties.SendTime).
                        limit(num).list();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Counts rows with Qid = qid and IsUnRead = 0. A result of -1 signals failure, both locally
     * and when the provider's "-1" string is parsed here. A null reply makes parseInt throw, which
     * also ends at -1.
     */
    public int getUnreadMessageSize(String qid) {
        try {
            if (!SpreferenceProvider.isProviderProcess) {
                try {
                    String res = mIpcDao.doIPCAction(11, qid, null, 0);
                    return Integer.parseInt(res);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                if (chatRecordDao == null) {
                    chatRecordDao = new DaoMaster(getReadableDatabase(AccountUtil.getQid())).newSession().getChatRecordDao();
                }
                List<ChatRecord> chatRecords = chatRecordDao.queryBuilder().
                        where(
                                ChatRecordDao.Properties.Qid.eq(qid),
                                ChatRecordDao.Properties.IsUnRead.eq(0)//是否已读  0 未读
                        ).list();
                if (chatRecords != null)
                    return chatRecords.size();
                else
                    return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void updateMessageRead(String qid) {
        try {
            if (!SpreferenceProvider.isProviderProcess) {
                try {
                    mIpcDao.doIPCAction(12, qid, null, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                if (chatRecordDao == null) {
                    chatRecordDao = new DaoMaster(getWritableDatabase(AccountUtil.getQid())).newSession().getChatRecordDao();
                }
                // This raw SQL marks every message of the qid as read in one statement, instead of
                // loading and updating each entity; the session's cached rows are dropped so that
                // rows read afterwards come from the table.
                chatRecordDao.getDatabase().execSQL("UPDATE  CHAT_RECORD  SET IS_UN_READ =1   WHERE  QID =?", new Object[]{qid});
                chatRecordDao.detachAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the table before inserting keeps at most one emergency contact, which the unique()
     * query in getEmergency depends on.
     */
    public void addEmergency(QuickContacts quickContacts) {
        try {
            if (!SpreferenceProvider.isProviderProcess) {
                try {
                    mIpcDao.doIPCAction(13, null, mGson.toJson(quickContacts), 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                if(quickContactsDao == null){
                    quickContactsDao = new DaoMaster(getWritableDatabase(AccountUtil.getQid())).newSession().getQuickContactsDao();
                }
                quickContactsDao.deleteAll();
                quickContactsDao.insertOrReplace(quickContacts);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public QuickContacts getEmergency() {
        QuickContacts quickContacts = null;
        try {
            if (!SpreferenceProvider.isProviderProcess) {
                try {
                    quickContacts =   mGson.fromJson(mIpcDao.doIPCAction(14, null, null, 0), QuickContacts.class);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                if(quickContactsDao == null){
                    quickContactsDao = new DaoMaster(getWritableDatabase(AccountUtil.getQid())).newSession().getQuickContactsDao();
                }
                // Returns the single row that has a phone; null when the table is empty or the
                // query fails.
                quickContacts = quickContactsDao.queryBuilder().where(QuickContactsDao.Properties.Phone.isNotNull()).build().unique();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return quickContacts;
    }

    /**
     * Removes every emergency contact by clearing the table.
     */
    public void delEmergency(QuickContacts quickContacts) {
        try {
            if (!SpreferenceProvider.isProviderProcess) {
                try {
                    mIpcDao.doIPCAction(15, null, mGson.toJson(quickContacts), 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                if(quickContactsDao == null){
                    quickContactsDao = new DaoMaster(getWritableDatabase(AccountUtil.getQid())).newSession().getQuickContactsDao();
                }
                quickContactsDao.deleteAll();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Provider-side dispatcher, called with the values the Proxy sent. Each case decodes the
     * string arguments, calls the matching public method (which now runs locally) and encodes its
     * result as JSON. Codes with nothing to return, and unknown codes, give null.
     */
    public String ipcAction(int code, String arg1, String arg2, int arg3) {
        switch (code) {
            case 0:
                reset();
                break;
            case 1:
                Type type = new TypeToken<List<Family>>() {
                }.getType();
                // Case 1 returns this decoded list re-encoded rather than a fresh query.
                List<Family> list = mGson.fromJson(arg1, type);
                createFamilyUsersList(list);
                return mGson.toJson(list);
            case 2:
                return mGson.toJson(getFamilyList());
            case 3:
                ChatRecord chatRecord = mGson.fromJson(arg2, ChatRecord.class);
                addChatMessage(chatRecord);
                // chatRecord.id was filled in by the insert above.
                return mGson.toJson(chatRecord.id);
            case 4:
                return mGson.toJson(getAllUnreadMessage(arg2));
            case 5:
                removeChatMessage(mGson.fromJson(arg2, ChatRecord.class));
                break;
            case 6:
                // Expects exactly the three fields built by the sender. Example: "u1:5000:10"
                // splits into qid "u1", time 5000 and 10.
                String[] s = arg2.split(":");
                return mGson.toJson(getChatListByQidAndTimeDes(s[0], Long.parseLong(s[1]), Integer.parseInt(s[2])));
            case 7:
                return mGson.toJson(getFamily(arg2));
            case 8:
                delFamily(arg2);
                break;
            case 9:
                updateFamilyRemark(arg1, arg2);
                break;
            case 10:
                return mGson.toJson(getChatListByQidAndTime(arg1, Long.parseLong(arg2), arg3));
            case 11:
                // The count travels as decimal text and is parsed back by the client.
                return getUnreadMessageSize(arg1) +"";
            case 12:
                updateMessageRead(arg1);
                break;
            case 13:
                addEmergency(mGson.fromJson(arg2,QuickContacts.class));
                break;
            case 14:
                return mGson.toJson(getEmergency());
            case 15:
                delEmergency(mGson.fromJson(arg2, QuickContacts.class));
                break;
        }
        return null;
    }
}
