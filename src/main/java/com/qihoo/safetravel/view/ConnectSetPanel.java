/*
 * Shows a panel from a ViewStub where the user enters a contact phone number. The stub is inflated
 * on the first show, which also fills the input from the stored preference; later shows only make
 * it visible again. Close and set-later hide the panel. Submit checks the number, stores it under
 * the same preference key, hides the panel and then calls the reset listener. isShow tracks
 * visibility, so a show call while the panel is visible does nothing.
 */
package com.qihoo.safetravel.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.magic.R;
import com.qihoo.magic.saferide.util.PhoneUtil;
import com.qihoo360.mobilesafe.ipcpref.Pref;

public class ConnectSetPanel implements View.OnClickListener {
	private View view;
	private ViewStub viewStub;
	private ImageView ivClose; //close
	private RelativeLayout rootRl; //整个vs
	private TextView submit; //提交
	private EditText editText; 
	private RelativeLayout setLater; //稍后设置
	private Activity activity;
	/**
	 * Kept in step with the stub's visibility by show, dismiss, onClick and addContact.
	 */
	private boolean isShow = false;

	private Handler handler;
	/**
	 * Called with a null view after a successful save.
	 */
	private View.OnClickListener clearClickListener;
	
	public ConnectSetPanel(ViewStub vs, Activity activity) {
       this.viewStub = vs;
       this.activity = activity;
       handler = new Handler();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.iv_close:
				case R.id.rl_set_later:
					// Only the stub is hidden; the inflated views and their listeners are kept for
					// the next show.
					viewStub.setVisibility(View.GONE);
					isShow = false;
					break;
	
				case R.id.tv_submit:
					submit();
					break;
			}
		}
	}
	
	private void submit() {
		try {
			// The submit button gets its listener inside show, so editText is already set whenever
			// this runs.
			String phoneStr = editText.getText().toString();
			addContact(phoneStr, activity); //添加联系人
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 是否正在显示
	 */
	public boolean isShowing(){
		return isShow;
	}
	
	public void dismiss(){
		if(viewStub != null) {
			viewStub.setVisibility(View.GONE);
			isShow = false;
		}
	}
	
	
	public void show(){
		try {
			// The isShow check keeps a second call from inflating again, since a ViewStub can only
			// be inflated once.
			if(viewStub != null && !isShow){
				if(view != null){
					viewStub.setVisibility(View.VISIBLE);
					isShow = true;
				}else{
					// Read from the same key that addContact writes, so the input shows the last
					// saved number.
					String connectPhoneNum = Pref.getDefaultSharedPreferences().getString("connect_phone_num", "");
					isShow = true;
					view = viewStub.inflate();
					viewStub.setVisibility(View.VISIBLE);
					
					ivClose = (ImageView)view.findViewById(R.id.iv_close); //close
					ivClose.setOnClickListener(this);
					rootRl = (RelativeLayout)view.findViewById(R.id.rl_evaluationcriterionpanel); //整个vs
					// The root gets this listener only so that it consumes taps that would
					// otherwise reach views behind the panel; its id has no case in onClick.
					rootRl.setOnClickListener(this);
					setLater = (RelativeLayout)view.findViewById(R.id.rl_set_later);
					
					editText = (EditText)view.findViewById(R.id.et_connector_phone_num);
					editText.setText(connectPhoneNum);
					
					submit = (TextView)view.findViewById(R.id.tv_submit);
					submit.setOnClickListener(this);
					setLater.setOnClickListener(this);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void setResetClickListener(View.OnClickListener clearClickListener){
		this.clearClickListener = clearClickListener;
	}
	
	
	/**
	 * 添加联系人
	 */
	private void addContact(String phone, Context context) {
		// An empty result from PhoneUtil counts as an invalid number: the panel stays open and
		// shows an error toast.
		String format = PhoneUtil.getMobileNumber(phone);
            

        if (TextUtils.isEmpty(format)) {
            Toast.makeText(context, R.string.input_num_error, Toast.LENGTH_SHORT).show();
        } else {
        	// The formatted number is stored, the 11 digits SosContacts accepts. commit writes
        	// synchronously before the panel hides.
        	Pref.getDefaultSharedPreferences().edit().putString("connect_phone_num", format).commit(); //添加联系人写到sp中
            viewStub.setVisibility(View.GONE); //添加成功后，这个view就关闭了。
            isShow = false;
            Toast.makeText(context, R.string.connector_set_success, Toast.LENGTH_SHORT).show();
            
            // Runs after the number is saved and the panel hidden, so the listener can read the
            // new value from preferences.
            if(clearClickListener != null) {
            	clearClickListener.onClick(null);
            }
        }
    }
	
}
