/*
 * Shows a confirm panel for resending a chat record and performs the resend through the presenter.
 * showResendMessage stores the record and callback, then inflates the panel on first use or
 * reshows it later. Either button hides the panel; submit also calls sendMessage. On success the
 * record is marked sent and stored again with the server's creation time. Success and failure both
 * report finished to the callback, and failure also shows a toast.
 */
package com.qihoo.safetravel.view;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo.magic.R;
import com.qihoo.safetravel.greendao.ChatRecord;
import com.qihoo.safetravel.greendao.GreenDaoHelper;
import com.qihoo.safetravel.net.bean.SendMsgBean;
import com.qihoo.safetravel.net.callbacks.ActionCallback;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.RequestFailure;
import com.qihoo.safetravel.presenter.ChatPresenter;

public class ResendPanel implements View.OnClickListener{
    private ViewStub viewStub;
    private View view;
    private TextView cancel;
    private TextView submit;
    private ChatPresenter chatPresenter;
    public ResendPanel(ViewStub v,ChatPresenter p)
    {
        this.viewStub = v;
        this.chatPresenter = p;
    }
    /**
     * Set only by showResendMessage; sendMessage reads this and actionCallback, so a show must
     * come before any submit.
     */
    private ChatRecord chatRecord;
    public void showResendMessage(ChatRecord msg,ActionCallback callback)
    {

        this.actionCallback = callback;
        this.chatRecord = msg;
        try {
            if(viewStub!=null)
            {

                // A ViewStub can be inflated only once, so later calls reuse the kept view and
                // make it visible again.
                if(view!=null) {
                    viewStub.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                }else{

                    view = viewStub.inflate();
                    view.setOnClickListener(this);
                    viewStub.setVisibility(View.VISIBLE);
                    cancel = (TextView)view.findViewById(R.id.tv_cancel);
                    cancel.setOnClickListener(this);
                    submit = (TextView)view.findViewById(R.id.tv_submit);
                    submit.setOnClickListener(this);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void sendMessage(){
        chatPresenter.sendMessage(chatRecord.message, chatRecord.toqid, new HttpCallback<SendMsgBean>() {
            @Override
            public void onResponse(SendMsgBean result, String msg, int allcount) {
                // A refusal (e.g. 65532, no longer family) brings no result: the record stays, failed.
                if (result == null) {
                    onFailure(null, null);
                    return;
                }
                chatRecord.isSend = 1;
                // The stored record is removed first and then added back with isSend set and the
                // server's createTime as its send time.
                GreenDaoHelper.getIns().removeChatMessage(chatRecord);
                chatRecord.sendTime = result.createTime;
                GreenDaoHelper.getIns().addChatMessage(chatRecord);

                // true is passed here and in onFailure alike, so the flag alone does not tell the
                // caller whether the send worked.
                actionCallback.onFinish(true);
            }

            @Override
            public void onFailure(RequestFailure error, Exception e) {
                actionCallback.onFinish(true);
                Toast.makeText(viewStub.getContext(),R.string.send_chat_error,Toast.LENGTH_LONG).show();
            }
        });
    }
    public ActionCallback actionCallback;
    public void onClick(View v)
    {
        if(v!=null)
        {
            switch (v.getId())
            {
                case R.id.tv_submit:
                    // Once inflated, setting the stub's visibility is forwarded to the inflated
                    // view, so the panel hides before the request starts.
                    viewStub.setVisibility(View.GONE);
                    sendMessage();
                    break;
                case R.id.tv_cancel:
                    viewStub.setVisibility(View.GONE);
                    break;
            }

        }
    }
}
