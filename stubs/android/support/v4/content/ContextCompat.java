/*
 * Stand-in for the support library's ContextCompat, which no reachable registry serves: hands on
 * to the Context's own call.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    public static void startForegroundService(Context context, Intent intent) {
        // Unlike the support library, this never falls back to startService below API 26.
        context.startForegroundService(intent);
    }
}
