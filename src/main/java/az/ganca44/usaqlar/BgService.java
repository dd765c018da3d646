/*
 * Runs a foreground service that keeps one WebSocket open to the server's /ws endpoint in bg mode
 * and turns incoming JSON into notifications. The static start and send methods route everything
 * through onStartCommand, which refreshes the foreground type from the static call flags, handles
 * stop and decline, and reconnects when there is no socket. connect runs only when no socket
 * object exists and the service is not stopping. A close or failure clears ws and schedules a
 * retry with a doubling delay, which onOpen or a returning network resets to 2 s. A kicked
 * message, close code 4001 or an HTTP 401 on connect sets stopping and stops the service.
 */
package az.ganca44.usaqlar;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * Ön planda işləyən xidmət: /ws-ə yenidən qoşulma ilə bağlanır və serverdən
 * gələn bildirişləri (mesaj, zəng, buraxılmış zəng, gözləyənlər) göstərir.
 */
public class BgService extends Service {
    static final String ACT_STOP = "stop";
    static final String ACT_DECLINE = "decline";
    static final String ACT_CALL = "call";
    /**
     * Read by goForeground on each onStartCommand, so a change shows in the foreground type only
     * when the service is started again.
     */
    static volatile boolean callActive = false;   // aktiv zəngdədirmi
    static volatile boolean callVideo = false;    // video zəng? (kamera tipi)

    private static final String TAG = "44bg";
    private final Handler h = new Handler(Looper.getMainLooper());
    private OkHttpClient client;
    private volatile WebSocket ws;
    /**
     * Reconnect delay in ms, doubled after each scheduled retry and capped, so the retries wait 2,
     * 4, 8, 16, 32, 64, then 120 seconds.
     */
    private long backoff = 2000;
    /**
     * Once true, connect and scheduleReconnect do nothing; nothing in this class sets it back to
     * false.
     */
    private boolean stopping;
    private PowerManager.WakeLock wake;
    private ConnectivityManager.NetworkCallback netCb;

    static void start(Context c) {
        // A stored session is required, so the service is not started for a logged-out user; start
        // errors are only logged.
        if (!Prefs.hasSession(c)) return;
        try { c.startForegroundService(new Intent(c, BgService.class)); }
        catch (Exception e) { Log.w(TAG, "start", e); }
    }

    /**
     * Unlike start, this skips the session check, but onStartCommand stops the service when no
     * session exists.
     */
    static void send(Context c, String action, String callId) {
        try {
            c.startForegroundService(new Intent(c, BgService.class)
                .setAction(action).putExtra("callId", callId));
        } catch (Exception e) { Log.w(TAG, "send", e); }
    }

    @Override public void onCreate() {
        super.onCreate();
        Notif.channels(this);
        goForeground();
        client = new OkHttpClient.Builder()
            .pingInterval(4, TimeUnit.MINUTES)
            .connectTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true).build();
        // Şəbəkə bərpa olanda dərhal yenidən qoşul (gözləmə olmasın)
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        netCb = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n) {
                // Reconnects only when no socket object exists, and resets the backoff so later
                // retries start from 2 s again.
                h.post(() -> { if (ws == null) { backoff = 2000; connect(); } });
            }
        };
        // If registration fails, reconnects rely only on the backoff timer.
        try { cm.registerDefaultNetworkCallback(netCb); } catch (Exception ignore) { }
        // Mesaj emalı üçün qısa wake-lock (uzun saxlamırıq).
        wake = ((PowerManager) getSystemService(POWER_SERVICE))
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "44:notify");
        connect();
    }

    private void goForeground() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+: remoteMessaging, zəngdə əlavə olaraq mikrofon (video zəngdə kamera da).
                int t = ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING;
                // On Android 14 and later, remote messaging is always included; an active video
                // call, for example, gives REMOTE_MESSAGING | MICROPHONE | CAMERA.
                if (callActive) t |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        | (callVideo ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0);
                startForeground(1, Notif.service(this), t);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && callActive) {
                int t = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                        | (callVideo ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0);
                startForeground(1, Notif.service(this), t);
            } else {
                startForeground(1, Notif.service(this));
            }
        } catch (Exception e) {
            // Tipli startForeground xəta versə də, xidməti ÇÖKDÜRMƏ — tipsiz yenidən cəhd et.
            Log.w(TAG, "foreground", e);
            try { startForeground(1, Notif.service(this)); } catch (Exception ignore) { }
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Comes before any early return because a service started with startForegroundService must
        // call startForeground promptly.
        goForeground();   // hər başlanğıcda bildirişi yenilə (zəng vəziyyəti dəyişə bilər)
        if (!Prefs.hasSession(this)) { stopSelf(); return START_NOT_STICKY; }
        String action = intent != null ? intent.getAction() : null;
        if (ACT_STOP.equals(action)) {
            stopping = true;
            closeWs();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACT_DECLINE.equals(action)) {
            String callId = intent.getStringExtra("callId");
            Notif.cancelCall(this);
            sendJson("{\"t\":\"call-decline\",\"callId\":" + JSONObject.quote(callId) + "}");
        }
        // This also covers a sticky restart with a null intent, and a decline whose send triggered
        // a reconnect.
        if (ws == null) connect();
        return START_STICKY;
    }

    private void sendJson(String json) {
        // send returns false once the socket is closing or closed, which falls through to a
        // reconnect and one delayed retry.
        if (ws != null && ws.send(json)) return;    // dərhal getdi
        // Soket ölü idi: yenidən qoşul və mesajı bir az sonra göndər.
        connect();
        // Sent once after 2.5 s if a socket exists by then; a later scheduleReconnect clears all
        // handler callbacks, dropping this send as well.
        h.postDelayed(() -> { if (ws != null) ws.send(json); }, 2500);
    }

    private void connect() {
        if (stopping || ws != null) return;
        String server = Prefs.server(this), token = Prefs.token(this);
        // Without a server or token the service stops instead of retrying.
        if (server.isEmpty() || token.isEmpty()) { stopSelf(); return; }
        try {
            String wsUrl = (server.contains("://")
                ? server.replaceFirst("^http", "ws") : "wss://" + server)
                + "/ws?mode=bg&token=" + URLEncoder.encode(token, "UTF-8");
            // ws is set before the handshake finishes, so repeated connect calls are ignored until
            // a close or failure clears it.
            ws = client.newWebSocket(new Request.Builder().url(wsUrl).build(), new Listener());
        } catch (Exception e) {
            Log.w(TAG, "connect", e);
            scheduleReconnect();
        }
    }

    private void scheduleReconnect() {
        if (stopping) return;
        // Clearing every pending callback leaves a single reconnect queued.
        h.removeCallbacksAndMessages(null);
        h.postDelayed(this::connect, backoff);
        backoff = Math.min(backoff * 2, 120_000);
    }

    private void closeWs() {
        // Both callers set stopping beforehand, so the close events that follow do not schedule a
        // reconnect.
        if (ws != null) { try { ws.close(1000, null); } catch (Exception ignore) { } ws = null; }
    }

    private class Listener extends WebSocketListener {
        @Override public void onOpen(WebSocket w, Response r) { backoff = 2000; }

        @Override public void onMessage(WebSocket w, String text) {
            try {
                // The timed acquire releases itself after 10 s, so no explicit release is needed.
                wake.acquire(10_000);                 // bildiriş emalı üçün qısa "oyaq" pəncərəsi
                JSONObject m = new JSONObject(text);
                String t = m.optString("t");
                if ("notify".equals(t)) handleNotify(m);
                else if ("kicked".equals(t)) {
                    Notif.kicked(BgService.this, m.optString("reason", "Hesabdan çıxdınız"));
                    Prefs.clear(BgService.this);
                    stopping = true;
                    // Posted to the main handler because listener callbacks run on OkHttp's
                    // thread.
                    h.post(() -> { stopForeground(true); stopSelf(); });
                }
            } catch (Exception e) { Log.w(TAG, "msg", e); }
        }

        // OkHttp calls onClosed only after the server's close is answered.
        @Override public void onClosing(WebSocket w, int code, String reason) { w.close(1000, null); }

        @Override public void onClosed(WebSocket w, int code, String reason) {
            // The identity check keeps events from an older socket from clearing a newer one.
            if (w == ws) ws = null;
            // Code 4001 stops the service but, unlike kicked or 401, keeps the stored session.
            if (code == 4001) { stopping = true; stopSelf(); }
            else scheduleReconnect();
        }

        @Override public void onFailure(WebSocket w, Throwable t, Response r) {
            if (w == ws) ws = null;
            // Other failures, including network errors with no response, retry with backoff.
            if (r != null && r.code() == 401) { Prefs.clear(BgService.this); stopping = true; stopSelf(); return; }
            h.post(BgService.this::scheduleReconnect);
        }
    }

    private void handleNotify(JSONObject m) {
        String kind = m.optString("kind");
        // Unknown or missing kinds match no case and are ignored.
        switch (kind) {
            case "msg":
                // Silent messages produce no notification at all.
                if (!m.optBoolean("silent")) {
                    Notif.message(this, m.optString("chat"), m.optString("from"));
                }
                break;
            case "call":
                Notif.incomingCall(this, m.optString("callId"),
                    m.optString("from"), m.optString("chat"), m.optBoolean("video"));
                break;
            case "call-end":
                Notif.cancelCall(this);
                break;
            case "call-missed":
                // The ringing notification is removed before the missed-call one is posted.
                Notif.cancelCall(this);
                Notif.missed(this, m.optString("from"), m.optString("chat"), m.optBoolean("video"));
                break;
            case "pending":
                // A missing count gives 0.
                Notif.pending(this, m.optInt("count"));
                break;
        }
    }

    @Override public void onDestroy() {
        // Set first so the close caused by closeWs schedules no reconnect; clearing the handler
        // drops pending reconnects and delayed sends.
        stopping = true;
        h.removeCallbacksAndMessages(null);
        closeWs();
        try { ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
            .unregisterNetworkCallback(netCb); } catch (Exception ignore) { }
        super.onDestroy();
    }

    /**
     * Start-only service; binding returns null.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
