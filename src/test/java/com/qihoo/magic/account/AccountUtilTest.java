/*
 * Drives the account sign-in screens end to end: AccountUtil starts a login or bind screen for
 * result from a blank home activity, the test types a phone number and the SMS code that the
 * account host's handler recorded, and waits for the screen to finish. After each flow it checks
 * the result code the screen set, the Q/T pair the server now accepts, and the profile and tokens
 * copied into Pref. Every test starts signed out, and AccountUtil.reset() is called again before
 * reads so the values come back from storage rather than from memory.
 */
package com.qihoo.magic.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.magic.host.AccountHandler;
import com.qihoo.magic.host.ApiHandler;
import com.qihoo.magic.host.HostServer;
import com.qihoo.magic.saferide.wxapi.WXEntryActivity;
import com.qihoo.safetravel.net.request.ApiTestBase;
import com.qihoo360.accounts.ui.base.AppViewActivity;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Sign-in and sign-out through AccountUtil, the stand-in login screen and the stand-in servers. */
public class AccountUtilTest extends ApiTestBase {
    private Application app;
    private AccountHandler accounts;
    private Activity home;

    @Before
    public void signedOut() {
        app = RuntimeEnvironment.getApplication();
        // The account host's handler keeps the SMS codes it has sent and the Q/T pairs it accepts,
        // so the test can read a code back and confirm a sign-in on the server side.
        accounts = HostServer.handler("account.example");
        // Drops any account an earlier test left in memory, so each test starts signed out.
        AccountUtil.reset();
        home = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The screen that home started for result, checked to be under requestCode. */
    private AppViewActivity started(int requestCode) {
        // Takes the next intent that home started for result; checking its request code ties the
        // screen to the call that opened it, and building the screen from that same intent gives
        // it the same extras.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(AppViewActivity.class, started.intent).setup().get();
    }

    private void sendCode(AppViewActivity screen, String phone) throws Exception {
        screen.mPhone.setText(phone);
        screen.mSendCode.performClick();
        // Sending is asynchronous, so this polls until the server has recorded a code for this
        // phone.
        waitFor(() -> accounts.smsCode(phone) != null);
    }

    /** Enters phone and the code the user centre sent it, and waits for the screen to close. */
    private void enterCode(AppViewActivity screen, String phone) throws Exception {
        sendCode(screen, phone);
        // The real code is read back from the handler, so the test never needs to know how codes
        // are made.
        screen.mCode.setText(accounts.smsCode(phone));
        screen.mLogin.performClick();
        // The screen finishing is the only sign that the sign-in round trip is over.
        waitFor(screen::isFinishing);
    }

    @Test
    public void logInBySmsCodeSavesTheAccountAndTheToken() throws Exception {
        AccountUtil.login(home, AccountUtil.REQUEST_CODE_LOGIN);
        AppViewActivity screen = started(AccountUtil.REQUEST_CODE_LOGIN);
        enterCode(screen, "13900000001");

        assertEquals(MainAccountListener.RESULT_LOGIN_SUCCESS, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(AccountUtil.EXTRA_LOGIN, false));
        AccountUtil.reset(); // read back from storage
        String qid = AccountUtil.getQid();
        // The stored Q and T must be the pair the server currently accepts for this qid.
        assertTrue(accounts.signedIn(qid, AccountUtil.getT()));
        // The server's record for the qid supplies the tokens and profile that should now be in
        // Pref.
        ApiHandler.User user = api.user(qid);
        assertEquals(user.encToken, Pref.getString("enc_token", null));
        assertEquals(user.ryToken, Pref.getString("ry_tk", null));
        assertEquals("13900000001", Pref.getString("phone_number", null));
        assertEquals(user.avatar, Pref.getString("user_icon", null));
        assertEquals(user.nick, Pref.getString("user_nick", null));
    }

    @Test
    public void aWrongCodeShowsTheErrorAndSavesNothing() throws Exception {
        AccountUtil.login(home, AccountUtil.REQUEST_CODE_LOGIN);
        AppViewActivity screen = started(AccountUtil.REQUEST_CODE_LOGIN);
        sendCode(screen, "13900000001");
        screen.mCode.setText("000000");
        screen.mLogin.performClick();
        // A wrong code leaves the screen open, so the test waits for the status text the screen
        // shows for it instead of waiting for the screen to finish.
        waitFor(() -> "验证码错误".contentEquals(screen.mStatus.getText()));

        assertFalse(screen.isFinishing());
        assertFalse(AccountUtil.isLogin(app));
        assertNull(Pref.getString("enc_token", null));
    }

    /** WeChat hands its answer to WXEntryActivity; the account has no mobile, binds one (109) and signs in. */
    @Test
    public void aWeChatAccountWithNoMobileBindsOneThenSignsIn() throws Exception {
        AccountUtil.login(home, AccountUtil.REQUEST_CODE_LOGIN);
        AppViewActivity screen = started(AccountUtil.REQUEST_CODE_LOGIN);
        // Starts the WeChat path; the answer is then delivered the way WeChat would, by launching
        // WXEntryActivity with a type and a code.
        screen.mWeixin.performClick();
        Intent fromWeChat = new Intent(app, WXEntryActivity.class).putExtra("wx_type", 1).putExtra("wx_code", "wx-user-7");
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get();
        // The entry activity only hands the answer on and closes straight away.
        assertTrue(entry.isFinishing());
        waitFor(screen::isFinishing);
        assertEquals(MainAccountListener.RESULT_NOBIND_MOBILE, shadowOf(screen).getResultCode());
        String qid = AccountUtil.getQid();
        // The account is signed in but has no secure mobile, and no enc_token has been saved yet.
        assertTrue(TextUtils.isEmpty(AccountUtil.getAccount(app).getSecMobile()));
        assertNull(Pref.getString("enc_token", null));

        // the home screen's answer to RESULT_NOBIND_MOBILE
        AccountUtil.accountBindMobile(home, AccountUtil.REQUEST_CODE_BINDMOBILE);
        AppViewActivity bind = started(AccountUtil.REQUEST_CODE_BINDMOBILE);
        // Binding uses the same phone and code steps as signing in, on the bind screen.
        enterCode(bind, "13900000005");

        assertEquals(MainAccountListener.RESULT_LOGIN_SUCCESS, shadowOf(bind).getResultCode());
        // Binding a mobile keeps the same qid rather than creating a new account.
        assertEquals(qid, AccountUtil.getQid());
        assertEquals("13900000005", AccountUtil.getSecMobile());
        assertEquals(api.user(qid).encToken, Pref.getString("enc_token", null));
        assertEquals("13900000005", Pref.getString("phone_number", null));
    }

    @Test
    public void logOutClearsTheAccountAndProfileDeletesTheIconAndTellsTheApp() throws Exception {
        signIn("13900000001");
        File icon = new File(app.getFilesDir(), "icon.png");
        // An empty file is enough, since only its existence is checked after logout.
        new FileOutputStream(icon).close();
        Pref.setString("user_local_icon", icon.getPath());

        AccountUtil.logout(home);

        assertFalse(icon.exists());
        AccountUtil.reset();
        assertFalse(AccountUtil.isLogin(app));
        for (String key : new String[] {"enc_token", "phone_number", "user_icon", "user_nick", "user_local_icon"}) {
            assertNull(key, Pref.getString(key, null));
        }
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Checks only the latest broadcast, because signing in may have sent others before it.
        assertEquals(AccountUtil.LOGIN_OUT_ACTION, broadcasts.get(broadcasts.size() - 1).getAction());
    }
}
