/*
 * Starts a JDK HttpServer on a free loopback port that answers every path with 200 and the body
 * "hello", then drives the Callback, OkCallback and RequestUtil entry points as instrumented code
 * would. Results are checked through the log lines CallbackCore and ActivityLcCallbacks write,
 * read back with Robolectric's ShadowLog.
 */
package com.dynatrace.android.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Calls Callback as instrumented code does, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CallbackTest {

    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so /conn, /apache, /okhttp and the others all get
        // the same reply.
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            // A positive length sends a Content-Length of 5, which gives the Apache response a
            // declared body length to count.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void initAgent() {
        // The same call the agent's Application.onCreate makes, repeated before each test.
        Callback.onCreate((Application) RuntimeEnvironment.getApplication());
    }

    /** The log lines of the ended web requests and user actions that name the given text. */
    private static List<String> reported(String prefix, String text) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("caa-aCallbackCore")) {
            if (item.msg.startsWith(prefix) && item.msg.contains(text)) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    private static HttpURLConnection open(String path) throws IOException {
        java.net.URLConnection conn = new URL(base + path).openConnection();
        // The connection goes to the agent before any request call, as instrumented code hands it
        // over right after openConnection.
        Callback.openConnection(conn);
        return (HttpURLConnection) conn;
    }

    @Test
    public void activityLifecycleIsRecorded() {
        // get() builds the activity without driving its lifecycle, so only the three calls below
        // log.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Callback.onCreate(activity);
        Callback.onResume(activity);
        Callback.onDestroy(activity);
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("caa-aActivityLc")) {
            events.add(item.msg.replaceAll(" \\+\\d+ms$", ""));
        }
        assertEquals(Arrays.asList("Lifecycle android.app.Activity onCreate",
                "Lifecycle android.app.Activity onResume",
                "Lifecycle android.app.Activity onDestroy"), events);
    }

    @Test
    public void urlConnectionEndsOnceWithCodeAndQueryTrimmed() throws Exception {
        HttpURLConnection conn = open("/conn?secret=1");
        // getResponseCode and getInputStream both report on the same connection; CallbackCore keys
        // by the connection and ignores the second POST state, so one line is expected.
        assertEquals(200, Callback.getResponseCode(conn));
        try (InputStream in = Callback.getInputStream(conn)) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The space after /conn makes the prefix fail if the query were still in the description.
        List<String> lines = reported("WebRequest GET " + base + "/conn ", "");
        assertEquals(lines.toString(), 1, lines.size());
        assertTrue(lines.get(0), lines.get(0).contains("code=200 reason=OK"));
        assertTrue(lines.get(0), !lines.get(0).contains("secret"));
    }

    @Test
    public void refusedConnectionRethrowsAndEndsOnce() throws Exception {
        int port;
        // Binds a free port and closes it again, so a connection to it is expected to be refused.
        try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        java.net.URLConnection conn = new URL("http://127.0.0.1:" + port + "/refused").openConnection();
        Callback.openConnection(conn);
        try {
            Callback.getInputStream(conn);
            fail("no exception");
        } catch (ConnectException expected) {
            // the connection's own exception, not wrapped
        }
        List<String> lines = reported("WebRequest GET http://127.0.0.1:" + port + "/refused", "");
        assertEquals(lines.toString(), 1, lines.size());
        // The test expects code -1 and the exception's toString as reason.
        assertTrue(lines.get(0), lines.get(0).contains("code=-1 reason=java.net.ConnectException"));
    }

    @Test
    public void apacheExecuteCountsBytes() throws Exception {
        HttpResponse response = Callback.execute(new DefaultHttpClient(), new HttpGet(base + "/apache"));
        assertEquals("hello", EntityUtils.toString(response.getEntity()));
        List<String> lines = reported("WebRequest GET " + base + "/apache ", "code=200 reason=OK");
        assertEquals(lines.toString(), 1, lines.size());
        // The pattern needs a nonzero first digit, so neither the unknown -1 nor 0 passes.
        assertTrue(lines.get(0), lines.get(0).matches(".* sent=[1-9]\\d* received=[1-9]\\d* .*"));
    }

    @Test
    public void apacheExecuteWithHandlerTakesCodeFromHandlerOnce() throws Exception {
        ResponseHandler<String> handler = new ResponseHandler<String>() {
            @Override
            public String handleResponse(HttpResponse response) throws IOException {
                // Reports the response from inside the handler, as an instrumented handler does on
                // entry; execute reports too, but only the first POST state counts.
                Callback.handleResponse_ENTER(this, response); // as instrumented
                return EntityUtils.toString(response.getEntity());
            }
        };
        assertEquals("hello", Callback.execute(new DefaultHttpClient(), new HttpGet(base + "/handler"), handler));
        // The handler's entry, put in respHandlers at PRE_EXEC, is expected to be gone once
        // execute returns.
        assertEquals(null, CallbackCore.respHandlers.get(handler));
        List<String> lines = reported("WebRequest GET " + base + "/handler ", "code=200 reason=OK");
        assertEquals(lines.toString(), 1, lines.size());
    }

    @Test
    public void webRequestInsideUserActionBelongsToIt() throws Exception {
        TextView button = new TextView(RuntimeEnvironment.getApplication());
        button.setText("Send");
        // A TextView without content description is named by its text, so the action becomes
        // "Clicked on Send".
        Callback.onClick_ENTER(button);
        // The open action's depth goes to 2 and the inner type is dropped; only the exit that
        // brings the depth back to 0 writes the action line.
        Callback.onItemClick_ENTER(button, 1); // nested listener stays in the same action
        // Made while the action is open, the request line gets " action=Clicked on Send" and its
        // description joins the action's list.
        Callback.getResponseCode(open("/action"));
        Callback.onItemClick_EXIT();
        Callback.onClick_EXIT();
        assertEquals(1, reported("WebRequest GET " + base + "/action ", "action=Clicked on Send").size());
        List<String> actions = reported("UserAction Clicked on Send ", "webRequests=[" + base + "/action]");
        assertEquals(ShadowLog.getLogsForTag("caa-aCallbackCore").toString(), 1, actions.size());
    }

    @Test
    public void okHttpExecuteIsTracked() throws Exception {
        Call call = new OkHttpClient().newCall(new Request.Builder().url(base + "/okhttp").build());
        try (Response response = OkCallback.execute(call)) {
            assertEquals("hello", response.body().string());
        }
        assertEquals(1, reported("WebRequest GET " + base + "/okhttp ", "code=200").size());
    }

    @Test
    public void restoreCookiesSetsAgentCookieForEachDomain() {
        // The asserted value is COOKIE_NAME=DTXApplicationID_VERSION, so the test properties must
        // give test-app as application ID and name both domains in DTXSetCookiesForDomain; the
        // version must follow Global.VERSION.
        Callback.restoreCookies();
        CookieManager cookies = CookieManager.getInstance();
        // String.valueOf turns a missing cookie into "null", so the check fails instead of
        // throwing.
        assertTrue(String.valueOf(cookies.getCookie("https://example.com")).contains("dtAdk=test-app_7.1.0.2114"));
        assertTrue(String.valueOf(cookies.getCookie("https://example.org")).contains("dtAdk=test-app_7.1.0.2114"));
    }

    @Test
    public void findInRequestReadsPostForm() throws Exception {
        HttpPost post = new HttpPost(base + "/form");
        // The body is faq=no&user=ann&q=two+words; faq ends in q and comes first, so only a
        // whole-name match gives "two words" for q.
        post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("faq", "no"),
                new BasicNameValuePair("user", "ann"), new BasicNameValuePair("q", "two words"))));
        assertEquals("two words", RequestUtil.findInRequest("q", post));
        assertEquals("ann", RequestUtil.findInRequest("user", post));
        assertEquals(null, RequestUtil.findInRequest("none", post));
        assertEquals(null, RequestUtil.findInRequest("q", new HttpGet(base + "/form?q=1")));
        // a value that does not decode gives null
        post.setEntity(new StringEntity("note=50%&q=1"));
        // 50% is no valid percent escape, so note gives null while q after it still decodes.
        assertEquals(null, RequestUtil.findInRequest("note", post));
        assertEquals("1", RequestUtil.findInRequest("q", post));
    }
}
