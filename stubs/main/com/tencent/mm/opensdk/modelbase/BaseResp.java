// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk): a plain stand-in, only the members the app calls.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;

    public abstract int getType();
}
