// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk): a plain stand-in, only the members the app calls.
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/** Sign-in with WeChat: the request asks WeChat for a code, the response carries it. */
public class SendAuth {
    public static class Req extends BaseReq {
        public String scope;

        @Override
        public int getType() {
            return 1;
        }
    }

    public static class Resp extends BaseResp {
        public String code;

        @Override
        public int getType() {
            return 1;
        }
    }
}
