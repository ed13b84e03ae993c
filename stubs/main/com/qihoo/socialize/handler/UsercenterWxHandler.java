package com.qihoo.socialize.handler;

import android.content.Context;

import com.qihoo360.accounts.api.auth.i.ILoginListener;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.UserCenterRpc;
import com.qihoo360.accounts.api.auth.p.model.UserJsonInfo;
import com.qihoo360.accounts.api.http.p.AsyncStringPostRequestWrapper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Stand-in of the sign-in SDK's WeChat sign-in (outside code): {@link #login} asks WeChat for a
 * code; the answer that WeChat hands to the app's wxapi.WXEntryActivity goes to
 * {@link #getWxEventHandler()}, which signs in at the user centre with the code
 * (UserIntf.oauthLogin) and hands the account, or the error, to the login's listener.
 */
public class UsercenterWxHandler {
    private static final String APP_ID = "YOUR_WX_APP_ID";

    private final Context mContext;
    private final IWXAPI mWXApi;
    private IWXAPIEventHandler mEventHandler;

    public UsercenterWxHandler(Context context) {
        mContext = context;
        mWXApi = WXAPIFactory.createWXAPI(context, APP_ID, false);
    }

    public IWXAPI getWXApi() {
        return mWXApi;
    }

    /** The handler of the sign-in under way; null when none is. */
    public IWXAPIEventHandler getWxEventHandler() {
        return mEventHandler;
    }

    public void login(final ILoginListener listener) {
        mEventHandler = new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq req) {
            }

            @Override
            public void onResp(BaseResp resp) {
                mEventHandler = null;
                if (resp.errCode != 0 || !(resp instanceof SendAuth.Resp)) {
                    listener.onLoginError(10002, resp.errCode, "微信授权失败", null);
                    return;
                }
                UserCenterRpc rpc = new UserCenterRpc(mContext, ClientAuthKey.getInstance(), "UserIntf.oauthLogin")
                        .params("platform", "weixin").params("code", ((SendAuth.Resp) resp).code)
                        .params("fields", "qid,username,nickname,loginemail,head_pic,mobile");
                new AsyncStringPostRequestWrapper(mContext, rpc) {
                    @Override
                    protected void dataArrival(String data) {
                        UserJsonInfo info = new UserJsonInfo();
                        if (info.from(data) && info.errno == 0 && info.updateUserCookie(getCookie())) {
                            listener.onLoginSuccess(info.toUserTokenInfo(null));
                        } else {
                            listener.onLoginError(10000, info.errno, info.errmsg, info.errDetail);
                        }
                    }

                    @Override
                    public void exceptionCaught(Exception e) {
                        listener.onLoginError(10001, 20107, e.getMessage(), null);
                    }
                }.execute();
            }
        };
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        mWXApi.sendReq(req);
    }
}
