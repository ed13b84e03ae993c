/*
 * Checks that RefeshUserUtil.refresh() copies the server's current profile into local storage, and
 * that it signs the user out when the stored Q/T pair is no longer valid. Each test first signs
 * in, then changes the server's state directly through the account API classes, and a shared Calls
 * recorder waits for each API callback. Because refresh is asynchronous, the tests poll the
 * visible account state before they assert on it.
 */
package com.qihoo.magic.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.qihoo.magic.host.AccountHandler;
import com.qihoo.magic.host.HostServer;
import com.qihoo.safetravel.net.request.ApiTestBase;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.api.auth.Login;
import com.qihoo360.accounts.api.auth.ModifyNickname;
import com.qihoo360.accounts.api.auth.ModifyUserHeadShot;
import com.qihoo360.accounts.api.auth.SendSmsCode;
import com.qihoo360.accounts.api.auth.AccountApiTest.Calls;
import com.qihoo360.accounts.api.auth.i.ILoginListener;
import com.qihoo360.accounts.api.auth.i.IRequestListener;
import com.qihoo360.accounts.api.auth.i.ISendSmsCodeListener;
import com.qihoo360.accounts.api.auth.i.IUploadHeadShotListener;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/** RefeshUserUtil against the stand-in user centre. */
public class RefeshUserUtilTest extends ApiTestBase {
    private Application app;
    /**
     * Records every callback of the listeners made by of(type); await(name) blocks until that
     * callback has arrived and returns its arguments.
     */
    private final Calls calls = new Calls();

    @Before
    public void signedOut() {
        app = RuntimeEnvironment.getApplication();
        AccountUtil.reset();
    }

    @Test
    public void refreshStoresTheProfileChangedOnTheUserCentre() throws Exception {
        String qid = signIn("13900000001");
        // Changes the nickname on the server behind the app's back, so the stored profile is out
        // of date until the refresh.
        new ModifyNickname(app, ClientAuthKey.getInstance(), calls.of(IRequestListener.class))
                .request(qid, AccountUtil.getT(), "Ann");
        calls.await("onRequestSuccess");
        // The bytes only need to come back unchanged from the download, so any content works here.
        byte[] image = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        new ModifyUserHeadShot(app, ClientAuthKey.getInstance(), calls.of(IUploadHeadShotListener.class))
                .request(qid, AccountUtil.getT(), "s", new DataInputStream(new ByteArrayInputStream(image)), "head.jpg");
        // The first argument of onUploadSuccess is the URL of the new avatar, which the refresh
        // should later store.
        String url = (String) calls.await("onUploadSuccess")[0];
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(Arrays.toString(image), Arrays.toString(in.readAllBytes()));
        }

        new RefeshUserUtil(app).refresh();
        // Refresh runs in the background, so this polls until the new nickname shows up.
        waitFor(() -> "Ann".equals(AccountUtil.getAccount(app).getNickName()));
        AccountUtil.reset(); // read back from storage
        QihooAccount account = AccountUtil.getAccount(app);
        assertEquals("Ann", account.getNickName());
        assertEquals(url, account.getAvatorUrl());
        // The refresh leaves the secure mobile as it was at sign-in.
        assertEquals("13900000001", account.getSecMobile());
    }

    @Test
    public void anInvalidQTSignsTheUserOut() throws Exception {
        signIn("13900000001");
        // the same phone signs in on another device: the stored Q/T are no longer valid (errno 1042)
        new SendSmsCode.Builder(app).listener(calls.of(ISendSmsCodeListener.class)).build().send("13900000001");
        calls.await("onSmsCodeSuccess");
        AccountHandler accounts = HostServer.handler("account.example");
        // This second login for the same phone makes the server stop accepting the Q/T pair the
        // app stored earlier.
        new Login(app, ClientAuthKey.getInstance(), calls.of(ILoginListener.class))
                .loginBySmsCode("13900000001", accounts.smsCode("13900000001"));
        calls.await("onLoginSuccess");

        new RefeshUserUtil(app).refresh();
        // Signing out also happens asynchronously, so this waits until the qid is cleared.
        waitFor(() -> AccountUtil.getQid() == null);
        assertFalse(AccountUtil.isLogin(app));
        // one expiry, one sign-out: the home screen opens a login screen for each login_out
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Counts only login_out broadcasts; exactly one must be sent for the single expiry.
        assertEquals(1, broadcasts.stream().filter(i -> AccountUtil.LOGIN_OUT_ACTION.equals(i.getAction())).count());
    }
}
