/*
 * Checks which callback a request's outcome reaches. An error code from the server comes back
 * inside the response bean and leaves no failure set. A refused connection ends as a NETWORK
 * failure, and so does a connection that is accepted but never answered. Both tests sign in
 * through ApiTestBase first. The second test stops HostServer and restarts it in a finally block,
 * so later tests find it running.
 */
package com.qihoo.safetravel.net.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.qihoo.magic.host.HostServer;
import com.qihoo.safetravel.net.bean.AddContactResponse;
import com.qihoo.safetravel.net.bean.FamilyInfoList;
import com.qihoo.safetravel.presenter.UserPre;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TripSafeHttpWorkTest extends ApiTestBase {
    private final UserPre userPre = new UserPre();

    @Test
    public void errorCodeReachesOnResponse() throws Exception {
        signIn("13900000001");
        Got<AddContactResponse> self = new Got<>();
        // Adding the signed-in user's own number is answered through the bean.
        userPre.addFamily("13900000001", self);
        // The bean carries code 3, and failure stays null.
        assertEquals(3, self.await().code);
        assertNull(self.failure);
    }

    @Test
    public void unreachableOrSilentServerGivesOnFailure() throws Exception {
        signIn("13900000001");
        // With HostServer stopped, nothing listens, so the first request is refused outright.
        HostServer.stop();
        try {
            Got<FamilyInfoList> refused = new Got<>();
            userPre.fetchFamilyInfo(refused);
            assertEquals(RequestFailure.NETWORK, refused.await().failure.what);

            // a server that takes the connection and never answers: one timeout, no endless retry
            InetAddress addr = InetAddress.getByName(System.getProperty("magic.host.addr", "127.0.0.2"));
            // Binding port 443 on that address lets this socket take the next request's connection
            // in place of the stopped server.
            try (ServerSocket silent = new ServerSocket()) {
                silent.bind(new InetSocketAddress(addr, 443));
                Thread taker = new Thread(() -> {
                    try (Socket s = silent.accept()) {
                        // The socket is held open without a byte written, so the client can end
                        // only by giving up on its own.
                        Thread.sleep(20000);
                    } catch (Exception ignored) {
                    }
                });
                // Daemon, so the sleeping thread cannot keep the test JVM alive once the test
                // returns.
                taker.setDaemon(true);
                taker.start();
                Got<FamilyInfoList> silentReply = new Got<>();
                userPre.fetchFamilyInfo(silentReply);
                assertEquals(RequestFailure.NETWORK, silentReply.await().failure.what);
            }
        } finally {
            // Restarted even when an assertion fails, because the other tests need the server up.
            HostServer.start();
        }
    }
}
