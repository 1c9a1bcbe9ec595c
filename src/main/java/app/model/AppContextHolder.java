package app.model;

import android.content.Context;

/**
 * The context argument is ignored and nothing is stored.
 */
public class AppContextHolder{
    public AppContextHolder(Context context) {
    }
}
