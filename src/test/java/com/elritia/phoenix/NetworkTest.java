/*
 * Tests the HTTP manager against a local com.sun.net.httpserver server, and also error raising,
 * error reports, crash flagging and purchase tracking, always through the started program. The
 * native callbacks of DCHttpManager and DCTracking are shadowed so that completions, failures and
 * initialisation are recorded as text in Engine.calls. Requests run in the background: tests poll
 * http.status until none is in progress, then call pump, after which the completions are found
 * recorded. The server logs every exchange in mReceived and answers with an echo of what it got,
 * so the assertions can check the method, body and headers end to end.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/** HTTP requests, error block and error reports, crash reporting, purchase tracking. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Engine.ShadowDCCore.class, Engine.ShadowDCApp.class, NetworkTest.ShadowDCHttpManager.class,
        NetworkTest.ShadowDCTracking.class })
public class NetworkTest
{
    // The method codes and status values passed to and returned by the manager. ERROR is what
    // status returns for a cancelled request, a timed-out one and one already delivered by pump.
    private static final int GET = 2, POST = 1, PUT = 3, IN_PROGRESS = 0, FAILED = 1, SUCCESS = 2, ERROR = -1;

    @Implements(DCHttpManager.class)
    public static class ShadowDCHttpManager
    {
        @Implementation protected void nativeOnConnectionComplete(int id, byte[] data, int length, String[] headers)
        {
            // Only the first length bytes of data are decoded as the body.
            Engine.call("complete " + id, new String(data, 0, length), headers);
        }
        @Implementation protected void nativeOnConnectionFailed(int id) { Engine.call("failed " + id); }
    }

    @Implements(DCTracking.class)
    public static class ShadowDCTracking
    {
        @Implementation protected void nativeInit() { Engine.call("DCTracking.nativeInit"); }
    }

    /** What the local server received, one "METHOD path host\nbody" an exchange. */
    private final List<String> mReceived = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void clear()
    {
        // Engine.calls is static, so counts would carry over from earlier tests without this.
        Engine.calls.clear();
    }

    /** Answers /N with status N and a body telling what it got (none for 204 and 401). */
    private HttpServer serve(int port) throws Exception
    {
        // Listens on loopback only; port 0 lets the system pick a free port, read back through
        // getAddress, while the error-report test asks for 80.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange ->
        {
            String body = new String(exchange.getRequestBody().readAllBytes());
            mReceived.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Host") + "\n" + body);
            // The leading slash is dropped, so /500 gives "500" and / gives an empty path, which
            // falls through to status 200.
            String path = exchange.getRequestURI().getPath().substring(1);
            // The echo is the method, the body and the three headers; a header that was not sent
            // shows as "null".
            byte[] answer = (exchange.getRequestMethod() + " " + body + " " + exchange.getRequestHeaders().getFirst("X-One") + ","
                    + exchange.getRequestHeaders().getFirst("X-Empty") + "," + exchange.getRequestHeaders().getFirst("X-Two")).getBytes();
            int status = path.matches("\\d+") ? Integer.parseInt(path) : 200;
            boolean none = status == 204 || status == 401;
            // A length of -1 tells the server there will be no response body, which matches 204
            // and 401 writing nothing.
            exchange.sendResponseHeaders(status, none ? -1 : answer.length);
            if (!none)
                exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The report the local server received for this error code, if any. */
    private String report(String code)
    {
        // Iterating a synchronized list needs the list's own lock, because the server thread adds
        // to it at the same time.
        synchronized (mReceived)
        {
            // The code must sit on a line of its own, after a newline and before the line
            // separator, so "E4" would not match a report for E42.
            return mReceived.stream().filter(r -> r.contains("\n" + code + System.lineSeparator())).findFirst().orElse(null);
        }
    }

    @Test
    public void requestsReachTheServerAndTheirAnswersReachTheEngine() throws Exception
    {
        Program.started();
        HttpServer server = serve(0);
        try
        {
            DCHttpManager http = Program.core().getDCHttpManager();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // X-Empty has no value and X-Two's value holds a colon; the expected echo "1,,a: b"
            // shows the empty value arriving as empty and the second colon kept inside the value.
            byte[] headers = "X-One: 1\r\nX-Empty:\r\nX-Two: a: b\r\n".getBytes();
            int get = http.request(url, GET, null, null, 5000, true);
            int post = http.request(url, POST, headers, "posted".getBytes(), 5000, true);
            int put = http.request(url, PUT, headers, "put".getBytes(), 5000, true);
            int cancelled = http.request(url, GET, null, null, 5000, true);
            // Cancelled before it can finish: its status is ERROR and it is not among the three
            // completions counted below.
            http.cancel(cancelled);
            Program.await(() -> http.status(get) != IN_PROGRESS && http.status(post) != IN_PROGRESS && http.status(put) != IN_PROGRESS);
            assertEquals(ERROR, http.status(cancelled));
            assertEquals(SUCCESS, http.status(put));
            http.pump();
            // A GET sends no body and no headers, hence the two spaces and the three nulls in the
            // echo.
            assertEquals(1, Engine.count("complete " + get + " GET  null,null,null ["));
            assertEquals(1, Engine.count("complete " + post + " POST posted 1,,a: b ["));
            assertEquals(1, Engine.count("complete " + put + " PUT put 1,,a: b ["));
            assertEquals(3, Engine.count("complete "));
            assertEquals(ERROR, http.status(get));
        }
        finally
        {
            server.stop(0);
        }
    }

    // Every status, including 500 and 401, arrives as a completion, not as a failure. 204 and 401
    // carry no body, so their text has nothing between the id and the headers, and the headers
    // include a status line such as "HTTP/1.1 401 Unauthorized" after a null entry.
    @Test
    public void anyAnswerIsASuccessCarryingItsBodyAndStatusLine() throws Exception
    {
        Program.started();
        HttpServer server = serve(0);
        try
        {
            DCHttpManager http = Program.core().getDCHttpManager();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            int created = http.request(url + "201", POST, null, "new".getBytes(), 5000, true);
            int empty = http.request(url + "204", GET, null, null, 5000, true);
            int error = http.request(url + "500", GET, null, null, 5000, true);
            int bodyless = http.request(url + "401", GET, null, null, 5000, true);
            Program.await(() -> http.status(created) != IN_PROGRESS && http.status(empty) != IN_PROGRESS && http.status(error) != IN_PROGRESS
                    && http.status(bodyless) != IN_PROGRESS);
            http.pump();
            assertEquals(1, Engine.count("complete " + created + " POST new "));
            assertEquals(1, Engine.count("complete " + empty + "  ["));
            // The recorded calls are passed as the failure message so a mismatch shows what did
            // arrive.
            assertTrue(Engine.calls.toString(), Engine.calls.stream().anyMatch(c -> c.startsWith("complete " + bodyless + "  [")
                    && c.contains("null, HTTP/1.1 401 Unauthorized")));
            String answer = Engine.calls.stream().filter(c -> c.startsWith("complete " + error + " GET  null,null,null [")).findFirst().orElse("");
            assertTrue(answer, answer.contains("null, HTTP/1.1 500 Internal Server Error"));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void refusedOrTimedOutRequestsAreReportedFailed() throws Exception
    {
        Program.started();
        DCHttpManager http = Program.core().getDCHttpManager();
        // Opening and closing a socket frees a port nobody listens on, so connecting to it is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // This socket accepts the connection into its backlog but never answers, so only the time
        // limit can end the request.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            int refused = http.request("http://127.0.0.1:" + closed.getLocalPort() + "/", GET, null, null, 5000, true);
            int timedOut = http.request("http://127.0.0.1:" + silent.getLocalPort() + "/", GET, null, null, 5000, true);
            Program.await(() -> http.status(refused) != IN_PROGRESS);
            assertEquals(FAILED, http.status(refused));
            // Advancing the clock by the request's 5000 ms limit is enough to time it out without
            // waiting in real time.
            ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
            assertEquals(ERROR, http.status(timedOut));
            http.pump();
            // Both the refused and the timed-out request reach the engine as failures, and neither
            // as a completion.
            assertEquals(2, Engine.count("failed "));
            assertEquals(0, Engine.count("complete "));
        }
    }

    // Error 3 is raised, and clearing with code 4 does not remove it, so both frames run
    // nativeUpdateError instead of nativeUpdate. Only clearError(3) brings the normal update back,
    // once, in the last frame.
    @Test
    public void aRaisedErrorReplacesTheUpdateUntilClearedWithItsCode()
    {
        Program program = Program.started();
        Engine.calls.clear();
        Program.core().raiseError(3, "disk full");
        program.frames(1);
        Program.core().clearError(4);
        program.frames(1);
        assertEquals(1, Engine.count("nativeSetError 3 disk full"));
        assertEquals(2, Engine.count("nativeUpdateError"));
        assertFalse(Engine.calls.contains("nativeUpdate"));
        Program.core().clearError(3);
        program.frames(1);
        assertEquals(1, Collections.frequency(Engine.calls, "nativeUpdate"));
    }

    @Test
    public void errorReportsWaitForTheModulesAndArePostedToTheErrorAddress() throws Exception
    {
        // Listens on loopback port 80, where the report below arrives with Host errors.example.
        HttpServer server = serve(80);
        try
        {
            Program program = Program.launch();
            // Sent before the surface exists; E43, sent after it, arrives first, and waiting for
            // E43 before checking E42 proves E42 was held back and not just slow.
            Program.core().sendErrorReport("E42", "it broke");
            program.surface(1920, 1080);
            Program.core().sendErrorReport("E43", "later");
            Program.await(() -> report("E43") != null);
            assertNotNull(report("E43"));
            assertNull(report("E42"));
            // A frame is what lets the held report go out.
            program.frames(1);
            Program.await(() -> report("E42") != null);
            String nl = System.lineSeparator();
            // The body holds the package, the code, the message, the app name, the version, the
            // device and the OS, one per line.
            assertEquals("POST /reportruntimeerror errors.example\ncom.quanenia.champman17" + nl + "E42" + nl + "it broke" + nl
                    + "App name: ChampMan17(ChampMan17)" + nl + "App version: 1.0" + nl + "Device name: " + Build.MANUFACTURER + " "
                    + Build.MODEL + nl + "OS: " + Build.VERSION.RELEASE, report("E42"));
        }
        finally
        {
            server.stop(0);
        }
    }

    // A run.dmp in the files directory marks the next launch; then the crashOnLastRun preference
    // marks the launch after it, but not the third one, giving two marks in all. The crash report
    // for the dump is sent only once.
    @Test
    public void aCrashFoundOrFlaggedMarksTheNextLaunchOnce() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(new File(app.getFilesDir(), "run.dmp").createNewFile());
        Program.launch().surface(1920, 1080).controller.pause();
        assertEquals(1, Engine.count("nativeSetAppAbnormalTerminateFlag true"));

        app.getSharedPreferences("Preferences", 0).edit().putBoolean("crashOnLastRun", true).commit();
        Program.launch().surface(1920, 1080).controller.pause();
        Program.launch().surface(1920, 1080).controller.pause();
        assertEquals(2, Engine.count("nativeSetAppAbnormalTerminateFlag true"));
        assertEquals(1, ShadowLog.getLogsForTag("HockeyApp").stream().filter(l -> l.msg.startsWith("Sent crash report run.")).count());
    }

    // Launching initialises tracking once, and the first tracking log line names the package and
    // the key. A purchase is logged as an af_purchase event holding the revenue, the content id
    // and the currency.
    @Test
    public void trackingStartsWithTheKeyAndSendsPurchases()
    {
        Program.launch();
        Program.core().mDCTracking.purchaseEventData("coins_100", "EUR", 1.99);
        assertEquals(1, Engine.count("DCTracking.nativeInit"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppsFlyer");
        assertEquals("startTracking com.quanenia.champman17 YOUR_APPSFLYER_DEV_KEY", logs.get(0).msg);
        String event = logs.get(1).msg;
        assertTrue(event, event.startsWith("trackEvent af_purchase {") && event.contains("af_revenue=1.99")
                && event.contains("af_content_id=coins_100") && event.contains("af_currency=EUR"));
    }
}
