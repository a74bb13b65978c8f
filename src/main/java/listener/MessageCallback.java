/*
 * Single callback that hands back one result string.
 */
package listener;

public interface MessageCallback {
    void onResult(String result);
}
