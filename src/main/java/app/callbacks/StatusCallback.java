/*
 * Declares one callback that receives a boolean status and a message string.
 */
package app.callbacks;

public interface StatusCallback {
    public void onResult(boolean status, String msg);
}
