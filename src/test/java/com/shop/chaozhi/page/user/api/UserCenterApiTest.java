/*
 * Drives UserCenterApi's sign-in calls and checks which Status each answer's code becomes. Both
 * listeners write into the one-slot got array. answer() waits for that slot, reads it and clears
 * it, so every call needs exactly one answer() before the next call. The first test builds real
 * cases against the server the base class supplies. The second sends each request through Canned,
 * whose local HTTP server returns set bodies and statuses; Canned swaps the JVM-wide default
 * ProxySelector, so it belongs in try-with-resources.
 */
package com.shop.chaozhi.page.user.api;

import static com.shop.chaozhi.page.user.api.UserCenterApi.Status.*;
import static org.junit.Assert.assertEquals;

import com.shop.chaozhi.AppTestBase;
import com.shop.chaozhi.page.user.WeixinAgentTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The sign-in answers' codes as UserCenterApi maps them to a Status. */
public class UserCenterApiTest extends AppTestBase {
    /**
     * An array lets the lambdas below, held in final fields, store into it. null means no answer
     * has come yet.
     */
    private final UserCenterApi.Status[] got = new UserCenterApi.Status[1];
    private final UserCenterApi.DefaultListener done = status -> got[0] = status;
    private final UserCenterApi.LoginListener loggedIn = (status, info) -> got[0] = status;

    private UserCenterApi.Status answer() throws InterruptedException {
        idleUntil(() -> got[0] != null);
        UserCenterApi.Status status = got[0];
        // Clearing the slot makes the next answer() wait for the next call's status. Left set, it
        // would return the old status at once.
        got[0] = null;
        return status;
    }

    /**
     * A fixed answer to the sign-in calls, for what the stand-in can't give within a test (an
     * expired code, a phone bound 60 s before, a broken answer): a client made while it is open
     * (the app makes its clients afresh in each test) sends through it as its HTTP proxy.
     */
    public static final class Canned implements AutoCloseable {
        /**
         * Read when Canned is built, before setDefault replaces it, so close() can put back
         * whichever selector was in force.
         */
        private final ProxySelector saved = ProxySelector.getDefault();
        private final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        /**
         * Volatile because the handler reads these on the HttpServer's thread while the test
         * writes them. The empty default gives a reply with no body.
         */
        public volatile String answer = "";
        public volatile int status = 200;

        public Canned() throws IOException {
            http.createContext("/", ex -> {
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                // A length of -1 tells HttpServer that no body follows, so an empty answer is sent
                // as headers only.
                ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            http.start();
            Proxy proxy = new Proxy(Proxy.Type.HTTP, http.getAddress());
            // Every URI gets the same proxy, so any request from a client made while this selector
            // is the default reaches the local server, whatever its host.
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return List.of(proxy);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
        }

        @Override
        public void close() {
            ProxySelector.setDefault(saved);
            http.stop(0);
        }
    }

    @Test
    public void standInCodesMapToStatus() throws Exception {
        String phone = "13800041401";
        UserCenterApi.sendVrifyCode(phone, done);
        assertEquals(Success, answer());                          // 0
        // A second send to the same phone right after the first is expected to be refused as too
        // soon.
        UserCenterApi.sendVrifyCode(phone, done);
        assertEquals(SixtyCantSendAgain, answer());               // 1008
        UserCenterApi.sendVrifyCode("12345", done);
        assertEquals(Failed, answer());                           // -1, a code without a case
        // Picks a code unlike the last one sent to this phone, so the login always carries a wrong
        // code. If the last code was 0000 it sends 1111, otherwise 0000.
        UserCenterApi.loginByPhone(phone, server.lastCode(phone).equals("0000") ? "1111" : "0000", loggedIn);
        assertEquals(VerifyCodeError, answer());                  // 1004
        // The phone sign-in above failed, and this call is expected to be refused as not logged
        // in.
        UserCenterApi.updateNickName("t4", done);
        assertEquals(UserNoLogin, answer());                      // 1002

        UserCenterApi.loginByWX("t4-api-owner", loggedIn);
        answer();
        WeixinAgentTest.weChatLogin("t4-api-user");
        UserCenterApi.bindWX("t4-api-owner", loggedIn);
        assertEquals(WechatBindedByOthers, answer());             // 7000
        UserCenterApi.loginByWX("t4-api-user", loggedIn);         // the same user signs in elsewhere
        answer();
        UserCenterApi.updateNickName("t4", done);
        assertEquals(HasLoginByOthers, answer());                 // 10010
    }

    @Test
    public void cannedCodesMapToStatus() throws Exception {
        // try-with-resources restores the default ProxySelector and stops the server even when an
        // assertion fails.
        try (Canned canned = new Canned()) {
            String phone = "13800041402";
            UserCenterApi.loginByPhone(phone, "1234", loggedIn);
            assertEquals(Failed, answer());                       // "" (no answer): not JSON
            // The handler reads answer on each request, so setting it before a call changes only
            // the replies from then on.
            canned.answer = "{\"code\":1005}";
            UserCenterApi.loginByPhone(phone, "1234", loggedIn);
            assertEquals(VerifyCodeError, answer());              // 1005
            canned.answer = "{\"code\":7001}";
            UserCenterApi.bindPhone(phone, "1234", done);
            assertEquals(PhoneBindedByOthers, answer());          // 7001
            canned.answer = "{\"code\":0,\"data\":{\"uid\":\"1\",\"token\":\"t\",\"phone\":\"" + phone + "\"}}";
            UserCenterApi.loginByPhone(phone, "1234", loggedIn);
            assertEquals(Success, answer());                      // 0 without extraInfo (no WeChat)
            // The body still holds the code-0 answer, so only the 500 status can make this call
            // come back Failed.
            canned.status = 500;
            UserCenterApi.bindPhone(phone, "1234", done);
            assertEquals(Failed, answer());                       // an HTTP error still answers
        }
    }
}
