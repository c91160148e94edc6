package com.talvatix.mnewsapp.push;

import android.app.Application;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talvatix.mnewsapp.utils.MNSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.Callable;

import backend.NewsBackend;
import host.AndroidHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private NewsBackend mBackend;
    private Application mApp;
    private MNSettings mSettings;

    @Before
    public void setUp() throws Exception {
        // Started before startApp so its proxy selector is already the default when app code
        // connects; tearDown's stop restores the earlier selector.
        mBackend = NewsBackend.start();
        AndroidHost.startApp();
        mApp = RuntimeEnvironment.getApplication();
        mSettings = new MNSettings(mApp);
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /** The id is stored once the post has ended. */
    private void waitForRegistration(final String regId) throws Exception {
        assertTrue(AndroidHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The "" default means an absent key matches only an empty id.
                return regId.equals(PreferenceManager.getDefaultSharedPreferences(mApp)
                        .getString("registration_id", ""));
            }
        }));
    }

    @Test
    public void gcmRegistrationPostsTheIdAndStoresTheUserId() throws Exception {
        // Fetched first so the test knows which id registerInBackground must end up storing.
        String regId = GoogleCloudMessaging.getInstance(mApp).register("812525758546");
        new GCMUtilities(mApp).registerInBackground(null);
        waitForRegistration(regId);
        // The backend assigns 1001, its first counter value, when the posted userId is missing,
        // empty or "0".
        assertEquals("1001", mSettings.getUserId());
    }

    @Test
    public void oldUserIdIsTakenOverForTheTwoNamedSenderIdsOnly() throws Exception {
        // commit writes synchronously, so the registrations below already see the old key.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("com.bdn.settings.userid", "777").commit();
        for (String sender : new String[]{"220378200429", "812525758546", "1"}) {
            // Resetting to "0" each round keeps one round's stored id from deciding the next
            // round's check.
            mSettings.setUserId("0");
            MNFirebaseUtilities utilities = new MNFirebaseUtilities(mApp);
            utilities.SENDER_ID = sender;
            utilities.registerInBackground("token-" + sender);
            waitForRegistration("token-" + sender);
            // Expects "777" for the first two senders and any other id for "1"; the sender doubles
            // as the failure message.
            assertEquals(sender, !sender.equals("1"), mSettings.getUserId().equals("777"));
        }
    }

    @Test
    public void postReadsTheUserIdOfADevLineAndFailsOnAnErrorStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "Welcome\nDEV:phone-42\n".getBytes("UTF-8");
                // Every path but /fail gets 200 with the same body, so the two posts differ only
                // in status.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        HashMap<String, String> none = new HashMap<String, String>();
        try {
            MNFirebaseUtilities.post(mApp, url + "/dev", none);
            // The body's "DEV:phone-42" line is expected to yield "42".
            assertEquals("42", mSettings.getUserId());
            mSettings.setUserId("0");
            MNFirebaseUtilities.post(mApp, url + "/fail", none);
            // Reached only if the 500 post returns normally; its AssertionError is no IOException,
            // so the catch does not swallow it.
            fail("status 500");
        } catch (IOException expected) {
            // The failing post must leave the reset "0" untouched.
            assertEquals("0", mSettings.getUserId());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void postsOfBothKindsStoreTheUserIdOfAStatus200WhateverItsReasonPhrase() throws Exception {
        final ServerSocket server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            @Override
            public void run() {
                try {
                    // One response per connection, in order: i 0 and 2 get a bare "200" status
                    // line, i 1 and 3 get "200 Fine", so each post helper sees both forms.
                    for (String status : new String[]{"200", "200 Fine", "200", "200 Fine"}) {
                        Socket s = server.accept();
                        BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        while (!request.readLine().isEmpty()) {
                            // the request head is skipped; the post has no body
                        }
                        // Content-Length 15 is the 13 characters of REGOK:USER-55 plus CRLF;
                        // Connection: close makes each post open a new socket for the next accept.
                        s.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Length: 15\r\n"
                                + "Connection: close\r\n\r\nREGOK:USER-55\r\n").getBytes("UTF-8"));
                        s.close();
                    }
                } catch (IOException closed) {
                }
            }
        }.start();
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/";
        try {
            for (int i = 0; i < 4; i++) {
                mSettings.setUserId("0");
                if (i < 2) GCMUtilities.post(mApp, url, new HashMap<String, String>());
                else MNFirebaseUtilities.post(mApp, url, new HashMap<String, String>());
                // Each helper must parse USER-55 from the REGOK line whatever the reason phrase.
                assertEquals("post " + i, "55", mSettings.getUserId());
            }
        } finally {
            // Closing the socket makes a pending accept throw, which ends the thread through its
            // empty catch.
            server.close();
        }
    }
}
