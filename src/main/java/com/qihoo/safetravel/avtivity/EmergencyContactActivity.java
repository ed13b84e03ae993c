/*
 * Manages a single emergency contact. The contact cached by GreenDaoHelper is shown at once, then
 * the server list is fetched and only its first entry is kept, shown and written back to the
 * cache. An empty reply clears the cache and the row. Adding and deleting go through panels built
 * on ViewStubs, and each successful panel action triggers a fresh fetch. A contact-pick result
 * with request code 501 is resolved to a phone number and handed to the add panel.
 */
package com.qihoo.safetravel.avtivity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.magic.R;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.greendao.QuickContacts;
import com.qihoo.safetravel.net.bean.EmergencyListBean;
import com.qihoo.safetravel.net.callbacks.ActionCallback;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo.safetravel.utils.GlideUtils;
import com.qihoo.safetravel.view.DelEmergencyContact;
import com.qihoo.safetravel.view.EmergencySetPanel;

public class EmergencyContactActivity extends BaseFragmentActivity implements View.OnClickListener {
    RelativeLayout rlEmergency;
    TextView add;
    private ImageView icon;
    private TextView nickname;
    private TextView del;
    private ImageView back;
    private UserPre userPre;
    private DelEmergencyContact delEmergencyContact;
    private ViewStub delConnectorDialog;
    private ViewStub setConnector;
    private EmergencySetPanel connectSetPanel;
    /**
     * The contact currently shown, or null; the delete panel receives it when tv_del is clicked.
     */
    private QuickContacts emergencyBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_contact_acvitiy);
        setStatusBarView();
        init();
    }

    /**
     * The cached contact is displayed before the network fetch so the screen is not empty while
     * waiting; the fetch result then replaces it.
     */
    public void init() {
        rlEmergency = (RelativeLayout) findViewById(R.id.rl_emergency_account);
        add = (TextView) findViewById(R.id.tv_add_emergency_account);
        icon = (ImageView) findViewById(R.id.iv_avatar);
        nickname = (TextView) findViewById(R.id.tv_nickname);
        del = (TextView) findViewById(R.id.tv_del);
        back = (ImageView) findViewById(R.id.iv_set_back_main);
        setConnector = (ViewStub) findViewById(R.id.vs_connector);
        add.setOnClickListener(this);
        back.setOnClickListener(this);
        userPre = new UserPre();
        delConnectorDialog = (ViewStub) findViewById(R.id.vs_del_emergency);
        // Both panels share one UserPre and stay hidden inside their ViewStubs until show() is
        // called.
        delEmergencyContact = new DelEmergencyContact(delConnectorDialog, userPre);
        connectSetPanel = new EmergencySetPanel(setConnector, this, userPre);
        showEmergencyContact(GreenDaoHelper.getIns().getEmergency());
        getEmergencyContact();
    }

    public void getEmergencyContact() {
        // Only the first element of result.emergency is used, so the screen holds at most one
        // contact.
        userPre.getEmergencyContact(new HttpCallback<EmergencyListBean>() {
            @Override
            public void onResponse(EmergencyListBean result, String errorMsg, int errorNo) {
                if (result != null && result.emergency != null && result.emergency.size() > 0) {
                    QuickContacts data = result.emergency.get(0);
                    showEmergencyContact(data);
                    GreenDaoHelper.getIns().addEmergency(data);
                } else {
                    // A null or empty reply means no contact on the server, so the cached copy is
                    // deleted and the row hidden.
                    GreenDaoHelper.getIns().delEmergency(null);
                    showEmergencyContact(null);
                }
            }

            @Override
            public void onFailure(RequestFailure failureType, Exception e) {
                // On failure only a toast appears; whatever was shown from the cache stays.
                Toast.makeText(EmergencyContactActivity.this, R.string.no_net_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showEmergencyContact(QuickContacts bean) {
        emergencyBean = bean;
        // With no contact the add button is enabled; once one exists it is disabled and greyed, so
        // a second cannot be added until the first is deleted.
        if (bean == null) {
            rlEmergency.setVisibility(View.GONE);
            add.setClickable(true);
            add.setBackgroundResource(R.drawable.normol_commit_bg);
        } else {
            rlEmergency.setVisibility(View.VISIBLE);
            GlideUtils.setImageBmp(bean.icon, R.drawable.default_head_image, icon);
            // The name falls back from remark to nick to phone, for example an empty remark with
            // nick "A" shows "A".
            if (!TextUtils.isEmpty(bean.remark))
                nickname.setText(bean.remark);
            else if (!TextUtils.isEmpty(bean.nick))
                nickname.setText(bean.nick);
            else if (!TextUtils.isEmpty(bean.phone))
                nickname.setText(bean.phone);
            // The delete listener is attached only once a contact is shown.
            del.setOnClickListener(this);
            add.setClickable(false);
            add.setBackgroundResource(R.drawable.normol_cannot_commit_bg);
        }
    }

    public static void goEmergencyContactActivity(Context context) {
        Intent intent = new Intent(context, EmergencyContactActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.iv_set_back_main:
                    finish();
                    break;
                case R.id.tv_del:
                    // After a successful delete the list is fetched again, which normally hides
                    // the row.
                    delEmergencyContact.show(emergencyBean, new ActionCallback() {
                        @Override
                        public void onFinish(boolean isOk) {
                            if (isOk)
                                getEmergencyContact();
                        }
                    });
                    break;
                case R.id.tv_add_emergency_account:
                    // After a successful add the fetch shows the new contact and disables the add
                    // button.
                    connectSetPanel.show(new ActionCallback() {
                        @Override
                        public void onFinish(boolean isOk) {
                            if (isOk)
                                getEmergencyContact();
                        }
                    });
                    break;
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here by finishing the activity and returning true, so the default back
        // handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picked contact's _ID is read from the first row of the returned URI.
        if (requestCode == 501 && resultCode == RESULT_OK) {
            ContentResolver reContentResolverol = getContentResolver();
            Uri contactData = data.getData();
            Cursor cursor = managedQuery(contactData, null, null, null, null);
            cursor.moveToFirst();
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // That _ID is then used to query the phone table by CONTACT_ID.
            Cursor phone = reContentResolverol.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{contactId},
                    null);
            if (phone != null) {
                // Only the first phone number is passed to the add panel; a contact with no
                // numbers changes nothing, and the cursor is closed either way.
                if (phone.getCount() > 0) {
                    phone.moveToNext();
                    String strPhoneNumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    connectSetPanel.addPhoneNumFromBool(strPhoneNumber);
                }
                phone.close();
            }
        }
    }
}
