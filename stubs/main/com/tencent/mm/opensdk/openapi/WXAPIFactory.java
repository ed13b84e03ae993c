// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk): a plain stand-in, only the members the app calls.
// No WeChat app is on the device: nothing is sent, and every call answers false. A response that WeChat
// hands back to the app's wxapi.WXEntryActivity comes as the extras wx_type (1 sign-in, 2 share),
// wx_err_code and, for a sign-in, wx_code.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Log.d("WXAPI", "no WeChat: request " + req.transaction + " not sent");
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                // Only responses are read here, and onReq is never called; the real SDK also
                // passes requests that WeChat starts to onReq. A wx_type of 0 or none returns
                // false, and any other type calls onResp and returns true.
                final int type = intent.getIntExtra("wx_type", 0);
                BaseResp resp;
                if (type == 1) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra("wx_code");
                    resp = auth;
                } else if (type != 0) {
                    resp = new BaseResp() {
                        @Override
                        public int getType() {
                            return type;
                        }
                    };
                } else {
                    return false;
                }
                resp.errCode = intent.getIntExtra("wx_err_code", 0);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
