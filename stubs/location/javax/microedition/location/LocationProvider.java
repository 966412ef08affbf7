/*
 * Stand-in for a phone's GPS (JSR-179, javax.microedition.location), with only the members
 * PosiPlot calls. It replays the NMEA log named by the system property nmea.log: the sentences
 * up to a blank line make one fix, handed to the listener one every interval seconds.
 */
package javax.microedition.location;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class LocationProvider implements Runnable {

    private String[] fixes;
    private LocationListener listener;
    private int interval;

    private LocationProvider(String[] fixes) {
        this.fixes = fixes;
    }

    /**
     * Ignores criteria; JSR-179 may return null instead.
     */
    public static LocationProvider getInstance(Criteria criteria) throws IOException {
        String log = new String(Files.readAllBytes(Paths.get(System.getProperty("nmea.log"))), "US-ASCII");
        return new LocationProvider(log.trim().split("\\r?\\n\\s*\\r?\\n"));
    }

    /**
     * A listener starts the replay from the log's first fix; null stops it.
     */
    public void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        // Ignores timeout and maxAge, which JSR-179 honours.
        this.listener = listener;
        this.interval = interval;
        if (listener != null) {
            new Thread(this).start();
        }
    }

    public void run() {
        for (int n = 0; n < fixes.length; n++) {
            LocationListener l = listener;
            if (l == null) {
                return;
            }
            l.locationUpdated(this, new Location(fixes[n], System.currentTimeMillis()));
            try {
                Thread.sleep(interval * 1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
