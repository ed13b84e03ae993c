/*
 * Receives callback intents from the social login SDK and passes them on. onCreate and onNewIntent
 * both fetch the "weixin" handler from AuthApi and let its API object parse the intent, which
 * calls back onReq or onResp on this activity. Type 1 events are forwarded to the handler's event
 * handler, and every callback ends by finishing the activity.
 */
package com.qihoo.magic.saferide.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.qihoo.magic.core.DockerActivity;
import com.qihoo.socialize.AuthApi;
import com.qihoo.socialize.handler.UsercenterWxHandler;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends DockerActivity implements IWXAPIEventHandler{
    private UsercenterWxHandler mWxHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dealWxHandler(getIntent());
    }

    private void dealWxHandler(Intent intent){
        // The handler is fetched again for each intent, so onReq and onResp see the one current at
        // parse time.
        mWxHandler = (UsercenterWxHandler) AuthApi.get(getApplicationContext()).getHandler("weixin");
        try{
            // Any Throwable here is swallowed, including a NullPointerException when no handler is
            // registered or it has no API object.
            mWxHandler.getWXApi().handleIntent(intent, this);
        }catch (Throwable t){

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent.
        setIntent(intent);
        dealWxHandler(intent);
    }

    @Override
    public void onResp(BaseResp booResp) {
        try{
            switch (booResp.getType()){
                // forwarded to the login handler
                case 1:{
                    if(mWxHandler!=null && mWxHandler.getWxEventHandler()!=null){
                        mWxHandler.getWxEventHandler().onResp(booResp);
                    }
                    break;
                }
                case 2:{
                    finish();
                    break;
                }
            }
        }catch (Exception e){

        }
        // Reached for every type, unknown ones and caught exceptions included, so any response
        // closes the activity.
        if(!isFinishing()){
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        try{
            switch (baseReq.getType()){
                // forwarded to the login handler
                case 1:{
                    if(mWxHandler!=null && mWxHandler.getWxEventHandler()!=null){
                        mWxHandler.getWxEventHandler().onReq(baseReq);
                    }
                    // A forwarded request finishes inside its case, and the isFinishing check
                    // below then skips the second finish.
                    finish();
                    break;
                }
                case 2:{
                    finish();
                    break;
                }
            }
        }catch (Exception e){

        }
        if(!isFinishing()){
            finish();
        }
    }

}
