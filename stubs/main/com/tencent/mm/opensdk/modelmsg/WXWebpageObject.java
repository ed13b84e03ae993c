// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk): a plain stand-in, only the members the app calls.
package com.tencent.mm.opensdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
