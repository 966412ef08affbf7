/*
 * Stand-in for a phone's GPS (JSR-179, javax.microedition.location), with only the members
 * PosiPlot calls. One fix of a replayed NMEA log: its sentences, and the time it was handed on.
 * Coordinates, speed and course are zero, so PosiPlot takes them from the sentences.
 */
package javax.microedition.location;

public class Location {

    private String nmea;
    private long timestamp;

    Location(String nmea, long timestamp) {
        this.nmea = nmea;
        this.timestamp = timestamp;
    }

    /**
     * Never null here, even for an invalid fix, unlike JSR-179.
     */
    public QualifiedCoordinates getQualifiedCoordinates() {
        return new QualifiedCoordinates();
    }

    public String getExtraInfo(String mimeType) {
        return "application/X-jsr179-location-nmea".equals(mimeType) ? nmea : null;
    }

    /**
     * Valid when the fix's RMC sentence has status A (the field after the time).
     */
    public boolean isValid() {
        int i = nmea.indexOf("$GPRMC,");
        return i > -1 && nmea.startsWith(",A,", nmea.indexOf(',', i + 7));
    }

    public float getSpeed() {
        return 0.0f;
    }

    public float getCourse() {
        return 0.0f;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
