import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** One block of sentences as a phone's GPS gives it. */
public class NmeaInfoTest {

    @Test
    public void blockGivesSignedDegreesAltitudeSatellitesFixSpeedAndTime() {
        NmeaInfo info = new NmeaInfo(
            "$GPGGA,123519.00,3351.1200,S,15112.6000,W,1,08,0.9,545.4,M,46.9,M,,*47\r\n"
            + "$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39\r\n"
            + "$GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*75\r\n"
            + "$GPRMC,123519.00,A,3351.1200,S,15112.6000,W,10.0,084.4,230394,003.1,W*6A\r\n");
        assertEquals(-33.852, info.getLati(), 1e-9);
        assertEquals(-151.21, info.getLongi(), 1e-9);
        assertEquals(545.4, info.getAlti(), 1e-9);
        assertEquals(8, info.getNsat());
        assertEquals(3, info.getFixtype());
        assertEquals(18.52, info.getSpeed(), 1e-9);
        assertEquals(84.4, info.getCourse(), 1e-9);
        assertEquals(true, info.isValid());
        assertEquals("23/03/94 12:35:19", info.getTime());
    }

    @Test
    public void shortOrEmptyFieldsGiveZeroAndAnEmptyBlockGivesNothing() {
        NmeaInfo info = new NmeaInfo("$GPGGA,123519,4807.03,N,,E,1,,0.9,,M,46.9,M,,*47\r\n$GPRMC,123520,V,,,,,,\r\n");
        assertEquals(0.0, info.getLati(), 0.0);
        assertEquals(0.0, info.getLongi(), 0.0);
        assertEquals(0.0, info.getAlti(), 0.0);
        assertEquals(0, info.getNsat());
        assertEquals(false, info.isValid());
        assertEquals(" 12:35:20", info.getTime());

        NmeaInfo empty = new NmeaInfo("");
        assertEquals(0.0, empty.getLati(), 0.0);
        assertEquals(0, empty.getFixtype());
        assertEquals(false, empty.isValid());
        assertEquals(" ", empty.getTime());
    }
}
