/*
 * Callback interface that hands each status message to a listener as text.
 */
package intercom;

public interface StatusListener {
    public void onStatus(String msg);
}
