/*
 * Dialog for adding a family contact by mobile number. The number is typed, or arrives from the
 * phone book through a local broadcast that is received only between onStart and onStop. The
 * confirm button is enabled only at exactly 11 characters. Confirm normalizes the number, sends it
 * through UserPre.addFamily and closes the dialog. The response callback then reports analytics
 * events and shows a toast, or opens FamilyNotRegisteredDialog for an unregistered number.
 */
package com.qihoo.safetravel.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.magic.R;
import com.qihoo.magic.saferide.PermissionRequester;
import com.qihoo.magic.saferide.util.PhoneUtil;
import com.qihoo.safetravel.net.bean.AddContactResponse;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo.safetravel.report.QdasReport;

public class AddFamilyDialog extends Dialog implements View.OnClickListener {
    private final UserPre mUserPre;
    private ImageView mIvClose;
    private EditText mEtPhoneNumber;
    private ImageView mIvAddFromPhoneBook;
    private TextView mTvConfirm;
    /**
     * Extra key and action of the local broadcast that carries a picked phone-book number into
     * this dialog.
     */
    public static final String EXTRA_PHONE_NUMBER = "phone number selected";
    public static final String ACTION_PHONE_NUMBER = "phone number from phone book";

    public static final String ADD_FAMILY_SUCCESS = "add_family_success";
    /**
     * Spaces are stripped before the field is filled, so "123 4567 8901" becomes "12345678901", 11
     * characters, which lets the text watcher enable confirm.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PHONE_NUMBER.equals(action)) {
                String number = intent.getStringExtra(EXTRA_PHONE_NUMBER);
                if (mEtPhoneNumber != null && number != null) {
                    String numbers = number.replace(" ", "");
                    mEtPhoneNumber.setText(numbers);
                }
            }
        }
    };
    private Activity mActivity;

    /**
     * activity receives the contact picker's result and backs the toasts; userPre performs the add
     * request.
     */
    public AddFamilyDialog(@NonNull Activity activity,UserPre userPre) {
        super(activity, R.style.CustomDialog);
        this.mUserPre = userPre;
        this.mActivity = activity;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.layout_add_family);
        mIvClose = (ImageView) findViewById(R.id.iv_close);
        mEtPhoneNumber = (EditText) findViewById(R.id.et_phone_number);
        mIvAddFromPhoneBook = (ImageView) findViewById(R.id.iv_add_from_phone_book);
        mTvConfirm = (TextView) findViewById(R.id.tv_confirm);
        // Starts disabled because the field is empty; the watcher below keeps the enabled state
        // and background in step with the length.
        mTvConfirm.setEnabled(false);
        mEtPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    // Forces the soft keyboard visible whenever the number field gains focus.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        mEtPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                // Length counts characters, not digits: "12345678901" enables confirm, while "123
                // 45678901" (12 characters) does not.
                if (length == 11) {
                    mTvConfirm.setEnabled(true);
                    mTvConfirm.setBackgroundResource(R.drawable.normol_commit_bg);
                } else {
                    mTvConfirm.setEnabled(false);
                    mTvConfirm.setBackgroundResource(R.drawable.normol_cannot_commit_bg);
                }
            }
        });
        mIvClose.setOnClickListener(this);
        mEtPhoneNumber.setOnClickListener(this);
        mIvAddFromPhoneBook.setOnClickListener(this);
        mTvConfirm.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here and removal in onStop are paired, so a number broadcast only reaches a
        // started dialog.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mReceiver, new IntentFilter(ACTION_PHONE_NUMBER));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                this.dismiss();
                break;
            case R.id.et_phone_number:
                break;
            case R.id.iv_add_from_phone_book:
                QdasReport.reportPV("10000057");
                // Without permission 3, only the permission request is made and no picker opens on
                // this tap.
                if (PermissionRequester.getInstance().hasPermission(3)) {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    // The pick result returns to mActivity under request code 500, not to this
                    // dialog; the field fills only if an ACTION_PHONE_NUMBER local broadcast then
                    // arrives.
                    mActivity.startActivityForResult(intent, 500);
                } else {
                    PermissionRequester.getInstance().requestPermission(3);
                }
                break;
            case R.id.tv_confirm:
                // The dialog closes right after addFamily returns, whatever the input, so the
                // response is handled with the dialog already dismissed.
                addFamily();
                this.dismiss();
                break;
        }
    }

    private void addFamily() {
        // Both a null text and a number that PhoneUtil.getMobileNumber returns as empty show the
        // input error toast and send nothing.
        if (mEtPhoneNumber.getText() == null) {
            Toast.makeText(getContext(), R.string.input_num_error, Toast.LENGTH_SHORT).show();
        } else {
            String number = PhoneUtil.getMobileNumber(mEtPhoneNumber.getText().toString());
            if(TextUtils.isEmpty(number)){
                Toast.makeText(getContext(), R.string.input_num_error, Toast.LENGTH_SHORT).show();
            }else {
                mUserPre.addFamily(number, new HttpCallback<AddContactResponse>() {
                    @Override
                    public void onResponse(AddContactResponse response, String msg, int code) {
                        // Every response is reported first, then the code picks the outcome; codes
                        // other than 0, 1, 3 and 4 show nothing.
                        QdasReport.reportPV("10000007");
                        if (code == 0) {
                            // State 1 shows the has_send_add_info toast. Any other state treats
                            // the number as unregistered and opens FamilyNotRegisteredDialog with
                            // the field's raw text, not the normalized number.
                            if (response.state == 1) {
                                QdasReport.reportPV("10000008");
                                Toast.makeText(getContext(), R.string.has_send_add_info, Toast.LENGTH_SHORT).show();
                            } else {
                                QdasReport.reportPV("10000009");
                                Toast.makeText(mActivity, "该用户还没有注册过哦，分享给他吧～", Toast.LENGTH_LONG).show();
                                FamilyNotRegisteredDialog dialog = new FamilyNotRegisteredDialog(getContext(), mEtPhoneNumber.getText().toString(),mActivity);
                                dialog.show();
                            }
                        } else if (code == 1) {
                            // Codes 1, 3 and 4 share one report event; their toasts say the user
                            // is already a friend, is yourself, or that the friend limit is
                            // reached.
                            QdasReport.reportPV("10000010");
                            Toast.makeText(mActivity, "该用户已经是您的好友！", Toast.LENGTH_LONG).show();
                        }else if (code == 3) {
                            QdasReport.reportPV("10000010");
                            Toast.makeText(mActivity, "不能添加自己为好友！", Toast.LENGTH_LONG).show();
                        }else if (code == 4) {
                            QdasReport.reportPV("10000010");
                            Toast.makeText(mActivity, "好友数量达到上限！", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(RequestFailure requestFailure, Exception e) {
                        // A failed request only shows a short toast; no event is reported.
                        Toast.makeText(mActivity, "请求失败！", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
