/*
 * Wraps the server calls for contacts, reminders, emergency contacts, location sharing and user
 * attributes. Each method fills a fresh parameter map, except setRemind, which takes the caller's.
 * It then passes the map, a URL, the callback and a response class to TripSafeHttpWork on the
 * VolleyRequest singleton, where parsing and callback delivery happen. The class has no fields, so
 * calls need no particular order.
 */
package com.qihoo.safetravel.presenter;

import com.qihoo.magic.DockerApplication;
import com.qihoo.magic.account.AccountUtil;
import com.qihoo.safetravel.net.AddressManager;
import com.qihoo.safetravel.net.bean.AddContactResponse;
import com.qihoo.safetravel.net.bean.AddFamilyRequest;
import com.qihoo.safetravel.net.bean.BaseRequestBean;
import com.qihoo.safetravel.net.bean.ContactLocationInfo;
import com.qihoo.safetravel.net.bean.DefaultLocationShare;
import com.qihoo.safetravel.net.bean.EmergencyListBean;
import com.qihoo.safetravel.net.bean.FamilyInfoList;
import com.qihoo.safetravel.net.bean.FriendsListBean;
import com.qihoo.safetravel.net.bean.LoginRequestInfo;
import com.qihoo.safetravel.net.bean.UpdateFamilyBean;
import com.qihoo.safetravel.net.bean.UserLoginBean;
import com.qihoo.safetravel.net.bean.UserRemindSetBean;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.net.request.TripSafeHttpWork;
import com.qihoo.safetravel.net.request.VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserPre {
    /**
     * Sends an empty map, so any identity must come from what the request layer adds around it.
     */
    public void fetchFamilyList(HttpCallback<FriendsListBean> callback) {
        Map<String, Object> param = new HashMap<>();
        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()), "https://api.example/api/2/getContactInfo", param, callback, FriendsListBean.class);
    }

    public void fetchToken(String qid,String phoneName, HttpCallback<LoginRequestInfo> callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("qid",qid);
        param.put("phone",phoneName);
        // needSec is a Boolean false, the one value VolleyRequest.post treats as "send the map
        // unencrypted". This is the only method here that sets it, and the key itself travels
        // inside the map.
        param.put("needSec",false);
        TripSafeHttpWork.doRequestInPostUnEncrypt(VolleyRequest.getInstance(DockerApplication.getAppContext()), "https://api.example/api/2/getToken", param, callback, LoginRequestInfo.class);
    }


    public void fetchFamilyInfo(HttpCallback<FamilyInfoList> callback) {
        // Sends an empty map, like fetchFamilyList.
        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()), "https://api.example/api/2/getCards", new HashMap<String, Object>(), callback, FamilyInfoList.class);
    }

    public void addFamily(String userName, HttpCallback<AddContactResponse> callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("phone",userName);
        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()), "https://api.example/api/2/addContact", param, callback, AddContactResponse.class);
    }

    public void acceptFamily(String qid,int isContinue,HttpCallback<AddFamilyRequest> callback) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("destqid", qid);
        // String concatenation turns the int into its decimal text, so 1 becomes "1".
        param.put("stat", isContinue + "");
        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()), "https://api.example/api/2/accept", param, callback, AddFamilyRequest.class);
    }
    public void delFamily(String qid,HttpCallback<UpdateFamilyBean> callback) {

        Map<String, Object> param = new HashMap<>();
        param.put("qid",qid);
        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()), "https://api.example/api/2/deleteContact", param, callback, UpdateFamilyBean.class);
    }

    public void updateFamilyNickName(String qid,String nickName, HttpCallback<UpdateFamilyBean> callback) {
        Map<String, Object> param = new HashMap<>();
        param.put("qid",qid);
        param.put("remark", nickName);

        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()), "https://api.example/api/2/updateRemark", param, callback, UpdateFamilyBean.class);
    }
    /**
     * Sends the caller's map itself, so the caller chooses every field.
     */
    public void setRemind(HashMap<String, Object> param, HttpCallback<UserRemindSetBean> callback) {

        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()), "https://api.example/api/2/setRemind",param, callback, UserRemindSetBean.class);
    }
    public void getRemind(String type, HttpCallback<UserRemindSetBean> callback) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("type", type);
        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()), "https://api.example/api/2/getRemind",param, callback, UserRemindSetBean.class);
    }

    public void getContactLocById(String qid, HttpCallback<ContactLocationInfo> callback) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("qid", qid);
        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()), AddressManager.getContactLoc,param, callback, ContactLocationInfo.class);
    }

    public void getEmergencyContact(HttpCallback<EmergencyListBean> callback) {
        HashMap<String, Object> param = new HashMap<>();
        // The qid is read from AccountUtil on each call, not cached.
        param.put("qid", AccountUtil.getQid());
        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()), "https://api.example/api/2/getEmergencyContact",param, callback, EmergencyListBean.class);
    }

    public void setEmergencyContact(String phone, boolean isInclude, HttpCallback<BaseRequestBean> callback) {
        HashMap<String, Object> param = new HashMap<>();
        ArrayList<String> list = new ArrayList<>();
        list.add(phone);
        // The phone goes inside a one-element list, so Gson serializes it as a JSON array rather
        // than a string.
        param.put("phone", list);
        if(isInclude) {
            param.put("type", "2");
        } else {
            param.put("type", "1");
        }
        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()), "https://api.example/api/2/setEmergencyContact",param, callback, BaseRequestBean.class);
    }

    public void setLocationShare(boolean allowed, HttpCallback<Object> callback) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("stat", allowed ? "1" : "0");
        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()), "https://api.example/api/2/setDefaultShare",param, callback, Object.class);
    }

    public void getLocationShare(HttpCallback<DefaultLocationShare> callback) {
        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()), "https://api.example/api/2/getDefaultShare",new HashMap<String, Object>(), callback, DefaultLocationShare.class);
    }

    public void updateUserAttr(String nickName, String avatar, HttpCallback<UserLoginBean> callback) {
        // With both arguments null, the method returns without sending a request or calling the
        // callback, so callers must not wait for a reply.
        if(nickName == null && avatar == null) {
            return;
        }

        Map<String, Object> attrs = new HashMap<>();
        if(nickName != null) {
            attrs.put("nick", nickName);
        } else {
            // A null nick is sent as an empty string, so the key is always present.
            attrs.put("nick", "");
        }

        Map<String, String> header = new HashMap<>();
        // The avatar travels in the header argument. If that reaches VolleyRequest.post, it is
        // merged into the outer form fields next to "data", so it stays outside any encryption.
        if(avatar != null) {
            header.put("avatar", avatar);
        } else {
            header.put("avatar", "");
        }

        TripSafeHttpWork.doRequestInPost(VolleyRequest.getInstance(DockerApplication.getAppContext()), "https://api.example/api/2/updateAttr",attrs, callback, UserLoginBean.class,header);
    }
}
