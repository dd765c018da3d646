package az.ganca44.usaqlar;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part in Robolectric, nothing more, to try the app against stubs/ChatServer.java;
 * run with JUnitCore (README). -Dserver/-Dtoken stand in for sign-in; "decline" taps Decline.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    private static final String END = "\u0004";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Test public void run() throws Exception {
        app.getSharedPreferences("44", 0).edit().putString("server", System.getProperty("server"))
            .putString("token", System.getProperty("token")).commit();
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread in = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = r.readLine()) != null; ) typed.add(l.trim());
            } catch (Exception ignore) { }
            typed.add(END);
        });
        in.setDaemon(true);
        in.start();
        BgService.start(app);
        ServiceController<BgService> svc = null;
        String shown = "";
        for (long prev = System.currentTimeMillis(); ; ) {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (svc == null) svc = Robolectric.buildService(BgService.class, i).create();
                svc.withIntent(i).startCommand(0, 1);
            }
            long now = System.currentTimeMillis();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(now - prev));
            prev = now;
            if (!shown().equals(shown)) System.out.print(shown = shown());
            if (svc == null || shadowOf(svc.get()).isStoppedBySelf()) break;
            String line = typed.poll(100, TimeUnit.MILLISECONDS);
            if (END.equals(line)) break;
            if ("decline".equals(line)) decline();
        }
        if (svc != null) svc.destroy();
    }

    private String shown() {
        StringBuilder s = new StringBuilder("---\n");
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            Notification b = n.getNotification();
            s.append(b.extras.getString(Notification.EXTRA_TITLE)).append(": ")
             .append(b.extras.getString(Notification.EXTRA_TEXT));
            if (b.actions != null) for (Notification.Action a : b.actions) s.append(" [").append(a.title).append(']');
            s.append('\n');
        }
        return s.toString();
    }

    private void decline() throws Exception {
        for (StatusBarNotification n : nm.getActiveNotifications())
            if (n.getNotification().actions != null) n.getNotification().actions[0].actionIntent.send();
    }
}
