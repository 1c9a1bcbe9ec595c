/*
 * Callback that receives each countdown tick as a float number of seconds.
 */
package com.belnero.smoothcountdown;

public interface CountdownListener {
    void onTick(float seconds);
}
