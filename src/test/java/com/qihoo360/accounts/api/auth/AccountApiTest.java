/*
 * Runs the account API classes against HostServer's account handler. Each test builds a request
 * object from the app, ClientAuthKey's instance and a listener, calls it, then waits for the
 * listener. Every listener in a test comes from one Calls, which records each callback in arrival
 * order. The test reads those callbacks back as a sequence, asserting which one came and with what
 * arguments, and checks the server side through AccountHandler.signedIn.
 */
package com.qihoo360.accounts.api.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.qihoo.magic.account.AccountUtil;
import com.qihoo.magic.host.AccountHandler;
import com.qihoo.magic.host.HostServer;
import com.qihoo.safetravel.net.request.ApiTestBase;
import com.qihoo360.accounts.api.CoreConstant;
import com.qihoo360.accounts.api.auth.i.IEmailRegisterListener;
import com.qihoo360.accounts.api.auth.i.ILoginListener;
import com.qihoo360.accounts.api.auth.i.IModifyPwdListener;
import com.qihoo360.accounts.api.auth.i.IQucRpcListener;
import com.qihoo360.accounts.api.auth.i.IRegisterListener;
import com.qihoo360.accounts.api.auth.i.ISendActiveEmailListener;
import com.qihoo360.accounts.api.auth.model.UserTokenInfo;
import com.qihoo360.accounts.api.auth.p.ClientAuthKey;
import com.qihoo360.accounts.api.auth.p.model.RpcResponseInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The account API classes against the stand-in user centre: each call and its listener. */
public class AccountApiTest extends ApiTestBase {
    private Application app;
    private AccountHandler accounts;
    /**
     * One recorder for the whole test, so callbacks from different request objects land in one
     * ordered queue.
     */
    private final Calls calls = new Calls();

    @Before
    public void keys() {
        app = RuntimeEnvironment.getApplication();
        // The handler registered under the account host name, queried for sign-in state.
        accounts = HostServer.handler("account.example");
        AccountUtil.isLogin(app); // registers the app's keys, as every start does
    }

    @Test
    public void registerByEmailLogInByPasswordAndChangeIt() throws Exception {
        new EmailRegister(app, ClientAuthKey.getInstance(), calls.of(IRegisterListener.class))
                .register("ann@example.org", "secret1", null, null);
        // Token of the new account: the server must count its qid and mT as signed in.
        UserTokenInfo registered = (UserTokenInfo) calls.await("onRegSuccess")[0];
        assertTrue(accounts.signedIn(registered.qid, registered.mT));
        assertEquals("ann@example.org", registered.mUsername);

        Login login = new Login(app, ClientAuthKey.getInstance(), calls.of(ILoginListener.class));
        // A wrong password must bring onLoginError, with 1036 as its second argument.
        login.login("ann@example.org", "wrong");
        assertEquals(1036, calls.await("onLoginError")[1]);

        new ModifyPwd(app, ClientAuthKey.getInstance(), Looper.getMainLooper(), calls.of(IModifyPwdListener.class))
                .request("ann@example.org", "secret1", "secret2");
        // changed[1] is the new token; only it is signed in afterwards, and the registration token
        // no longer is.
        Object[] changed = calls.await("onModifyPwdSuccess");
        assertTrue(accounts.signedIn(registered.qid, (String) changed[1]));
        assertFalse(accounts.signedIn(registered.qid, registered.mT));

        // After the change the old password is refused and the new one logs in to the same qid.
        login.login("ann@example.org", "secret1");
        assertEquals(1036, calls.await("onLoginError")[1]);
        login.login("ann@example.org", "secret2");
        UserTokenInfo in = (UserTokenInfo) calls.await("onLoginSuccess")[0];
        assertEquals(registered.qid, in.qid);
        assertTrue(accounts.signedIn(in.qid, in.mT));
    }

    @Test
    public void anEmailWaitingForActivationIsToldSoAndGetsTheEmailAgain() throws Exception {
        new EmailRegister(app, ClientAuthKey.getInstance(), calls.of(IEmailRegisterListener.class))
                .registerNeedActiveEmail("bo@example.org", "secret1", null, null);
        // Here the first argument of onRegSuccess is the mail site link, not a token.
        assertEquals("https://mail.example.org", calls.await("onRegSuccess")[0]);

        new Login(app, ClientAuthKey.getInstance(), calls.of(ILoginListener.class)).login("bo@example.org", "secret1");
        // Logging in before activation brings onLoginNeedEmailActive with the address and the mail
        // site link.
        Object[] needActive = calls.await("onLoginNeedEmailActive");
        assertEquals("bo@example.org", needActive[0]);
        assertEquals("https://mail.example.org", needActive[1]);

        SendActiveEmail send = new SendActiveEmail(app, ClientAuthKey.getInstance(), calls.of(ISendActiveEmailListener.class));
        send.request("bo@example.org", "https://example.org/activated");
        calls.await("onSendActiveEmail");
        // The waiting address gets the email again; an address the server does not know gets 1035.
        send.request("nobody@example.org", "https://example.org/activated");
        assertEquals(1035, calls.await("onSendActiveEmailError")[1]);
    }

    @Test
    public void qucRpcCallsAMethodByNameWithTheGivenCookies() throws Exception {
        // signIn comes from ApiTestBase and returns the signed-in qid.
        String qid = signIn("13900000001");
        QucRpc rpc = new QucRpc(app, ClientAuthKey.getInstance(), calls.of(IQucRpcListener.class));
        // The Q and T cookies are the session's from AccountUtil; the response is asked for as a
        // string under "user".
        rpc.request("CommonAccount.getUserInfo", Map.of("fields", "qid,mobile"),
                Map.of("Q", AccountUtil.getQ(), "T", AccountUtil.getT()), CoreConstant.ResponseDataType.RESPONSE_STRING, "user");
        JSONObject user = new JSONObject(((RpcResponseInfo) calls.await("onRpcSuccess")[0]).getString());
        assertEquals(qid, user.getString("qid"));
        assertEquals("13900000001", user.getString("mobile"));

        // Shorter overload with made-up cookies; the server refuses with 10000 and 1042.
        rpc.request("CommonAccount.getUserInfo", null, Map.of("Q", "q0", "T", "t0"));
        Object[] refused = calls.await("onRpcError");
        assertEquals(10000, refused[0]);
        assertEquals(1042, refused[1]);
    }

    @Test
    public void offlineNothingIsSentAndTheListenerHears20100() throws Exception {
        // With no active network, the login must fail with 10001 and 20100.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        new Login(app, ClientAuthKey.getInstance(), calls.of(ILoginListener.class)).login("ann@example.org", "secret1");
        Object[] error = calls.await("onLoginError");
        assertEquals(10001, error[0]);
        assertEquals(20100, error[1]);
    }

    /** Listeners that record each call they get, in order; await takes the next one. */
    public static class Calls {
        /**
         * Each entry is a method name followed by its arguments; copy-on-write because callbacks
         * can arrive on other threads while await polls.
         */
        private final List<Object[]> mCalls = new CopyOnWriteArrayList<>();
        /**
         * Index of the next call to hand out; it only grows, so every recorded call must be
         * awaited in turn.
         */
        private int mNext;

        public <T> T of(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                // Object methods such as equals, hashCode and toString run on this Calls and are
                // not recorded.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                // A no-argument call is recorded as its name alone.
                Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                call[0] = method.getName();
                if (args != null) {
                    System.arraycopy(args, 0, call, 1, args.length);
                }
                mCalls.add(call);
                // Always returns null, so only void listener methods can be recorded.
                return null;
            }));
        }

        /** The arguments of the next call, which must be to method. */
        public Object[] await(String method) throws Exception {
            // waitFor from ApiTestBase polls until the next call has been recorded.
            waitFor(() -> mCalls.size() > mNext);
            Object[] call = mCalls.get(mNext++);
            // A call to any other method fails the test instead of being skipped.
            assertEquals(method, call[0]);
            Object[] args = new Object[call.length - 1];
            System.arraycopy(call, 1, args, 0, args.length);
            return args;
        }
    }
}
