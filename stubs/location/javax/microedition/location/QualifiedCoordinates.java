/*
 * Stand-in for a phone's GPS (JSR-179, javax.microedition.location), with only the members
 * PosiPlot calls. A replayed fix has no coordinates of its own: all are zero, and PosiPlot reads
 * the position from the fix's NMEA sentences.
 */
package javax.microedition.location;

public class QualifiedCoordinates {

    public double getLatitude() {
        return 0.0;
    }

    public double getLongitude() {
        return 0.0;
    }

    public float getAltitude() {
        return 0.0f;
    }
}
