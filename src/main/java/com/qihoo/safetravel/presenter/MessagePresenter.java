/*
 * Requests message data for a user by posting uid, token and message ID through TripSafeHttpWork
 * on the shared VolleyRequest. The reply is parsed as UserInfoBean for the callback.
 */
package com.qihoo.safetravel.presenter;

import com.qihoo.magic.DockerApplication;
import com.qihoo.safetravel.net.bean.UserInfoBean;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.TripSafeHttpWork;
import com.qihoo.safetravel.net.request.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

public class MessagePresenter {
    public void getLatestMessage(String uid, String expriedToken, String msgID, HttpCallback<UserInfoBean> callback) {
        Map<String, Object> param = new HashMap<>();

        // Arguments are stored as given, so a null argument becomes a null entry.
        param.put("uid", uid);
        param.put("expriedToken", expriedToken);
        param.put("messageId", msgID);
        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()), "https://api.example/api/2/getContactInfo", param, callback, UserInfoBean.class);
    }
}
