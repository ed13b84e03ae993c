/*
 * Confirm dialog for deleting one family member, whose id is fixed at construction. show inflates
 * the ViewStub once and shows it again on later calls. Submit hides the dialog, sends the delete
 * through UserPre, logs a click report and passes the outcome to the callback.
 */
package com.qihoo.safetravel.view;

import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.magic.R;
import com.qihoo.safetravel.net.bean.UpdateFamilyBean;
import com.qihoo.safetravel.net.callbacks.ActionCallback;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo.safetravel.report.QdasReport;

public class DelFamilyPanel implements View.OnClickListener{
	private View view;
	private ViewStub viewStub;
	private TextView cancel, submit;
	private RelativeLayout dialog;
	/**
	 * May be null, and each use checks it; it can be set through setActionCallback or directly,
	 * since it is public.
	 */
	public ActionCallback actionCallback;
	private UserPre familyPresenter;
	private String familyId;

	public DelFamilyPanel(ViewStub viewStub, UserPre familyPresenter, String familyId){
		this.viewStub = viewStub;
		this.familyPresenter = familyPresenter;
		this.familyId = familyId;
	}

	public void setActionCallback(ActionCallback actionCallback){
		this.actionCallback = actionCallback;
	}
	
	/**
	 * 显示
	 */
	public void show(){
		
		try {
			if(viewStub != null){
				if(view != null){
					viewStub.setVisibility(View.VISIBLE);
					// On later shows the stub and the inflated root are both made visible again.
					view.setVisibility(View.VISIBLE);
				}else{
					view = viewStub.inflate();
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
	 * 删除家庭成员
	 */
	public void delFamily(){
		familyPresenter.delFamily(familyId, new HttpCallback<UpdateFamilyBean>(){

			@Override
			public void onResponse(UpdateFamilyBean obj, String eStr, int errno) {
				// Only errno 0 counts as success. Other codes report nothing, while a request
				// failure reports false.
				if(errno == 0){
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
					viewStub.setVisibility(View.GONE);
					delFamily();
					// Reported as soon as the request is sent, not after it succeeds.
					QdasReport.reportClick("10000065");
					break;
				case R.id.tv_cancel:
					viewStub.setVisibility(View.GONE);
					break;
			}
		}		
	}
	
}
