/*
 * Handles the decline button on a call notification, even in the background: it reads the call id,
 * removes the call notification and passes the decline to BgService, which sends it.
 */
package az.ganca44.usaqlar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Bildiriş düymələrini emal edir — arxa planda da işləyir. */
public class ActionReceiver extends BroadcastReceiver {
    static final String DECLINE = "az.ganca44.usaqlar.DECLINE";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (DECLINE.equals(intent.getAction())) {
            String callId = intent.getStringExtra("callId");
            Notif.cancelCall(ctx);
            BgService.send(ctx, BgService.ACT_DECLINE, callId);
        }
    }
}
