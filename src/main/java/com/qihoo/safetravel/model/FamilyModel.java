/*
 * Supplies the family member list to a listener, either from the local GreenDao store or by two
 * chained network requests. The download first fetches the contact list, then fetches per-member
 * info, and merges the two by matching each contact's familyqid with an info entry's qid. The
 * merged list is saved locally before the listener gets it, so a later call that reads local data
 * sees it. After a successful download it also turns a pending "add_contact_id" preference, if one
 * is set, into an unread chat record and removes that preference. The class is a single shared
 * instance whose fetch method is synchronized.
 */
package com.qihoo.safetravel.model;

import android.text.TextUtils;

import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.safetravel.greendao.ChatRecord;
import com.qihoo.safetravel.greendao.Family;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.net.bean.FamilyInfo;
import com.qihoo.safetravel.net.bean.FamilyInfoList;
import com.qihoo.safetravel.net.bean.FriendsListBean;
import com.qihoo.safetravel.net.bean.FriendsRequestBean;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo.safetravel.push.QPushHandlerService;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.ArrayList;
import java.util.List;

public final class FamilyModel {

    private static final String TAG = FamilyModel.class.getSimpleName();

    /**
     * Passed back in every listener callback from this class, so one listener can tell which
     * operation finished.
     */
    public static final int OP_FETCH_FAMILY_LIST = 100;

    /**
     * Success gets the op code and the result; failure gets only the op code, with no detail about
     * the cause.
     */
    public interface Listener<T> {
        void onSucceeded(int op, T obj);

        void onFailed(int op);
    }

    private static FamilyModel sInstance;

    /**
     * Created on first use; synchronized so callers racing on that first call still share one
     * instance.
     */
    public static synchronized FamilyModel getInstance() {
        if (sInstance == null) {
            sInstance = new FamilyModel();
        }
        return sInstance;
    }

    private final UserPre mUserPre;

    private FamilyModel() {
        mUserPre = new UserPre();
    }

    public synchronized void fetchFamilyList(final Listener<List<Family>> l, boolean update) {
        // A null listener makes the call a no-op apart from the log, with no local read and no
        // request.
        if (l == null) {
            LogUtils.p(TAG, "Listener can not be null!");
            return;
        }
        // With update true the network is used every time; otherwise a local list with at least
        // one entry is returned, and a null or empty local list also leads to a download.
        if (update) {
            downloadFamilyList(l);
        } else {
            // fetch from local
            List<Family> list = GreenDaoHelper.getIns().getFamilyList();
            if (list != null && list.size() > 0) {
                l.onSucceeded(OP_FETCH_FAMILY_LIST, list);
            } else {
                downloadFamilyList(l);
            }
        }
    }

    private void downloadFamilyList(final Listener<List<Family>> l) {
        mUserPre.fetchFamilyList(new HttpCallback<FriendsListBean>() {
            @Override
            public void onResponse(FriendsListBean data, String message, int code) {
                if (code == 0) {
                    // A null contact list counts as success: the listener gets a new empty list,
                    // no second request is made and the local store is not written.
                    final List<FriendsRequestBean> familyRequestBeanList = data.contacts;
                    if (familyRequestBeanList != null) {
                        mUserPre.fetchFamilyInfo(new HttpCallback<FamilyInfoList>() {

                            @Override
                            public void onResponse(FamilyInfoList familyInfoList, String message, int code) {
                                if (code == 0) {
                                    List<Family> list = new ArrayList<>();
                                    // Every contact becomes a Family through cloneFromNet, whether
                                    // or not an info entry matches it; an unmatched member keeps
                                    // the fields cloneFromNet gave it.
                                    for (FriendsRequestBean friendsRequestBean : familyRequestBeanList) {
                                        Family family = Family.cloneFromNet(friendsRequestBean);
                                        if (null != familyInfoList.familyInfoList) {
                                            for (FamilyInfo familyInfo : familyInfoList.familyInfoList) {

                                                // Each contact is compared with every info entry,
                                                // and if several entries share its qid the last one
                                                // overwrites the earlier ones.
                                                if (family.familyqid.equals(familyInfo.qid)) {
                                                    family.longitude = familyInfo.longitude;
                                                    family.latitude = familyInfo.latitude;
                                                    family.address = familyInfo.address;
                                                    family.lastUpdateTime = familyInfo.time;
                                                    // Only the state texts "1", "2" and "3" are mapped;
                                                    // any other value, or null, leaves currentState as
                                                    // cloneFromNet set it.
                                                    if ("2".equals(familyInfo.state)) {
                                                        family.currentState = 2;
                                                    } else if ("1".equals(familyInfo.state)) {
                                                        family.currentState = 1;
                                                    }else if("3".equals(familyInfo.state)){
                                                        family.currentState = 3;
                                                    }
                                                }
                                            }
                                        }
                                        list.add(family);
                                    }
                                    // Written before the listener is called, so a later fetch with
                                    // update false finds this list locally.
                                    GreenDaoHelper.getIns().createFamilyUsersList(list);

                                    // This id is read from a preference key without the account
                                    // qid, unlike the settings class; the record is built with the
                                    // type text "4" and the current time in milliseconds, marked
                                    // unread, stored, and then the key is removed so it is handled
                                    // only once.
                                    String id = Pref.getString("add_contact_id", null);
                                    if (!TextUtils.isEmpty(id)) {
                                        Family family = GreenDaoHelper.getIns().getFamily(id);
                                        ChatRecord record = QPushHandlerService.createPushChat(id,
                                                "4",
                                                "" + System.currentTimeMillis(), family);
                                        record.isUnRead = 1;
                                        GreenDaoHelper.getIns().addChatMessage(record);
                                        Pref.remove("add_contact_id");
                                    }

                                    // The listener gets the same list that was just written to the
                                    // local store.
                                    l.onSucceeded(OP_FETCH_FAMILY_LIST, list);
                                } else {
                                    LogUtils.p(TAG, "Shit, fetch family list info failed, code: "
                                            + code + ", message: " + message);
                                    // Failures at either step, whether a non-zero code or a failed
                                    // request, end in onFailed with the same op code and leave the
                                    // local store unchanged.
                                    l.onFailed(OP_FETCH_FAMILY_LIST);
                                }
                            }

                            @Override
                            public void onFailure(RequestFailure failure, Exception e) {
                                LogUtils.d(TAG, "Shit, fetch family list info failed, failure: " + failure.what);
                                l.onFailed(OP_FETCH_FAMILY_LIST);
                            }

                        });
                    } else {
                        l.onSucceeded(OP_FETCH_FAMILY_LIST, new ArrayList<Family>());
                    }
                } else {
                    LogUtils.p(TAG, "Shit, fetch family list failed, code: "
                            + code + ", message: " + message);
                    l.onFailed(OP_FETCH_FAMILY_LIST);
                }
            }

            @Override
            public void onFailure(RequestFailure failure, Exception e) {
                LogUtils.d(TAG, "Shit, fetch family list failed, failure: "
                        + failure.what);
                l.onFailed(OP_FETCH_FAMILY_LIST);
            }

        });
    }
}
