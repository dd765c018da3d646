/*
 * Reads the session the sign-in writes: the server address and token in the private preferences
 * file "44". A missing key reads as "", so an empty or absent token means no session, and clear
 * removes both keys at once.
 */
package az.ganca44.usaqlar;

import android.content.Context;
import android.content.SharedPreferences;

/** Sessiya: server ünvanı və token (tətbiqin giriş hissəsi yazır). */
final class Prefs {
    private static SharedPreferences p(Context c) {
        return c.getSharedPreferences("44", Context.MODE_PRIVATE);
    }

    static String server(Context c) { return p(c).getString("server", ""); }
    static String token(Context c) { return p(c).getString("token", ""); }
    static boolean hasSession(Context c) { return !token(c).isEmpty(); }
    /**
     * apply writes to disk asynchronously, but later reads in the same process already see the
     * cleared values.
     */
    static void clear(Context c) { p(c).edit().clear().apply(); }
}
