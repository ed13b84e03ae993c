/*
 * Sends a chat message to one contact. It builds a parameter map and posts it through
 * TripSafeHttpWork on the shared VolleyRequest, and the reply reaches the callback as SendMsgBean.
 */
package com.qihoo.safetravel.presenter;

import com.qihoo.magic.DockerApplication;
import com.qihoo.safetravel.net.bean.SendMsgBean;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.TripSafeHttpWork;
import com.qihoo.safetravel.net.request.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

public class ChatPresenter {
    public void sendMessage(String msg, String qid, HttpCallback<SendMsgBean> callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("message", msg);
        param.put("toqid",qid);
        // Every fixed value is a string, including the empty group ID.
        param.put("isgroup", "0");
        param.put("groupid", "");
        param.put("type", "1");
        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()), "https://api.example/api/2/postMessage", param, callback, SendMsgBean.class);
    }
}
