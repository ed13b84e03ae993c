/*
 * Drives an emergency-contact panel inflated once from a ViewStub and then reused. show() inflates
 * or reveals the panel and opens the family picker. Confirming a picked family member, or typing a
 * number in the "other" dialog, leads to addContact. addContact normalises the number with
 * PhoneUtil.getMobileNumber and passes it to setEmergencyContact, whose server response stores the
 * number locally and hides the panel. Sub-views are looked up on first display and cached in
 * fields, and showAddOther uses addOtherDialog, which only showAddFamily assigns, so the family
 * picker must be set up first, as show() does.
 */
package com.qihoo.safetravel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.magic.R;
import com.qihoo.magic.saferide.PermissionRequester;
import com.qihoo.magic.saferide.util.PhoneUtil;
import com.qihoo.safetravel.greendao.Family;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.greendao.QuickContacts;
import com.qihoo.safetravel.net.bean.BaseRequestBean;
import com.qihoo.safetravel.net.callbacks.ActionCallback;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo.safetravel.report.QdasReport;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import java.util.List;

/**
 * Description: 紧急联络人设置
 */
public class EmergencySetPanel implements View.OnClickListener{
    private static final String TAG = "EmergencySetPanel";
    private UserPre userPre;
    private TextView submit;
    /**
     * 面板的 ViewStub
     */
    private ViewStub viewStub;
    /**
     * 面板的 view 实例
     */
    private View view;
    private ImageView ivClose,addFromPhoneBook;

    private EditText editText;
    private RelativeLayout rootRl;
    private Activity activity;
    private RelativeLayout setLater;
    /**
     * Caller's callback, set through show(). setEmergencyContact calls onFinish(true) on every
     * server response and on every failure.
     */
    private ActionCallback addAction;
    private RelativeLayout addFamilyDialog,addOtherDialog;
    private ListView addFamilyList;
    private EmergencyFamilyAdapter emergencyFamilyAdapter;
    private TextView addFamilySubmit;
    private ImageView addFamilyBack;

    public EmergencySetPanel(ViewStub viewStub, Activity activity, UserPre userPre) {
        this.viewStub = viewStub;
        this.activity = activity;
        this.userPre = userPre;
    }

    /**
     * Puts the given number into the phone field with every space removed, so "1 2 3" becomes
     * "123". Empty or null input is ignored. editText is assigned only in showAddOther, so that
     * must have run before this is called.
     */
    public void addPhoneNumFromBool(String phoneNum){
        if(!TextUtils.isEmpty(phoneNum)) {
            editText.setText(phoneNum.replace(" ", ""));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()){
            case R.id.tv_submit://设置
                submit();
                QdasReport.reportPV("10000033");
                break;
            case R.id.iv_close:
                addOtherDialog.setVisibility(View.GONE);
                break;
            case R.id.tv_add_other_emergency_account:
                showAddOther(view);
                break;
            // With permission 3 granted, opens the system contact picker, and its result returns
            // to the activity under request code 501. Without it, only the permission request is
            // made and nothing is picked yet.
            case R.id.iv_add_from_phone_book:
                if(PermissionRequester.getInstance().hasPermission(3)){
                    Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    activity.startActivityForResult(contactIntent,501);
                }else{
                    PermissionRequester.getInstance().requestPermission(3);
                }

                break;
            // Hiding the stub after inflation hides the inflated panel, because ViewStub forwards
            // visibility to the view it was replaced by.
            case R.id.rl_set_later:
                viewStub.setVisibility(View.GONE);
                break;
            case R.id.iv_back_emergency_back:
                viewStub.setVisibility(View.GONE);
                break;
            case R.id.tv_add_familynum_submit:
                QdasReport.reportPV("10000031");//家人选择列表页点击设置:
                // Uses the row index that the list's item click listener stored in the adapter's
                // selected field.
                Family contact = (Family)emergencyFamilyAdapter.getItem(emergencyFamilyAdapter.selected);
                if(contact!=null)
                    addContact(contact.phonenum,view.getContext());
                break;
        }
    }

    private void submit(){
        // Any exception is printed and swallowed, and the panel stays as it is.
        try{
            addContact(editText.getText().toString(),activity);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void dismiss() {
        if (viewStub!=null){
            viewStub.setVisibility(View.GONE);
        }
    }

    public void showAddFamily(final View v){
        QdasReport.reportPV("10000030");//家人选择列表页展现
        // addFamilyDialog serves as the "already initialised" flag, so view lookups, listeners and
        // the adapter are created only on the first call.
        if(addFamilyDialog == null) {
            addFamilyDialog = (RelativeLayout) v.findViewById(R.id.rl_add_emergency_contact);
            addFamilyList = (ListView)v.findViewById(R.id.ll_family_list);
            addFamilySubmit = (TextView)v.findViewById(R.id.tv_add_familynum_submit);
            addOtherDialog = (RelativeLayout)v.findViewById(R.id.rl_add_other_dialog);
            addFamilyBack =(ImageView)v.findViewById(R.id.iv_back_emergency_back);
            addFamilyBack.setOnClickListener(this);
            addFamilySubmit.setOnClickListener(this);

            // A placeholder Family with qid "-100" is appended as the last row, and that row opens
            // the number-entry dialog instead of being selectable.
            final List<Family> arrayList = GreenDaoHelper.getIns().getFamilyList();
            Family otherEmergency = new Family();
            otherEmergency.qid = "-100";
            arrayList.add(otherEmergency);

            emergencyFamilyAdapter = new EmergencyFamilyAdapter(arrayList,v.getContext());
            addFamilyList = (ListView) v.findViewById(R.id.ll_family_list);
            addFamilyList.setAdapter(emergencyFamilyAdapter);
            addFamilyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //判断是否是最后一行
                    if (position == (arrayList.size()-1)) {
                        showAddOther(v);
                    } else {
                        // Tapping the selected row again clears the selection to -1 and makes the
                        // submit button unclickable. Tapping any other row selects it and enables
                        // the button.
                        if (emergencyFamilyAdapter.selected == position) {
                            emergencyFamilyAdapter.selected = -1;
                            addFamilySubmit.setClickable(false);
                            addFamilySubmit.setBackgroundResource(R.drawable.normol_cannot_commit_bg);
                        } else {
                            emergencyFamilyAdapter.selected = position;
                            addFamilySubmit.setClickable(true);
                            addFamilySubmit.setBackgroundResource(R.drawable.normol_commit_bg);
                        }
                        emergencyFamilyAdapter.notifyDataSetChanged();
                    }
                }
            });

        }
        addFamilyDialog.setVisibility(View.VISIBLE);
        addOtherDialog.setVisibility(View.GONE);
    }

    public void showAddOther(View v){
        QdasReport.reportPV("10000032");//手机号输入界面展现
        // rootRl marks whether the entry dialog's views are already bound, so the text watcher is
        // added only once.
        if (rootRl == null) {
            ivClose = (ImageView) v.findViewById(R.id.iv_close);
            ivClose.setOnClickListener(this);
            rootRl = (RelativeLayout) v.findViewById(R.id.rl_evaluationcriterionpanel);
            rootRl.setOnClickListener(this);
            editText = (EditText)v.findViewById(R.id.et_connector_phone_num);
            submit = (TextView)v.findViewById(R.id.tv_submit);
            addFromPhoneBook = (ImageView)v.findViewById(R.id.iv_add_from_phone_book);
            submit.setOnClickListener(this);
            addFromPhoneBook.setOnClickListener(this);

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    checkCanSend();
                }
            });
        }

        addOtherDialog.setVisibility(View.VISIBLE);
        // Re-evaluated on every showing so the button matches whatever text the field already
        // holds.
        checkCanSend();
    }

    /**
     * 启动 面板的统一实例；
     */
    public void show(ActionCallback action) {
        try {
            if (action!=null) {
                // A null action keeps the previously registered callback.
                addAction = action;
            }
            if (viewStub != null) {
                // ViewStub.inflate works only once, so the inflated view is kept and later calls
                // just make it visible again.
                if (view != null) {
                    viewStub.setVisibility(View.VISIBLE);
                } else {
                    view = viewStub.inflate();
                    viewStub.setVisibility(View.VISIBLE);
                }
            }
            view.bringToFront();
            showAddFamily(view);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 判断是否可以发送
     */
    public void checkCanSend(){
        // Only input of exactly 11 characters is checked with PhoneUtil. If normalisation gives a
        // non-empty result the button becomes clickable with the commit background. Any other
        // length, for example 10 characters, gets the "cannot commit" background.
        if(editText.getText().length()>0&&editText.getText().length()==11){//手机号规则的输入框输入文字后，"设置"可点击
            String num = PhoneUtil.getMobileNumber(editText.getText().toString());
            if(TextUtils.isEmpty(num)){
                submit.setClickable(false);
                submit.setBackgroundResource(R.drawable.normol_cannot_commit_bg);
            }else {
                submit.setClickable(true);
                submit.setBackgroundResource(R.drawable.normol_commit_bg);
            }
        }else {
            submit.setClickable(true);
            submit.setBackgroundResource(R.drawable.normol_cannot_commit_bg);
        }
    }

    public void setEmergencyContact(final String phone, boolean isremove){
        // The server call carries isremove through unchanged. Local storage changes only when the
        // response reports errno 0.
        userPre.setEmergencyContact(phone, isremove, new HttpCallback<BaseRequestBean>() {
            @Override
            public void onResponse(BaseRequestBean response, String token, int errno) {
                // The caller is notified before errno is checked, so it hears about every
                // response, successful or not.
                if (addAction != null) {
                    addAction.onFinish(true);
                }
                if (errno != 0) {
                    Toast.makeText(activity,R.string.connector_set_unsuccess,Toast.LENGTH_SHORT).show();
                    return;
                }
                // On success the number is saved as a QuickContacts entry, the panel is hidden and
                // the number is written to the shared preference "connect_phone_num". commit()
                // writes synchronously.
                QuickContacts qr = new QuickContacts();
                qr.phone = phone;
                GreenDaoHelper.getIns().addEmergency(qr);
                viewStub.setVisibility(View.GONE);
                SharedPreferences sharedPrefs = Pref.getDefaultSharedPreferences();
                sharedPrefs.edit().putString("connect_phone_num", qr.phone).commit();
                Toast.makeText(activity,R.string.connector_set_success,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(RequestFailure failure, Exception e) {
                if (addAction != null) {
                    addAction.onFinish(true);
                }
                Toast.makeText(activity,R.string.connector_set_unsuccess,Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true only when it actually hid the panel, so a back handler can consume the key. Any
     * exception, such as one raised before the panel is inflated, leaves the result false.
     */
    public boolean goBack(){
        boolean result = false;
        try{
            if(viewStub.getVisibility()==View.VISIBLE||view.getVisibility()==View.VISIBLE){
                viewStub.setVisibility(View.GONE);
                result =true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return  result;
    }

    private void addContact(String phonenum,Context context){
        // An empty normalised result counts as an invalid number and only shows a toast. Otherwise
        // the normalised form, not the raw input, is sent to the server.
        String cont = PhoneUtil.getMobileNumber(phonenum);
        if(TextUtils.isEmpty(cont)){
            Toast.makeText(context,R.string.input_num_error,Toast.LENGTH_SHORT).show();
        }else {
            setEmergencyContact(cont,false);
        }
    }
}
