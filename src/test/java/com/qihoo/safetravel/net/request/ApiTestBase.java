/*
 * Base for tests that talk to the app's HTTP API. Before each test it stops the previous Volley
 * queue, drops the push observers, then starts and resets the host server and takes its API
 * handler. Helpers sign in through the real login screen, link two accounts as family and load the
 * family list. All of them wait with waitFor, which keeps the main looper running so replies and
 * callbacks are delivered; Got keeps what an HttpCallback received.
 */
package com.qihoo.safetravel.net.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.android.volley.RequestQueue;
import com.qihoo.magic.account.AccountUtil;
import com.qihoo.magic.host.AccountHandler;
import com.qihoo.magic.host.ApiHandler;
import com.qihoo.magic.host.HostServer;
import com.qihoo.safetravel.greendao.Family;
import com.qihoo.safetravel.model.FamilyModel;
import com.qihoo.safetravel.net.bean.AddContactResponse;
import com.qihoo.safetravel.net.bean.AddFamilyRequest;
import com.qihoo.safetravel.net.callbacks.HttpCallback;
import com.qihoo.safetravel.presenter.UserPre;
import com.qihoo.safetravel.push.ReceiverObservable;
import com.qihoo360.accounts.ui.base.AppViewActivity;
import com.qihoo360.mobilesafe.ipcpref.Pref;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

/** App API tests against the stand-in server: sign-in through the app, and waiting for replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiTestBase {
    protected ApiHandler api;

    @Before
    public void startServer() {
        // a new process, with a new request queue: the last test's queue still holds each request
        // whose reply was on its way to the main looper when that test ended, and holds back the
        // later requests to the same address (Volley releases them once that reply is delivered)
        VolleyRequest last = ReflectionHelpers.getStaticField(VolleyRequest.class, "self");
        if (last != null) {
            // Stopping the old queue ends its dispatcher threads; with self null, VolleyRequest
            // has to build a new queue for this test.
            ReflectionHelpers.<RequestQueue>getField(last, "mQueue").stop();
            ReflectionHelpers.setStaticField(VolleyRequest.class, "self", null);
        }
        // and with no broadcast receivers yet: the push observers register with this test's app
        ReflectionHelpers.setStaticField(ReceiverObservable.class, "mInstanceObserver", null);
        HostServer.start();
        // reset follows start so each test begins from the server's initial state, whichever test
        // ran before.
        HostServer.reset();
        api = HostServer.handler("api.example");
    }

    /** Signs in with phone through the app's login (SMS code screen, then getToken); returns the qid. */
    protected String signIn(String phone) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // login starts the login activity, whose intent is then taken as the next started activity
        // of the shadow application.
        AccountUtil.login(app, AccountUtil.REQUEST_CODE_LOGIN);
        signIn(shadowOf(app).getNextStartedActivity(), phone);
        return AccountUtil.getQid();
    }

    /** Signs in with phone on the login screen that intent opens; returns the screen, finished. */
    protected AppViewActivity signIn(Intent intent, String phone) throws Exception {
        AppViewActivity screen = Robolectric.buildActivity(AppViewActivity.class, intent).setup().get();
        AccountHandler accounts = HostServer.handler("account.example");
        screen.mPhone.setText(phone);
        screen.mSendCode.performClick();
        // The code typed in is the one the account handler issued for this phone, read once it
        // exists.
        waitFor(() -> accounts.smsCode(phone) != null);
        screen.mCode.setText(accounts.smsCode(phone));
        // The previous token is kept so the wait ends only when login stores a different one;
        // re-signing in would otherwise pass at once on the old token.
        String oldToken = Pref.getString("enc_token", null);
        screen.mLogin.performClick();
        waitFor(() -> Pref.getString("enc_token", null) != null && !Pref.getString("enc_token", "").equals(oldToken));
        // A successful login finishes the screen.
        assertTrue(screen.isFinishing());
        return screen;
    }

    /** A and B signed in, B invited by A and accepted; ends signed in as A. Returns {A, B}. */
    protected String[] family(String phoneA, String phoneB) throws Exception {
        UserPre userPre = new UserPre();
        String b = signIn(phoneB);
        String a = signIn(phoneA);
        Got<AddContactResponse> invited = new Got<>();
        userPre.addFamily(phoneB, invited);
        // The invite must come back with state 1 before B accepts it.
        assertEquals(1, invited.ok().state);
        signIn(phoneB);
        Got<AddFamilyRequest> accepted = new Got<>();
        userPre.acceptFamily(a, 1, accepted);
        assertNotNull(accepted.ok());
        // Ends signed in as A so callers act as the inviter.
        signIn(phoneA);
        return new String[] {a, b};
    }

    /** The signed-in user's family from the server into the DB, as the home screen loads it. */
    @SuppressWarnings("unchecked")
    protected static List<Family> loadFamily() throws Exception {
        // A one-element array lets the anonymous listener hand its result out of the callback.
        Object[] loaded = {null};
        FamilyModel.getInstance().fetchFamilyList(new FamilyModel.Listener<List<Family>>() {
            @Override
            public void onSucceeded(int op, List<Family> list) {
                loaded[0] = list;
            }

            @Override
            public void onFailed(int op) {
            }
        }, true);
        waitFor(() -> loaded[0] != null);
        return (List<Family>) loaded[0];
    }

    protected static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 3000 rounds of idling the main looper and sleeping 10 ms, about 30 seconds plus
        // idle time, stopping as soon as done returns true.
        for (int i = 0; i < 3000 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // done is called once more so a timeout fails the test instead of returning quietly.
        assertTrue("timed out", done.call());
    }

    /** A callback that keeps what it got. */
    public static class Got<T> implements HttpCallback<T> {
        /**
         * Volatile so await's polling on the test thread sees the write made by either callback.
         */
        public volatile boolean done;
        public T bean;
        public int code;
        public RequestFailure failure;

        @Override
        public void onResponse(T response, String msg, int responseCode) {
            bean = response;
            code = responseCode;
            done = true;
        }

        @Override
        public void onFailure(RequestFailure errorType, Exception exception) {
            failure = errorType;
            // A failure also sets done, so await returns either way; ok is what turns a failure
            // into an assertion.
            done = true;
        }

        public Got<T> await() throws Exception {
            waitFor(() -> done);
            return this;
        }

        public T ok() throws Exception {
            await();
            // Success needs no failure and a response code of 0; the message names the failure
            // kind, or the code when there was no failure.
            assertTrue("failed: " + (failure == null ? "code " + code : failure.what), failure == null && code == 0);
            return bean;
        }
    }
}
