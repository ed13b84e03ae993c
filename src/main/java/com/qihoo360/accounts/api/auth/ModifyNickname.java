/*
 * Changes a signed-in user's nickname through "UserIntf.modifyNickName", authenticating with the
 * qid and server token passed to request, which are sent as a cookie. Connectivity and an empty
 * nickname are checked first and reported directly through IRequestListener. Otherwise the request
 * is posted asynchronously, and the reply or exception becomes onRequestSuccess or onRequestError.
 */
package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.accounts.api.auth.i.IRequestListener;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.UserCenterRpc;
import com.qihoo360.accounts.api.auth.p.model.GeneralInfo;
import com.qihoo360.accounts.api.http.HttpRequestException;
import com.qihoo360.accounts.api.http.p.AsyncStringPostRequestWrapper;
import com.qihoo360.accounts.api.util.NetCheckUtil;

/**
 * 重设昵称接口
 *
 */
public class ModifyNickname {

    private static final String TAG = "ACCOUNT.ModifyNickname";

    private final IRequestListener mListener;
    private final Context mContext;
    private final ClientAuthKey mAuthKey;
    
    public ModifyNickname(Context context, ClientAuthKey authKey, IRequestListener listener) {
        mContext = context;
        mAuthKey = authKey;
        
        mListener = listener;
    }
    
    /**
     * 
     * @param qid 用户qid
     * @param serverToken 用户authtoken
     * @param nickName 用户昵称
     */
    public final void request(String qid, String serverToken, String nickName){

        // A null nickname throws here. A nickname made only of whitespace trims to empty and is
        // rejected below.
        String nickname = nickName.trim();
        if(!NetCheckUtil.isNetworkAvailable(mContext)){
            mListener.onRequestError(10001, 20100, "网络异常，连接服务器时出错");
         }else  if (TextUtils.isEmpty(nickname)) {
            mListener.onRequestError(10002, 20015, null);
        } else {
            final UserCenterRpc rpc = new UserCenterRpc(mContext, mAuthKey, "UserIntf.modifyNickName");
            rpc.params("nickname", nickname).cookie(qid, serverToken);

            final AsyncStringPostRequestWrapper requestAgent = new AsyncStringPostRequestWrapper(mContext,
                    rpc) {

                @Override
                protected void dataArrival(final String data) {

                    final GeneralInfo errInfo = new GeneralInfo();
                    // A reply that does not parse and a nonzero errno share this branch. An empty
                    // message is passed as null, whereas the registration code passes an empty
                    // string.
                    if (!errInfo.from(data) || errInfo.errno != 0) {
                        // 请求失败
                        final String errmsg = (!TextUtils.isEmpty(errInfo.errmsg)) ? errInfo.errmsg : null;
                        mListener.onRequestError(10000, errInfo.errno, errmsg);
                    } else {
                        mListener.onRequestSuccess();
                    }

                }

                @Override
                public void exceptionCaught(final Exception e) {
                    // Transport failures report 20107 unless the exception is an
                    // HttpRequestException carrying its own code.
                    int errorcode = 20107; // 默认错误码
                    if (e instanceof HttpRequestException) {
                        errorcode = ((HttpRequestException) e).getErrorCode();
                    }
                    mListener.onRequestError(10001, errorcode, e.getMessage());
                }
            };
            requestAgent.execute(); // 发送请求
        }
    }




}
