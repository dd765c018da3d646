/*
 * Builds and posts the app's notifications on three channels: a minimum-importance one for the
 * ongoing service notice, and high-importance ones for messages and calls. Each kind has its own
 * id, so kinds never replace each other. Messages and missed calls are also tagged with the chat
 * name, giving one notification per chat that a newer one for the same chat replaces. channels
 * must run before anything is posted, since Android 8 and later drop notifications whose channel
 * does not exist.
 */
package az.ganca44.usaqlar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Bildirişlər: kanallar, xidmət, mesaj, zəng, buraxılmış zəng, gözləyənlər, çıxış. */
final class Notif {
    private static final String SVC = "svc", MSG = "msg", CALL = "call";
    // 1 is the foreground service's id (BgService.goForeground).
    private static final int ID_MSG = 2, ID_CALL = 3, ID_MISSED = 4, ID_PENDING = 5, ID_KICKED = 6;

    private static NotificationManager nm(Context c) {
        return c.getSystemService(NotificationManager.class);
    }

    /**
     * Every notification built here is auto-cancelled, so tapping it removes it; service and
     * incomingCall additionally mark theirs ongoing so the user cannot swipe it away.
     */
    private static Notification.Builder b(Context c, String ch, int icon, String title, String text) {
        return new Notification.Builder(c, ch).setSmallIcon(icon)
            .setContentTitle(title).setContentText(text).setAutoCancel(true);
    }

    static void channels(Context c) {
        nm(c).createNotificationChannel(new NotificationChannel(SVC, "Fon bağlantısı", NotificationManager.IMPORTANCE_MIN));
        nm(c).createNotificationChannel(new NotificationChannel(MSG, "Mesajlar", NotificationManager.IMPORTANCE_HIGH));
        nm(c).createNotificationChannel(new NotificationChannel(CALL, "Zənglər", NotificationManager.IMPORTANCE_HIGH));
    }

    static Notification service(Context c) {
        return b(c, SVC, android.R.drawable.stat_notify_sync, "44", "Bildirişlər üçün qoşulub")
            .setOngoing(true).build();
    }

    static void message(Context c, String chat, String from) {
        // The (chat, ID_MSG) pair is the key, so a second message in "Ailə" replaces the first,
        // while one in "Sinif" shows alongside it.
        nm(c).notify(chat, ID_MSG, b(c, MSG, android.R.drawable.stat_notify_chat, chat, from + ": yeni mesaj").build());
    }

    static void incomingCall(Context c, String callId, String from, String chat, boolean video) {
        // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent, so a newer call
        // overwrites the callId extra of the existing decline action; Android 12 and later require
        // a mutability flag.
        PendingIntent decline = PendingIntent.getBroadcast(c, 0,
            new Intent(c, ActionReceiver.class).setAction(ActionReceiver.DECLINE).putExtra("callId", callId),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm(c).notify(ID_CALL, b(c, CALL, android.R.drawable.sym_call_incoming, from,
                (video ? "Gələn video zəng" : "Gələn zəng") + " · " + chat)
            .setOngoing(true).setCategory(Notification.CATEGORY_CALL)
            .addAction(new Notification.Action.Builder(null, "İmtina et", decline).build()).build());
    }

    /**
     * The ringing notice is posted without a tag, so an untagged cancel of ID_CALL matches it.
     */
    static void cancelCall(Context c) { nm(c).cancel(ID_CALL); }

    static void missed(Context c, String from, String chat, boolean video) {
        nm(c).notify(chat, ID_MISSED, b(c, MSG, android.R.drawable.stat_notify_missed_call,
            video ? "Buraxılmış video zəng" : "Buraxılmış zəng", from + " · " + chat).build());
    }

    static void pending(Context c, int count) {
        // A zero or negative count removes the notice instead of showing "Gözləyən: 0".
        if (count <= 0) { nm(c).cancel(ID_PENDING); return; }
        nm(c).notify(ID_PENDING, b(c, MSG, android.R.drawable.stat_notify_more,
            "Gözləyənlər", "Gözləyən: " + count).build());
    }

    static void kicked(Context c, String reason) {
        nm(c).notify(ID_KICKED, b(c, MSG, android.R.drawable.stat_sys_warning, "44", reason).build());
    }
}
