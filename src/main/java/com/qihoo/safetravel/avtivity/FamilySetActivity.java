/*
 * Shows settings for one family contact, or for the user's own nickname when launched with type 2,
 * and submits a new display name. init reads the intent extras and picks the name to show; for
 * contacts it looks in the local store for a remark, then a nickname, then a phone number, then a
 * user name. It also wires the listeners and, for type 2, opens the edit panel at once. onClick
 * switches between the delete panel and the edit panel. editNickname sends the new name through
 * UserPre: type 2 updates the user attribute and stores the returned nick in Pref, while other
 * types update the contact's remark and its local record.
 */
package com.qihoo.safetravel.avtivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.magic.R;
import com.qihoo.magic.core.DockerActivity;
import com.qihoo.safetravel.greendao.Family;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.net.bean.UpdateFamilyBean;
import com.qihoo.safetravel.net.bean.UserLoginBean;
import com.qihoo.safetravel.net.callbacks.ActionCallback;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo.safetravel.report.QdasReport;
import com.qihoo.safetravel.utils.ToastUtils;
import com.qihoo.safetravel.view.DelFamilyPanel;
import com.qihoo360.mobilesafe.ipcpref.Pref;
import com.qihoo360.mobilesafe.ui.common.layout.CommonListRow1;

public class FamilySetActivity extends DockerActivity implements View.OnClickListener{
	private CommonListRow1 familyCommomList;
	private TextView tvTitle;
	private ImageView icBack;
	private UserPre userPre;
	private TextView delFamily;
	private DelFamilyPanel delFamilyPanel;
	public ViewStub delStub;
	private String familyqid;
	private String familyName;
	private RelativeLayout rlEditPanel;
	private LinearLayout llDelPanel;
	private View clearEdit;
	private EditText nickNameEdit;
	private TextView editSubmit;
	/**
	 * Starts true because the edit box is prefilled; afterTextChanged sets it false whenever the
	 * box becomes empty, so taps on submit are then ignored.
	 */
	private boolean isCommit = true;
	private Handler handler;
	/**
	 * Comes from the "type" extra and defaults to 0. Only the value 2 switches to nickname mode;
	 * every other value is handled as a contact.
	 */
	private int modifyType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_set);
		this.setStatusBarColor(R.color.comm_3B414C);
		init();
	}


	public void init(){
		Bundle bundle = getIntent().getExtras();
		familyqid = bundle.getString("qid");
		familyName = bundle.getString("name");
		// 0：联系人进入 2：昵称修改
		modifyType = bundle.getInt("type", 0);
		handler = new Handler();
		// In nickname mode the intent name is kept unchanged. For a contact with an empty remark
		// and nickname "Ann", familyName becomes "Ann" even if the intent passed another name. If
		// there is no record or every field is empty, the intent name stays.
		if (modifyType != 2) {
			if (familyqid != null && !TextUtils.isEmpty(familyqid)) {
				Family family = GreenDaoHelper.getIns().getFamily(familyqid);
				if (family != null) {
					if (!TextUtils.isEmpty(family.remark)) { // 判断是否有别名，如果有别名将别名更新到familyName
						familyName = family.remark;
					} else if (!TextUtils.isEmpty(family.nickname)) { // 判断是否有昵称，如果有昵称将昵称更新到familyName
						familyName = family.nickname;
					} else if (!TextUtils.isEmpty(family.phonenum)) {
						familyName = family.phonenum;
					} else if (!TextUtils.isEmpty(family.userName)) {
						familyName = family.userName;
					}
				}
			}
		}
		delStub = (ViewStub)findViewById(R.id.vs_del_family);
		familyCommomList = (CommonListRow1) findViewById(R.id.set_connector);
		userPre = new UserPre();
		// The panel gets the qid read above, and its callback is attached further down in this
		// method, before any click on the delete button can show it.
		delFamilyPanel = new DelFamilyPanel(delStub, userPre, familyqid);
		icBack = (ImageView)findViewById(R.id.set_back);
		delFamily = (TextView) findViewById(R.id.tv_del);
		delFamily.setOnClickListener(this);
		familyCommomList.setOnClickListener(this);
		familyCommomList.setStatusText(familyName);
		//包含昵称修改的布局
		rlEditPanel = (RelativeLayout) findViewById(R.id.rl_edit);
		llDelPanel = (LinearLayout) findViewById(R.id.ll_del);
		// 清空文本框的关闭按钮
		clearEdit = findViewById(R.id.v_clear);
		// 修改昵称的文本框
		nickNameEdit = (EditText) findViewById(R.id.ev_nickname);
		// If familyName is null the box starts empty while isCommit is still true; editNickname
		// checks for empty text again, so nothing is submitted.
		nickNameEdit.setText(familyName);
		editSubmit = (TextView) findViewById(R.id.tv_submit_edit);
		editSubmit.setOnClickListener(this);
		icBack.setOnClickListener(this);
		clearEdit.setOnClickListener(this);
		// After a successful delete, the broadcast with the qid is sent before the local record is
		// removed and the page closes. A failed delete only shows a toast and keeps the page open.
		delFamilyPanel.setActionCallback(new ActionCallback() {

			@Override
			public void onFinish(boolean ok) {
				if (ok) {
					Toast.makeText(FamilySetActivity.this, R.string.del_user_success, Toast.LENGTH_LONG).show();
					final Intent intent = new Intent("safe_trip_push_type_4");
					intent.putExtra("safe_trip_push_content", familyqid);
					sendBroadcast(intent);
					GreenDaoHelper.getIns().delFamily(familyqid);
					finish();//删除成功，关闭页面
				} else {
					Toast.makeText(FamilySetActivity.this, R.string.del_user_unsuccess, Toast.LENGTH_LONG).show();
				}
			}
		});
		nickNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including the clear button's setText(""), and greys the
				// submit text while the box is empty.
				if (TextUtils.isEmpty(s.toString())) {
					isCommit = false;
					editSubmit.setTextColor(getResources().getColor(R.color.comm_d6d8dd));
				} else {
					isCommit = true;
					editSubmit.setTextColor(getResources().getColor(R.color.comm_1F1D35));
				}
			}
		});
		
		// 如果是昵称修改则直接显示修改昵称布局
		if (modifyType == 2) {
			tvTitle = (TextView)findViewById(R.id.tv_set_title);
			tvTitle.setText("用户设置");
			delFamily.setVisibility(View.GONE);
			rlEditPanel.setVisibility(View.VISIBLE);
			llDelPanel.setVisibility(View.INVISIBLE);
			familyCommomList.setTitleText(R.string.modify_nick);
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * No "type" extra is added, so pages started here open in contact mode (0).
	 */
	public static void gotoFamilySetActivity(String qid,String name,Context context){
		Intent intent = new Intent(context, FamilySetActivity.class);
		intent.putExtra("qid", qid);
		intent.putExtra("name", name);
		context.startActivity(intent);
	}

	@Override
	public void onClick(final View v) {
	
		if (null != v) {
			switch (v.getId()) {
			case R.id.tv_del:
				
				delFamilyPanel.show();
				break;
			case R.id.set_back:
				finish();
				break;
			// 修改昵称和备注的布局
			case R.id.set_connector:
				rlEditPanel.setVisibility(View.VISIBLE);
				llDelPanel.setVisibility(View.INVISIBLE);
				
				// Focus, the soft keyboard and a cursor at the end of the text are requested 500
				// ms after the panel is made visible. Any exception is only printed.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						try {
							nickNameEdit.setFocusable(true);  
							nickNameEdit.setFocusableInTouchMode(true);  
							nickNameEdit.requestFocus();  
							InputMethodManager inputManager = (InputMethodManager) nickNameEdit.getContext()  
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.showSoftInput(nickNameEdit, 0);
							
							if (nickNameEdit.getText().toString() != null) {
								nickNameEdit.setSelection(nickNameEdit.getText().toString().length()); 
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 500);
				
				// type = 0 联系人修改
				if (modifyType == 0) {
					QdasReport.reportClick("10000066");
				}
				break;
			// 清空修改文本框
			case R.id.v_clear:
				nickNameEdit.setText("");
				break;
			case R.id.tv_submit_edit:
				// With an empty box the tap does nothing and shows no toast.
				if (isCommit) {
					editNickname();
				}
				break;
			default:
				break;
			}
		}
	}
	
	// 提交修改后的昵称或备注
	public void editNickname() {
		
		final String newName = nickNameEdit.getText().toString();
		// Submitting empty text shows a mode-specific toast and sends no request.
		if (TextUtils.isEmpty(newName)) {
			ToastUtils.showToast(FamilySetActivity.this, modifyType==2?"修改昵称不能为空":"修改备注不能为空");
			return;
		}
		if (modifyType == 2) {// 修改昵称
			QdasReport.reportClick("10000078");
			userPre.updateUserAttr(newName, "", new HttpCallback<UserLoginBean>() {

				@Override
				public void onResponse(UserLoginBean t, String msg, int code) {
					// Success needs both code 0 and a body. The name shown and stored in Pref is
					// the nick the server returned, not the typed text.
					if (code == 0 && t != null) {
						ToastUtils.showToast(FamilySetActivity.this, "修改昵称成功");
						Pref.setString("user_nick", t.nick);
						familyName = t.nick;
						familyCommomList.setStatusText(familyName);
						sendBroadcast(new Intent("modify_nick_success"));
						finish();
					} else {
						ToastUtils.showToast(FamilySetActivity.this, "修改昵称失败");
					}
				}

				@Override
				public void onFailure(RequestFailure error, Exception ex) {
					ToastUtils.showToast(FamilySetActivity.this, "修改昵称失败！");
				}
			});	
		} else {
			QdasReport.reportClick("10000067");
			userPre.updateFamilyNickName(familyqid,newName , new HttpCallback<UpdateFamilyBean>() {
	
				@Override
				public void onResponse(UpdateFamilyBean data, String message, int code) {
					// A remark update uses the typed text. A non-zero code changes nothing and
					// shows no toast. On success the page stays open, switches back to the delete
					// panel and sends the same qid broadcast used on delete.
					if (code == 0) {
						familyName = newName;
						familyCommomList.setStatusText(familyName);
						GreenDaoHelper.getIns().updateFamilyRemark(familyqid, familyName);
						Toast.makeText(FamilySetActivity.this, R.string.update_remark_success, Toast.LENGTH_LONG).show();
						rlEditPanel.setVisibility(View.INVISIBLE);
						llDelPanel.setVisibility(View.VISIBLE);
						final Intent intent = new Intent("safe_trip_push_type_4");
						intent.putExtra("safe_trip_push_content", familyqid);
						sendBroadcast(intent);
					}
				}
	
				@Override
				public void onFailure(RequestFailure error, Exception ex) {
					Toast.makeText(FamilySetActivity.this, R.string.update_remark_unsuccess, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always closes the page and returns true so the key is consumed; any other key gets
		// the default handling.
		switch (keyCode) {
		// 用户手机后退键
		case KeyEvent.KEYCODE_BACK:
			finish();
		return true;
	}
		return super.onKeyDown(keyCode, event);
	}


}
