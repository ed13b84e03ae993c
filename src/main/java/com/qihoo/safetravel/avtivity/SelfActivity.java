/*
 * Shows the signed-in user's avatar, nickname and phone number, and lets the user log out, open
 * another screen to edit the nickname, or replace the avatar. Tapping the avatar opens a
 * full-screen popup with a gallery row and a camera row. Choosing a row creates a LocalPicGetter,
 * which receives the activity and permission results this activity forwards to it. Its selection
 * callback sizes or compresses the file, decodes a preview bitmap, and uploads the image. mPop is
 * non-null only while the popup is open, and the back key checks it. The nickname refreshes
 * through an observer that is registered in onCreate and removed in onDestroy.
 */
package com.qihoo.safetravel.avtivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.magic.R;
import com.qihoo.magic.account.AccountUtil;
import com.qihoo.magic.utils.NetUtils;
import com.qihoo.safetravel.net.bean.UserLoginBean;
import com.qihoo.safetravel.net.callbacks.ActionCallback;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo.safetravel.push.ReceiverObservable;
import com.qihoo.safetravel.report.QdasReport;
import com.qihoo.safetravel.selectImage.BitmapUtils;
import com.qihoo.safetravel.selectImage.FileUtils;
import com.qihoo.safetravel.selectImage.ISelectImageCallback;
import com.qihoo.safetravel.selectImage.LocalPicGetter;
import com.qihoo.safetravel.utils.GlideUtils;
import com.qihoo.safetravel.utils.ImageUtil;
import com.qihoo.safetravel.utils.ToastUtils;
import com.qihoo.safetravel.view.LogoutPanel;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.update.UpdatePrefs;

import java.util.Observable;
import java.util.Observer;

public class SelfActivity extends BaseFragmentActivity implements View.OnClickListener, Observer {
    /**
     * The same action string is used to register with ReceiverObservable and is checked again in
     * update().
     */
    public static final String MODIFY_NICK_SUCCESS = "modify_nick_success";
    private ImageView avatar;
    private TextView nickname;
    private LogoutPanel logoutPanel;
    private ViewStub delViewStub;
    private RelativeLayout phoneNumRl;
    private TextView phoneNum;
    /**
     * disPopupWindow() sets this back to null, so onKeyDown can use null to tell that no popup is
     * showing.
     */
    private PopupWindow mPop;

    /**
     * Stays null until the user first picks gallery or camera, so the forwarding in
     * onActivityResult and onRequestPermissionsResult does nothing before then.
     */
    protected LocalPicGetter mLocalPicGetter;
    /**
     * 2 * 1024 * 1024 bytes, compared against the file size in checkBmpSize.
     */
    private static final int MAX_BITMAP_SIZE = 2097152;
    /**
     * When true, every selected file is compressed before upload. The popup click handler sets it
     * to false before each pick, so the size check in the callback decides instead.
     */
    protected boolean mCompressImage = true;
    protected ISelectImageCallback mFirstSelLis = new ISelectImageCallback() {
        @Override
        public void onSelectImageFinished(String strFilePath) {
            // An empty path means nothing was selected. Passing nulls makes onGetImageFinished
            // skip the upload.
            if (TextUtils.isEmpty(strFilePath)) {
                onGetImageFinished(null, null);
            } else {
                try {
                    String strDstImg = null;
                    if (mCompressImage) {
                        strDstImg = BitmapUtils.compressImage(UpdatePrefs.mContext, strFilePath);
                        if (TextUtils.isEmpty(strDstImg)) {
                            onGetImageFinished(null, null);
                        } else {
                            onGetImageFinished(strDstImg, setCallbackBitmap(strDstImg));
                        }
                        return;
                    }

                    // Files up to the 2 MiB limit are uploaded as they are. For example, a
                    // 3,000,000-byte file exceeds 2,097,152 bytes, so it goes through
                    // BitmapUtils.compressImage. An empty compression result ends without an
                    // upload.
                    if (checkBmpSize(strFilePath)) {
                        strDstImg = strFilePath;
                        onGetImageFinished(strDstImg, setCallbackBitmap(strDstImg));
                    } else {
                        strDstImg = BitmapUtils.compressImage(UpdatePrefs.mContext, strFilePath);
                        if (TextUtils.isEmpty(strDstImg)) {
                            onGetImageFinished(null, null);
                        } else {
                            onGetImageFinished(strDstImg, setCallbackBitmap(strDstImg));
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
    };
    /**
     * Target file for the crop output. It gets a fresh random name on each pick, which is handed
     * to the picker.
     */
    protected String mDstImgPath;
    /**
     * Preview width in pixels used by setCallbackBitmap. A value of 0 or less yields no bitmap,
     * which makes onGetImageFinished skip the upload.
     */
    protected int mMiniWidth = 180;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_acvitiy);
        setStatusBarView();
        // Must be paired with the removal in onDestroy so the registry does not keep calling
        // update on a destroyed activity.
        ReceiverObservable.getReceiverObservable(this).addObserver(MODIFY_NICK_SUCCESS, this);
        init();
    }

    public void init() {
        avatar = (ImageView) findViewById(R.id.iv_self_avatar);
        nickname = (TextView) findViewById(R.id.tv_nickname);
        delViewStub = (ViewStub) findViewById(R.id.vs_del);
        phoneNumRl = (RelativeLayout) findViewById(R.id.rl_phone_num);
        phoneNum = (TextView) findViewById(R.id.tv_phone);
        GlideUtils.setUserIcon(avatar);
        nickname.setText(AccountUtil.getNick());
        // The phone row is only shown when the account has a mobile number, and the number is read
        // again to fill the text.
        if (!TextUtils.isEmpty(AccountUtil.getMobile())) {
            phoneNumRl.setVisibility(View.VISIBLE);
            phoneNum.setText(AccountUtil.getMobile());
        } else {
            phoneNumRl.setVisibility(View.GONE);
        }
        // LogoutPanel is given the view stub. Logging out is delegated to it in onClick.
        logoutPanel = new LogoutPanel(delViewStub);
        avatar.setOnClickListener(this);
        findViewById(R.id.tv_submit).setOnClickListener(this);
        findViewById(R.id.rl_user_head).setOnClickListener(this);
        findViewById(R.id.rl_user_nick).setOnClickListener(this);
        findViewById(R.id.set_back).setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the back key as consumed, whether it closed the popup or the
        // activity.
        boolean result = true;
        // back closes the picture popup if shown, otherwise the activity
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mPop != null) {
                disPopupWindow();
            } else {
                finish();
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public static void gotoSelfActivity(Context context) {
        Intent intent = new Intent(context, SelfActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mLocalPicGetter != null) {
            mLocalPicGetter.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mLocalPicGetter != null) {
            mLocalPicGetter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.set_back:
                finish();
                break;
            case R.id.tv_submit:
                // The screen closes only when the panel reports a successful logout. On failure
                // the user stays here.
                logoutPanel.logOut(new ActionCallback() {
                    @Override
                    public void onFinish(boolean result) {
                        if (result) {
                            finish();
                        }
                    }
                });
                break;
            case R.id.iv_self_avatar:
            case R.id.rl_user_head:
                showSelectPicWindow();
                break;
            case R.id.rl_user_nick:
                QdasReport.reportClick("10000077");
                Intent intent = new Intent(this, FamilySetActivity.class);
                // FamilySetActivity receives the account qid, the nickname currently shown, and
                // type 2. A successful edit comes back through the MODIFY_NICK_SUCCESS observer.
                intent.putExtra("qid",AccountUtil.getQid());
                intent.putExtra("name", nickname.getText().toString());
                intent.putExtra("type", 2);
                startActivity(intent);
                break;
            case R.id.tv_selected_area_cancle:
                disPopupWindow();
                break;
            case R.id.tv_remind_area_value:
                // Clicks on both popup rows land here. Without external storage the popup stays
                // open and only a toast is shown.
                if (FileUtils.isSdCard()) {
                    disPopupWindow();
                    if (view.getTag() != null) {
                        // The tag was set in showSelectPicWindow: 0 means the gallery row and 1
                        // means the camera row.
                        int pos = (int) view.getTag();
                        mLocalPicGetter = new LocalPicGetter(this, mFirstSelLis);
                        mDstImgPath = FileUtils.getPatch(this) + "/" + FileUtils.getUuidString() + ".jpg";
                        // Asks the picker to crop to 720 by 720 and write to the path built just
                        // above.
                        mLocalPicGetter.needCrop(720, 720);
                        mLocalPicGetter.setPicPath(mDstImgPath);
                        // Switches the callback to the size-checked path for this selection.
                        mCompressImage = false;
                        if (pos == 0) //相册选取图片
                        {
                            if (mLocalPicGetter != null) {
                                mLocalPicGetter.selectPhoto();
                            }
                        } else if (pos == 1) // 立即拍照
                        {
                            if (mLocalPicGetter != null) {
                                mLocalPicGetter.takeCamera();
                            }
                        }
                    }
                } else {
                    ToastUtils.showToast(this, "手机无sd卡！");
                }
                break;
        }
    }

    /**
     * Inflates the popup each time it is opened, so every opening creates a new PopupWindow and a
     * new set of rows.
     */
    private void showSelectPicWindow() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.saferide_activity_set_remind_area, null);
        layout.findViewById(R.id.tv_selected_area_cancle).setOnClickListener(this);
        LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.linearLayout);
        LinearLayout ll = (LinearLayout) layout.findViewById(R.id.ll_remind_area);
        // Clears any placeholder children so that only the two generated rows remain.
        ll.removeAllViews();
        String str = null;
        for (int i = 0; i < 2; i++) {
            inflater = getLayoutInflater();
            View layout_item = inflater.inflate(R.layout.saferide_activity_set_remind_area_item, null);
            TextView value = (TextView) layout_item.findViewById(R.id.tv_remind_area_value);
            if (i == 0) {
                str = "相册选取";
            } else if (i == 1) {
                str = "立即拍照";
            }
            value.setTag(i);
            value.setText(str);
            value.setOnClickListener(this);
            ll.addView(layout_item);
            // Adds a divider only after row 0, so the two rows end up separated by a single line.
            if (i < 1) {
                View lineV = getLayoutInflater().inflate(R.layout.common_line_e6e6e6_nopadding, null);
                ll.addView(lineV);
            }
        }
        linearLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.popup_window_show));
        // -1 is MATCH_PARENT for both width and height, so the popup covers the whole window.
        // Being non-focusable leaves key handling with the activity.
        mPop = new PopupWindow(layout, -1, -1);
        mPop.setClippingEnabled(false);
        mPop.setFocusable(false);
        mPop.showAtLocation(getWindow().getDecorView(), Gravity.TOP, 0, 0);
    }

    /**
     * Returns true only for a non-empty path whose file size is at most MAX_BITMAP_SIZE.
     */
    public boolean checkBmpSize(String strPath) {
        if (!TextUtils.isEmpty(strPath)) {
            long size = FileUtils.sizeOf(strPath);
            if (size <= MAX_BITMAP_SIZE) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first decode reads only the image bounds. The height is then scaled to keep the aspect
     * ratio at mMiniWidth: for a 1080x1920 image, 1920 * 180 / 1080 = 320. A reported width of 0
     * or less is replaced with 200 to avoid dividing by zero. Any exception leaves the result
     * null.
     */
    public Bitmap setCallbackBitmap(String strLocalPath) {
        Bitmap bmp = null;
        if (mMiniWidth > 0 && !TextUtils.isEmpty(strLocalPath)) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(strLocalPath, opts);
                if (opts.outWidth <= 0) {
                    opts.outWidth = 200;
                }
                int h = opts.outHeight * mMiniWidth / opts.outWidth;
                opts.outWidth = mMiniWidth;
                opts.outHeight = h;
                opts.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeFile(strLocalPath, opts);
            } catch (Exception e) {

            }
        }
        return bmp;
    }

    /**
     * Uploads only when both the path and the preview bitmap are present. The bitmap is used only
     * for that check, and the file itself is sent as a Base64 string.
     */
    public void onGetImageFinished(String strLocalPath, Bitmap bmp) {
        if (!TextUtils.isEmpty(strLocalPath) && bmp != null) {
            if (!NetUtils.isConnected(this)) {
                ToastUtils.showToast(mActivity, "请检查网络连接！");
            } else {
                new UserPre().updateUserAttr("", ImageUtil.imageToBase64String(strLocalPath), new HttpCallback<UserLoginBean>() {
                    @Override
                    public void onResponse(UserLoginBean response, String msg, int code) {
                        // Success requires code 0 and a response body. The remote avatar URL and
                        // the local path are both stored before the icon is reloaded. clearDir is
                        // given strLocalPath so that file is excluded from clearing.
                        if (code == 0 && response != null) {
                            ToastUtils.showToast(mActivity, "头像上传成功");
                            Pref.setString("user_icon", response.avatar);
                            FileUtils.clearDir(FileUtils.getPatch(mActivity), strLocalPath);
                            Pref.setString("user_local_icon", strLocalPath);
                            GlideUtils.setUserIcon(avatar);
                            // Broadcasts "modify_avatar_success" so other components can refresh
                            // the avatar.
                            sendBroadcast(new Intent("modify_avatar_success"));
                        } else {
                            ToastUtils.showToast(mActivity, "头像上传失败");
                        }
                    }

                    @Override
                    public void onFailure(RequestFailure failure, Exception e) {
                        ToastUtils.showToast(mActivity, "头像上传失败！");
                    }
                });
            }
        }
    }

    /**
     * Safe to call when no popup is open, because the null check makes repeated calls do nothing.
     */
    private void disPopupWindow() {
        if (mPop != null) {
            mPop.dismiss();
            mPop = null;
        }
    }

    @Override
    public void onDestroy() {
        ReceiverObservable.getReceiverObservable(this).removeObserver(MODIFY_NICK_SUCCESS, this);
        super.onDestroy();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Assumes the observable always passes an Intent. Any other argument type would fail this
        // cast.
        String action = ((Intent) arg).getAction();
        if (!TextUtils.isEmpty(action) && action.equals(MODIFY_NICK_SUCCESS)) {
            nickname.setText(AccountUtil.getNick());
        }
    }
}
