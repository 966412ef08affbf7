/*
 * Stand-in for a phone's GPS (JSR-179, javax.microedition.location), with only the members
 * PosiPlot calls. A replayed NMEA log has every value, so what is required changes nothing.
 */
package javax.microedition.location;

public class Criteria {

    public void setAddressInfoRequired(boolean required) {
    }

    public void setSpeedAndCourseRequired(boolean required) {
    }

    public void setAltitudeRequired(boolean required) {
    }
}
