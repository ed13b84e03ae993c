/*
 * Shows one pending family request, with the requester's icon and display name and reject and
 * agree buttons. A static set of qids shared by all instances keeps the same requester from being
 * shown twice at once. show() records the qid and skips duplicates, while dismiss() and onStop()
 * release it. Either button sends the decision through UserPre.acceptFamily, with 1 to agree and 0
 * to reject, removes the request from the list stored by AddContactSettingConfig and closes the
 * dialog. The Callback fires only when the server responds.
 */
package com.qihoo.safetravel.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.qihoo.magic.R;
import com.qihoo.magic.logcat.LogUtils;
import com.qihoo.safetravel.config.AddContactSettingConfig;
import com.qihoo.safetravel.net.bean.AddFamilyRequest;
import com.qihoo.safetravel.net.bean.FriendsRequestBean;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo.safetravel.report.QdasReport;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Description:  家人申请弹窗.
 */

public class FamilyInviteDialog extends Dialog implements View.OnClickListener {
    /**
     * qids of dialogs now on screen, shared across instances. Every access is synchronized on the
     * set itself.
     */
    private static final Set<String> mShowRecord = new HashSet<>();
    private static final String TAG = "FamilyInviteDialog";
    private TextView mTvReject;
    private TextView mTvAgree;
    private FriendsRequestBean mFamily;
    private final UserPre mUserPre;
    private Callback mCallback;

    public FamilyInviteDialog(@NonNull Context context, UserPre userPre, FriendsRequestBean family, Callback callback) {
        super(context, R.style.CustomDialog);
        mUserPre = userPre;
        mFamily = family;
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QdasReport.reportPV("10000011");
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.layout_accept_friends);
        mTvReject = findViewById(R.id.tv_reject);
        mTvAgree = findViewById(R.id.tv_agree);
        ImageView mIvIcon = findViewById(R.id.iv_user_icon);
        // Loads the icon as a bitmap with all disk caching and falls back to a drawable on error.
        Glide.with(getContext()).load(mFamily.icon).asBitmap().error(R.drawable.main_add_family_now_title).diskCacheStrategy(DiskCacheStrategy.ALL).into(mIvIcon);
        TextView mTvUserName = (TextView) findViewById(R.id.tv_user_name);
        // Display-name priority is remark, then name, then phone, then userName. With an empty
        // remark and a name set, the name is shown. If all four are empty the layout's own text
        // stays.
        if (!TextUtils.isEmpty(mFamily.remark)) {
            mTvUserName.setText(mFamily.remark);
        } else if (!TextUtils.isEmpty(mFamily.name)) {
            mTvUserName.setText(mFamily.name);
        } else if (!TextUtils.isEmpty(mFamily.phone)) {
            mTvUserName.setText(mFamily.phone);
        } else if (!TextUtils.isEmpty(mFamily.userName)) {
            mTvUserName.setText(mFamily.userName);
        }
        mTvReject.setOnClickListener(this);
        mTvAgree.setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping also releases the qid, so the same request can be shown again later.
        synchronized (mShowRecord) {
            synchronized (mShowRecord) {
                if (mFamily != null) {
                    mShowRecord.remove(mFamily.qid);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The stored request list is reread on each click. Removal relies on the list's equals
        // matching, and if nothing matches the list is saved back unchanged.
        List<FriendsRequestBean> addCotactMsgList = AddContactSettingConfig.readAddContactMsg();
        switch (view.getId()) {
            case R.id.tv_reject:
                QdasReport.reportPV("10000013");
                // The local list is updated and the dialog dismissed at once, whatever the server
                // later returns.
                rejectFamily(mFamily.qid);
                addCotactMsgList.remove(mFamily);
                AddContactSettingConfig.saveAddContactMsg(addCotactMsgList);
                dismiss();
                break;
            case R.id.tv_agree:
                QdasReport.reportPV("10000012");
                acceptFamily(mFamily.qid);
                addCotactMsgList.remove(mFamily);
                AddContactSettingConfig.saveAddContactMsg(addCotactMsgList);
                dismiss();
                break;
        }
    }

    @Override
    public void show() {
        synchronized (mShowRecord) {
            // A second show for a qid already on screen is logged and ignored.
            if (!mShowRecord.contains(mFamily.qid)) {
                mShowRecord.add(mFamily.qid);
                super.show();
            } else {
                LogUtils.p(TAG, "Dialog for qid: " + mFamily.qid + " is showing, ignore this!");
            }
        }
    }

    @Override
    public void dismiss() {
        // The qid is released after the dialog closes, so a new dialog for the same requester may
        // be shown afterwards.
        super.dismiss();
        synchronized (mShowRecord) {
            if (mFamily != null) {
                mShowRecord.remove(mFamily.qid);
            }
        }
    }

    /**
     * 同意家人申请
     */
    private void acceptFamily(String qid) {
        // onAccepted is called on any server response regardless of errno. A failure is only
        // logged and the callback is not called.
        mUserPre.acceptFamily(qid, 1, new HttpCallback<AddFamilyRequest>() {
            @Override
            public void onResponse(AddFamilyRequest response, String token, int errno) {
                LogUtils.p(TAG, "Accept succeed, response: " + response);
                if (null != mCallback) {
                    mCallback.onAccepted(mFamily);
                }
            }

            @Override
            public void onFailure(RequestFailure failure, Exception error) {
                LogUtils.p(TAG, "Accept failed, error: " + failure.what);
            }
        });
    }

    /**
     * 拒绝家人申请
     */
    private void rejectFamily(String qid) {
        // Rejection uses the same endpoint as acceptance with 0 instead of 1. onRejected fires on
        // any response, and failures are only logged.
        mUserPre.acceptFamily(qid, 0, new HttpCallback<AddFamilyRequest>() {
            @Override
            public void onResponse(AddFamilyRequest response, String token, int errno) {
                LogUtils.p(TAG, "Reject succeed, response: " + response);
                if (null != mCallback) {
                    mCallback.onRejected(mFamily);
                }
            }

            @Override
            public void onFailure(RequestFailure failure, Exception error) {
                LogUtils.p(TAG, "Reject failed, error: " + failure.what);
            }
        });
    }

    /**
     * Lets the owner react to the server's answer. Each method receives the request this dialog
     * showed.
     */
    public interface Callback {
        void onAccepted(FriendsRequestBean family);

        void onRejected(FriendsRequestBean family);
    }
}
