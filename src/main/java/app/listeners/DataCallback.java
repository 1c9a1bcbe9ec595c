/*
 * Declares two callbacks, one taking a data string and one taking an error message.
 */
package app.listeners;

public interface DataCallback {
    void onSuccess(String data);

    void onError(String errorMessage);
}
