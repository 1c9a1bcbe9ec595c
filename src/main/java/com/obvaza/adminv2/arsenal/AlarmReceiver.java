package com.obvaza.adminv2.arsenal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * At class end: clears the active class and restarts the app at its launcher (Splash), as the class screens do.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An empty flag marks that no class is running.
        new app.prefs2.AppPreferences(context).setDayNightFlag("");
        // A receiver has no task, so NEW_TASK is needed. CLEAR_TASK drops the screens of the ended
        // class.
        context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
