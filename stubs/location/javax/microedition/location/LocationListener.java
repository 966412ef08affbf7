/*
 * Stand-in for a phone's GPS (JSR-179, javax.microedition.location), with only the members
 * PosiPlot calls.
 */
package javax.microedition.location;

public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
