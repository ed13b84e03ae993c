/*
 * Uploads a new avatar image for a signed-in user through "UserIntf.modifyUserHeadShot". request
 * checks every argument for null and then checks connectivity, reporting either failure directly.
 * Otherwise it sends the given DataInputStream under fileName through an
 * AsyncUploadFileRequestWrapper, with qid and token sent as cookies. The reply is parsed by an
 * RpcResponseInfo that reads the "head_shot" value as a string and keeps the response cookies.
 * Success therefore delivers that value together with the "Q" and "T" cookie values.
 */
package com.qihoo360.accounts.api.auth;

import android.content.Context;

import com.qihoo360.accounts.api.CoreConstant;
import com.qihoo360.accounts.api.auth.i.IUploadHeadShotListener;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.UserCenterRpc;
import com.qihoo360.accounts.api.auth.p.model.RpcResponseInfo;
import com.qihoo360.accounts.api.http.HttpRequestException;
import com.qihoo360.accounts.api.http.p.AsyncUploadFileRequestWrapper;
import com.qihoo360.accounts.api.util.NetCheckUtil;

import java.io.DataInputStream;

/**
 * 上传用户头像接口
 * 
 */
public class ModifyUserHeadShot {

    private static final String TAG = "ACCOUNT.UploadHeadSheat";

    /**
     * The key in the reply under which RpcResponseInfo looks for the uploaded result.
     */
    private final String RET_DATA_TYPE = "head_shot";

    private final IUploadHeadShotListener mListener;

    private final Context mContext;

    private final ClientAuthKey mAuthKey;

    public ModifyUserHeadShot(final Context context, final ClientAuthKey authKey, IUploadHeadShotListener listener) {
        mContext = context;
        mAuthKey = authKey;

        mListener = listener;
    }

    public final void request(final String qid, final String serverToken, final String headParam, final DataInputStream is, final String fileName) {
        // Only null is rejected, so empty strings pass. The arguments are checked before the
        // network, so a bad call fails with 20015 even when offline.
        if (qid == null || serverToken == null || headParam == null || is == null || fileName == null) {
            mListener.onUploadError(10002, 20015,
                    "无效的参数");
            return;
        }

        if (!NetCheckUtil.isNetworkAvailable(mContext)) {
            mListener.onUploadError(10001, 20100, "网络异常，连接服务器时出错");
            return;
        }

        final UserCenterRpc rpc = new UserCenterRpc(mContext, mAuthKey, "UserIntf.modifyUserHeadShot");
        rpc.cookie(qid, serverToken).params("head_type", headParam);

        final AsyncUploadFileRequestWrapper requestAgent = new AsyncUploadFileRequestWrapper(mContext,
                is, fileName, rpc) {

            @Override
            protected void dataArrival(final String data) {

                final RpcResponseInfo errInfo = new RpcResponseInfo(CoreConstant.ResponseDataType.RESPONSE_STRING);
                errInfo.setReponseInfoKeyName(RET_DATA_TYPE);
                // The cookies are attached before parsing so that getCookies below returns this
                // response's cookies.
                errInfo.setCookies(getCookie());

                if (!errInfo.from(data) || errInfo.errno != 0) {
                    // 请求失败
                    mListener.onUploadError(10000, errInfo.errno, errInfo.errmsg);
                } else {
                    // The success callback receives the parsed head_shot string and the "Q" and
                    // "T" values from the response cookies.
                    mListener.onUploadSuccess(errInfo.getString(), (String) errInfo.getCookies()
                            .get("Q"), (String) errInfo.getCookies().get(
                            "T"));
                }

            }

            @Override
            public void exceptionCaught(final Exception e) {
                // Transport failures report 20107 unless the exception is an HttpRequestException
                // carrying its own code.
                int errorcode = 20107; // 默认错误码
                if (e instanceof HttpRequestException) {
                    errorcode = ((HttpRequestException) e).getErrorCode();
                }
                mListener.onUploadError(10001, errorcode, e.getMessage());
            }
        };
        requestAgent.execute(); // 发送请求

    }

}
