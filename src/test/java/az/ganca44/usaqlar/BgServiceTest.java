/*
 * Runs BgService under Robolectric against a MockWebServer that answers as the chat server,
 * upgrading /ws to a WebSocket only for the expected token and returning 401 otherwise.
 * Robolectric queues started intents without delivering them, so handOn passes each one to a
 * single service instance the way Android would. The server-side sockets and the frames the app
 * sends are collected from OkHttp threads. await repeatedly idles the main looper until a
 * condition holds, and the notification manager's active list is read back as text to check what
 * the user would see.
 */
package az.ganca44.usaqlar;

import static android.content.pm.ServiceInfo.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

/** The app against MockWebServer as the chat server, started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class BgServiceTest {
    /**
     * The & and = force percent-encoding in the query; the first test expects "t%26k%3D1".
     */
    private static final String TOKEN = "t&k=1";
    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    /**
     * onOpen runs on OkHttp threads while the test reads the list, hence a concurrent list.
     */
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private ServiceController<BgService> svc;

    @Before public void setUp() throws Exception {
        WebSocketListener l = new WebSocketListener() {
            @Override public void onOpen(WebSocket w, Response r) { sockets.add(w); }
            @Override public void onMessage(WebSocket w, String t) { frames.add(t); }
            // Answering the app's close with 1000 completes the close handshake; the stop test
            // polls for "close 1000".
            @Override public void onClosing(WebSocket w, int code, String r) { frames.add("close " + code); w.close(1000, null); }
        };
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                // queryParameter returns the decoded value, so it compares against the raw
                // "t&k=1".
                return TOKEN.equals(r.getRequestUrl().queryParameter("token"))
                    ? new MockResponse().withWebSocketUpgrade(l) : new MockResponse().setResponseCode(401);
            }
        });
        server.start();
        session(TOKEN);
    }

    @After public void tearDown() throws Exception {
        // These static fields outlive each test in the same JVM, so they are reset here to keep
        // the call-type test from leaking into the next one.
        BgService.callActive = BgService.callVideo = false;
        if (svc != null) svc.destroy();
        server.shutdown();
    }

    private void session(String token) {
        // commit writes synchronously, so BgService.start sees the session; the port exists only
        // after server.start.
        app.getSharedPreferences("44", 0).edit().putString("token", token)
            .putString("server", "http://" + server.getHostName() + ":" + server.getPort()).commit();
    }

    /** Android's part: the service gets the intent that the app started. */
    private void handOn() {
        Intent i = shadowOf(app).getNextStartedService();
        // The controller is created once, so later start intents such as stop or call reach the
        // same service instance.
        if (svc == null) svc = Robolectric.buildService(BgService.class, i).create();
        svc.withIntent(i).startCommand(0, 1);
    }

    private BgService start() throws Exception {
        BgService.start(app);
        handOn();
        await(() -> sockets.size() == 1);
        return svc.get();
    }

    private void await(BooleanSupplier ok) throws Exception {
        // Up to 250 rounds of 20 ms, about 5 s, each draining the main looper so callbacks posted
        // from socket threads run before the check.
        for (int i = 0; i < 250 && !ok.getAsBoolean(); i++) { Thread.sleep(20); shadowOf(getMainLooper()).idle(); }
        assertTrue(ok.getAsBoolean());
    }

    /**
     * Sends to the newest socket, which after a reconnect is the live one.
     */
    private void push(String json) { sockets.get(sockets.size() - 1).send(json); }

    private void pushNotify(String kind, String rest) { push("{\"t\":\"notify\",\"kind\":\"" + kind + "\"," + rest + "}"); }

    private void call() throws Exception {
        pushNotify("call", "\"callId\":\"c1\",\"from\":\"Anar\",\"chat\":\"Ailə\"");
        await(() -> ringing() != null);
    }

    /** Title and text of each notification shown, one a line. */
    private String shown() {
        StringBuilder s = new StringBuilder();
        for (StatusBarNotification n : nm.getActiveNotifications())
            s.append(n.getNotification().extras.getString(Notification.EXTRA_TITLE)).append(": ")
             .append(n.getNotification().extras.getString(Notification.EXTRA_TEXT)).append('\n');
        return s.toString();
    }

    private Notification ringing() {
        // Of the notifications Notif builds, only the incoming call has an action button, so any
        // notification with actions is the ringing one.
        for (StatusBarNotification n : nm.getActiveNotifications())
            if (n.getNotification().actions != null) return n.getNotification();
        return null;
    }

    @Test public void startsOnlyWithSessionThenGoesForegroundAndConnects() throws Exception {
        session("");
        BgService.start(app);
        // With an empty token, start must queue no intent at all.
        assertNull(shadowOf(app).getNextStartedService());
        session(TOKEN);
        BgService s = start();
        assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
        // The app reaches /ws with mode=bg and the percent-encoded token.
        assertEquals("/ws?mode=bg&token=t%26k%3D1", server.takeRequest().getPath());
    }

    @Test public void messagesShowOnePerChatUnlessSilent() throws Exception {
        start();
        pushNotify("msg", "\"chat\":\"Sirr\",\"from\":\"Anar\",\"silent\":true");
        pushNotify("msg", "\"chat\":\"Ailə\",\"from\":\"Anar\"");
        pushNotify("msg", "\"chat\":\"Sinif\",\"from\":\"Leyla\"");
        // The silent message in "Sirr" was pushed first, yet only the other two may appear.
        await(() -> shown().contains("Ailə: Anar") && shown().contains("Sinif: Leyla"));
        assertFalse(shown().contains("Sirr"));
    }

    @Test public void callRingsUntilCallEnd() throws Exception {
        start();
        call();
        assertEquals("İmtina et", ringing().actions[0].title);
        pushNotify("call-end", "\"callId\":\"c1\"");
        await(() -> ringing() == null);
    }

    @Test public void declineButtonSendsCallDecline() throws Exception {
        start();
        call();
        // Tapping Decline fires the broadcast; idling runs it, and handOn then delivers the next
        // queued start intent before the decline frame is expected.
        ringing().actions[0].actionIntent.send();
        shadowOf(getMainLooper()).idle();
        assertNull(ringing());
        handOn();
        assertEquals("{\"t\":\"call-decline\",\"callId\":\"c1\"}", frames.poll(5, TimeUnit.SECONDS));
    }

    @Test public void missedCallReplacesRinging() throws Exception {
        start();
        call();
        pushNotify("call-missed", "\"from\":\"Anar\",\"chat\":\"Ailə\",\"video\":true");
        // The title "Buraxılmış video zəng" is followed by the text "Anar · Ailə", so the notice
        // is matched by substring and the ringing one must be gone.
        await(() -> shown().contains("Buraxılmış video zəng: Anar"));
        assertNull(ringing());
    }

    @Test public void pendingCountShowsAndZeroRemoves() throws Exception {
        start();
        pushNotify("pending", "\"count\":3");
        await(() -> shown().contains("Gözləyən: 3"));
        pushNotify("pending", "\"count\":0");
        // Count 0 makes Notif.pending cancel the notice rather than update it.
        await(() -> !shown().contains("Gözləyən"));
    }

    @Test public void kickedClearsSessionAndStops() throws Exception {
        BgService s = start();
        push("{\"t\":\"kicked\"}");
        await(() -> shadowOf(s).isStoppedBySelf());
        // "Hesabdan çıxdınız" is the reason text shown when the server sends kicked.
        assertTrue(shown().contains("Hesabdan çıxdınız"));
        assertFalse(Prefs.hasSession(app));
    }

    @Test public void rejectedTokenClearsSessionAndStops() throws Exception {
        // A token the dispatcher rejects gets a 401, which must clear the session.
        session("köhnə");
        BgService.start(app);
        handOn();
        await(() -> shadowOf(svc.get()).isStoppedBySelf());
        assertFalse(Prefs.hasSession(app));
    }

    @Test public void serverCloseReconnectsUnless4001() throws Exception {
        BgService s = start();
        sockets.get(0).close(1001, null);
        // Each round advances 2 s of looper time so a delayed reconnect can fire, until a second
        // socket opens.
        await(() -> { shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2)); return sockets.size() == 2; });
        sockets.get(1).close(4001, null);
        await(() -> shadowOf(s).isStoppedBySelf());
        // Five minutes of looper time with the count still at 2 shows that no reconnect followed
        // the 4001 close.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(2, server.getRequestCount());
    }

    @Test public void stopClosesSocketAndLeavesForeground() throws Exception {
        BgService s = start();
        BgService.send(app, BgService.ACT_STOP, null);
        handOn();
        assertEquals("close 1000", frames.poll(5, TimeUnit.SECONDS));
        assertTrue(shadowOf(s).isForegroundStopped() && shadowOf(s).isStoppedBySelf());
    }

    @Test public void callStateAddsMicrophoneAndCameraTypes() throws Exception {
        BgService s = start();
        // The flags are set before ACT_CALL is delivered, so the service sees them when it handles
        // the intent.
        BgService.callActive = BgService.callVideo = true;
        BgService.send(app, BgService.ACT_CALL, null);
        handOn();
        assertEquals(FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING | FOREGROUND_SERVICE_TYPE_MICROPHONE
            | FOREGROUND_SERVICE_TYPE_CAMERA, s.getForegroundServiceType());
    }
}
