package app.model;

import android.content.Context;

/**
 * Keeps the application context in a static field for code that has no context of its own.
 */
public class AppContextHolder{
    private static Context context;

    public AppContextHolder(Context context) {
        AppContextHolder.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
