/*
 * Shows a confirm dialog from a ViewStub for removing an emergency contact. show records which
 * contact and callback to use and inflates the stub on first use. Submit hides the dialog and asks
 * UserPre to update the contact on the server; only a zero errno clears the local emergency record
 * and reports success. Cancel just hides the dialog.
 */
package com.qihoo.safetravel.view;

import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.magic.R;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.greendao.QuickContacts;
import com.qihoo.safetravel.net.bean.BaseRequestBean;
import com.qihoo.safetravel.net.callbacks.ActionCallback;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.presenter.UserPre;

public class DelEmergencyContact implements View.OnClickListener{
	private View view;
	private ViewStub viewStub;
	private TextView cancel, submit;
	private RelativeLayout dialog;
	public ActionCallback actionCallback;
	private UserPre userPre;

	public DelEmergencyContact(ViewStub viewStub, UserPre userPre){ //构造要删除的viewstub
		this.viewStub = viewStub;
		this.userPre = userPre;
	}
	
	/**
	 * Set by show and read by delFamily, so show must run before a submit.
	 */
	private QuickContacts quickContacts;
	/**
	 * 显示
	 * quickContacts  需要删除的紧急联系人
	 */
	public void show(QuickContacts quickContacts, ActionCallback actionCallback2){
		this.actionCallback = actionCallback2;
		this.quickContacts = quickContacts;
		
		try {
			if(viewStub != null){
				if(view != null){
					viewStub.setVisibility(View.VISIBLE);
					view.setVisibility(View.VISIBLE);
				}else{
					view = viewStub.inflate();
					// A listener on the root makes it consume taps outside the buttons; its id
					// matches no case in onClick, so those taps do nothing.
					view.setOnClickListener(this);
					viewStub.setVisibility(View.VISIBLE);
					cancel = (TextView)view.findViewById(R.id.tv_cancel);
					cancel.setOnClickListener(this);
					dialog = (RelativeLayout)view.findViewById(R.id.rl_dialog);
					submit = (TextView)view.findViewById(R.id.tv_submit);
					submit.setOnClickListener(this);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * 删除紧急联系人
	 */
	public void delFamily(){
		userPre.setEmergencyContact(quickContacts.phone, true,  new HttpCallback<BaseRequestBean>(){

			@Override
			public void onResponse(BaseRequestBean obj, String eStr, int errno) {
				// A non-zero errno touches neither the store nor the callback, so the caller gets
				// no result in that case.
				if(errno == 0){
					GreenDaoHelper.getIns().delEmergency(null);
					if(actionCallback != null){
						actionCallback.onFinish(true);
					}
				}
			}

			@Override
			public void onFailure(RequestFailure failure, Exception e) {
				if(actionCallback != null){
					actionCallback.onFinish(false);
				}
			}
		});
	}
	
	
	@Override
	public void onClick(View v) {
		if(v != null){
			switch (v.getId()) {
				case R.id.tv_submit:
					// The dialog hides before the request starts, so the result reaches the caller
					// only through actionCallback.
					viewStub.setVisibility(View.GONE);
					delFamily();
					break;
				case R.id.tv_cancel:
					viewStub.setVisibility(View.GONE);
					break;
			}
		}		
	}
	
}
