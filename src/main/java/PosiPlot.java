/*
 * A MIDlet that sends the phone's position to a server at a chosen interval. startApp builds the
 * help, settings and main screens and reads the Bluetooth address used as the sender ID. The user
 * moves from help to settings, and Start saves the settings, creates the HttpPoster and registers
 * MyLocListener with the location provider. Each location update is shown on the main form and,
 * when valid with coordinates, posted as a query string, while MyPostListener reports the poster's
 * progress and queue length. Exit goes through a confirmation alert.
 */
import connectivity.bt.BtLog;
import connectivity.socket.HttpPostListener;
import connectivity.socket.HttpPoster;

import java.util.Date;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;
import javax.microedition.midlet.MIDlet;

import storage.PersistentSettings;

import util.StringUtil;
import util.strutil;

public class PosiPlot extends MIDlet implements CommandListener
{

    public PosiPlot()
    {
        // btAddr is overwritten in startApp by the local Bluetooth address whenever it can be
        // read.
        btAddr = "CAFEFEED";
        locProvider = null;
        bSelfClose = true;
        postURL = "http://www.tracker.example/posiplot/post.php";
        helpText = "PosiPlot sender din GPS-position og ID til PosiPlot serveren med det interval du angiver.\n\nNB! dette bruger din internetadgang p\u00E5 telefonen, og vil muligvis koste dig en smule. Hver position fylder omkring 200 bytes, dvs med 30s intervaller afsendes ca. 200x120 bytes/time (24kb) eller ca 1/2 Mb i d\u00F8gnet. Ved kortere eller l\u00E6ngere intervaller \u00E6ndres datam\u00E6ngden tilsvarende.\n\n  Du skal p\u00E5 nogle telefoner huske at tillade programmet at bruge telefonens internetforbindelse. Dette g\u00F8res p\u00E5 forskellig m\u00E5de for de forskelle telefonfabrikater.";
    }

    public void startApp()
    {
        
        display = Display.getDisplay(this);
        cmdExit = new Command("Exit", Command.EXIT, 9);
        cmdStart = new Command("Start", Command.SCREEN, 1);
        cmdOk = new Command("Ok", Command.OK, 1);
        cmdYes = new Command("Ja", Command.OK, 1);
        cmdNo = new Command("Nej", Command.CANCEL, 1);

        exitAlert = new Alert("Afslut programmet?", "Vil du afslutte PosiPlot?", null, AlertType.WARNING);
        exitAlert.addCommand(cmdYes);
        exitAlert.addCommand(cmdNo);
        exitAlert.setCommandListener(this);

        helpForm = new Form("PosiPlot vejledning");
        helpForm.addCommand(cmdOk);
        helpForm.setCommandListener(this);
        helpForm.append("PosiPlot sender din GPS-position og ID til PosiPlot serveren med det interval du angiver.\n\nNB! dette bruger din internetadgang p\u00E5 telefonen, og vil muligvis koste dig en smule. Hver position fylder omkring 200 bytes, dvs med 30s intervaller afsendes ca. 200x120 bytes/time (24kb) eller ca 1/2 Mb i d\u00F8gnet. Ved kortere eller l\u00E6ngere intervaller \u00E6ndres datam\u00E6ngden tilsvarende.\n\n  Du skal p\u00E5 nogle telefoner huske at tillade programmet at bruge telefonens internetforbindelse. Dette g\u00F8res p\u00E5 forskellig m\u00E5de for de forskelle telefonfabrikater.");

        settingsForm = new Form("PosiPlot");
        settingsForm.addCommand(cmdStart);
        settingsForm.addCommand(cmdExit);
        settingsForm.setCommandListener(this);

        tfId = new TextField("Din ID", "", 20, TextField.ANY);
        tfEventcode = new TextField("Arrangementskode", "", 20, TextField.ANY);
        settingsForm.append(tfId);

        cgInterval = new ChoiceGroup("Log interval", Choice.EXCLUSIVE);
        cgInterval.append("5 sek", null);
        cgInterval.append("10 sek", null);
        cgInterval.append("30 sek", null);
        cgInterval.append("1 min", null);
        cgInterval.append("5 min", null);
        cgInterval.append("10 min", null);
        // Index 2 selects 30 seconds by default. The intervals array lists the seconds for each
        // entry in the same order, and setupLocation looks them up by selected index, so both
        // lists must change together.
        cgInterval.setSelectedIndex(2, true);
        intervals = new int[] {
            5, 10, 30, 60, 300, 600
        };
        settingsForm.append(cgInterval);
        settingsForm.append(tfEventcode);

        // ps is given the settings form only once all its items are appended, and load follows
        // registration; commit is called when Start is pressed.
        ps = new PersistentSettings(null);
        ps.registerAll(settingsForm);
        ps.load();

        mainForm = new Form("PosiPlot");
        mainForm.addCommand(cmdExit);
        mainForm.setCommandListener(this);
        mainForm.append(siPostStatus = new StringItem("Sendestatus", "klar"));
        mainForm.append(siQueueStatus = new StringItem("Positioner i k\u00F8", "0"));
        mainForm.append(siBTID = new StringItem("Telefon ID", ""));
        mainForm.append(siFixType = new StringItem("Fix type", ""));
        mainForm.append(siSats = new StringItem("Satellitter", ""));
        mainForm.append(siLati = new StringItem("Bredde", ""));
        mainForm.append(siLongi = new StringItem("L\u00E6ngde", ""));
        mainForm.append(siAlti = new StringItem("H\u00F8jde", ""));
        mainForm.append(siTime = new StringItem("GPS tid", "---"));
        mainForm.append(siID = new StringItem("Din ID", ""));
        mainForm.append(siEventCode = new StringItem("Arrangementskode", ""));

        // The Bluetooth address serves as the sender ID. If it cannot be read, an error form
        // offering only Exit replaces the help screen.
        try
        {
            btAddr = LocalDevice.getLocalDevice().getBluetoothAddress();
            siBTID.setText(btAddr);
            display.setCurrent(helpForm);

        }catch(BluetoothStateException e)
        {
            Form f = new Form("PosiPlot - fejl");
            f.append("Bluetooth skal v\u00E6re sl\u00E5et til for at du kan k\u00F8re PosiPlot - telefonens Bluetooth ID bruges som unik identifikation overfor serveren.\nLuk PosiPlot, sl\u00E5 Bluetooth til og pr\u00F8v igen!");
            f.addCommand(cmdExit);
            f.setCommandListener(this);
            display.setCurrent(f);
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        // Location updates are closed only when the destroy is unconditional and bSelfClose is
        // set. Otherwise the current screen is remembered and exitAlert asks for confirmation, and
        // commandAction then finishes or cancels the exit.
        if(unconditional && bSelfClose)
        {
            closeLocation();
        } else
        {
            beforeExit = display.getCurrent();
            display.setCurrent(exitAlert);
        }
    }

    void Log(String s)
    {
        if(log != null)
        {
            log.log(s);
        }
    }

    /**
     * Asks the platform to resume the MIDlet after an exit is declined.
     */
    private void rejectDestroy()
    {
        resumeRequest();
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // Each branch checks both the command and the screen it came from, because cmdOk and
        // cmdYes share type OK and priority 1.
        if(command.equals(cmdExit))
        {
            destroyApp(false);
        } else if(command.equals(cmdYes) && displayable.equals(exitAlert))
        {
            // Setting bSelfClose makes destroyApp(true) take the closing branch before
            // notifyDestroyed ends the MIDlet.
            bSelfClose = true;
            destroyApp(true);
            notifyDestroyed();
        } else if(command.equals(cmdNo) && displayable.equals(exitAlert))
        {
            rejectDestroy();
            display.setCurrent(beforeExit);
        } else if(command.equals(cmdOk) && displayable.equals(helpForm))
        {
            display.setCurrent(settingsForm);
        } else if(command.equals(cmdStart) && displayable.equals(settingsForm))
        {
            // Each Start creates a new HttpPoster before setupLocation registers the listener, so
            // the poster already exists when the first update tries to post through it.
            ps.commit();
            poster = new HttpPoster(new MyPostListener(), log);
            setupLocation();
            siID.setText(tfId.getString());
            siEventCode.setText(tfEventcode.getString());
            display.setCurrent(mainForm);
        }
    }


    private void setupLocation()
    {
        // This runs only where the JSR-179 location API is present; otherwise no provider is set,
        // nothing is ever posted, and the status says so.
        String jsr179 = System.getProperty("microedition.location.version");
        if(jsr179 != null)
        {
            final Criteria crit = new Criteria();
            crit.setAddressInfoRequired(false);
            crit.setSpeedAndCourseRequired(true);
            crit.setAltitudeRequired(true);
            try
            {
                // getInstance returns null when no provider meets the criteria, which leaves
                // locProvider null and shows the no-GPS status below.
                locProvider = LocationProvider.getInstance(crit);
                MyLocListener locListener = new MyLocListener();
                if(locProvider != null)
                {
                    // The interval is in seconds from the selected entry, so index 2 gives 30; -1
                    // for timeout and maximum age asks for the provider defaults.
                    locProvider.setLocationListener(locListener, intervals[cgInterval.getSelectedIndex()], -1, -1);
                }
            }
            catch(Exception e)
            {
                // The early return keeps the exception text on the status line instead of the
                // no-GPS message.
                siPostStatus.setText("EX: " + e.getMessage());
                return;
            }
        }
        if(locProvider == null)
        {
            siPostStatus.setText("Ingen GPS");
        }
    }

    private void closeLocation()
    {
        if(locProvider != null)
        {
            // A null listener cancels the periodic updates registered in setupLocation.
            locProvider.setLocationListener(null, -1, -1, -1);
        }
    }

    Form helpForm;
    Form noBtForm;
    Form mainForm;
    Form settingsForm;
    Command cmdExit;
    Command cmdStart;
    Command cmdOk;
    Command cmdYes;
    Command cmdNo;
    Alert exitAlert;
    Displayable beforeExit;
    Display display;
    TextField tfId;
    TextField tfEventcode;
    ChoiceGroup cgInterval;
    PersistentSettings ps;
    StringItem siID;
    StringItem siEventCode;
    StringItem siBTID;
    StringItem siPostStatus;
    StringItem siQueueStatus;
    StringItem siFixType;
    StringItem siSats;
    StringItem siLati;
    StringItem siLongi;
    StringItem siAlti;
    StringItem siTime;
    HttpPoster poster;
    int intervals[];
    String btAddr;
    LocationProvider locProvider;
    BtLog log;
    boolean bSelfClose;
    /**
     * Server address that every position is posted to.
     */
    final String postURL;

    class MyLocListener implements LocationListener
    {

        /**
         * Prefers the JSR-179 values and falls back to NMEA text taken from the location's extra
         * info and parsed by NmeaInfo. An absent NMEA string is parsed as empty text, so every
         * NmeaInfo value stays at its default.
         */
        public void locationUpdated(LocationProvider locationProvider, Location location)
        {
            
            QualifiedCoordinates coords = location.getQualifiedCoordinates();
            String NMEA = location.getExtraInfo("application/X-jsr179-location-nmea");
            NmeaInfo info = new NmeaInfo(NMEA != null ? NMEA : "");
            String ft = "nofix";
            int fixType = info.getFixtype();
            // NmeaInfo gives 0 when no GSA fix mode was read, and a valid location is then
            // reported as 2D; mode 1 and any other value fall to "no fix".
            if(fixType == 0 && location.isValid())
            {
                fixType = 2;
            }
            switch(fixType)
            {
            case 2:
                ft = "2D";
                break;

            case 3:
                ft = "3D";
                break;

            default:
                ft = "no fix";
                break;
            }
            double lati = coords != null ? coords.getLatitude() : 0.0D;
            double longi = coords != null ? coords.getLongitude() : 0.0D;
            double alti = coords != null ? coords.getAltitude() : 0.0D;
            // getSpeed is in m/s and is converted to km/h to match NmeaInfo, so 5 m/s gives 18.0.
            double speed = location.getSpeed() * 3.6D;
            double course = location.getCourse();
            int ns = info.getNsat();
            // When all three values are zero, as happens when coords is null, they count as no
            // provider position and the NMEA latitude, longitude and altitude replace them.
            if(lati == 0.0D && longi == 0.0D && alti == 0.0D)
            {
                lati = info.getLati();
                longi = info.getLongi();
                alti = info.getAlti();
            }
            // Likewise, when speed and course are both zero they are replaced by the RMC values,
            // which are already in km/h.
            if(speed == 0.0D && course == 0.0D)
            {
                speed = info.getSpeed();
                course = info.getCourse();
            }
            siSats.setText(String.valueOf(ns));
            siFixType.setText(ft);
            siTime.setText(new Date(location.getTimestamp()).toString());
            // Only a valid location with coordinates is shown and posted; any other update changes
            // just the satellites, fix type and time.
            if(location.isValid() && coords != null)
            {
                String request;
                siLati.setText(String.valueOf(lati));
                siLongi.setText(String.valueOf(longi));
                siAlti.setText(String.valueOf(alti));

                // The ID and numeric fields are added as they are, and only the user-entered name
                // and event code are URL-encoded. Latitude and longitude get 5 decimals, altitude
                // and speed 1, and course 0.
                request = "ID=" + btAddr;
                request += "&t=" + location.getTimestamp();
                request += "&la=" + StringUtil.toString(lati, 5);
                request += "&lo=" + StringUtil.toString(longi, 5);
                request += "&al=" + StringUtil.toString(alti, 1);
                request += "&sp=" + StringUtil.toString(speed, 1);
                request += "&co=" + StringUtil.toString(course, 0);
                request += "&ns=" + ns;
                request += "&ft=" + fixType;
                request += "&name=" + strutil.urlEncode(tfId.getString());
                request += "&ev=" + strutil.urlEncode(tfEventcode.getString());
                request += "&v=" + getAppProperty("MIDlet-Version");
                // Every post uses request ID 1, which the listener callbacks echo in their log
                // lines; the queue count is refreshed right after queuing.
                poster.post(1, postURL, request);
                siQueueStatus.setText(String.valueOf(poster.getQueueSize()));
            }
        }

        public void providerStateChanged(LocationProvider locationProvider, int newState)
        {
        }
    }

    /**
     * Each callback except onHttpReply refreshes the status text and queue length from the poster,
     * while a reply body is only logged.
     */
    class MyPostListener
        implements HttpPostListener
    {

        public void onHttpPostCompleted(int reqID, boolean success)
        {
            Log("onHttpPostCompleted(" + reqID + "," + (success ? "true" : "false") + ")");
            if(success)
            {
                siPostStatus.setText("Ok");
            } else
            {
                siPostStatus.setText("Fejl");
            }
            siQueueStatus.setText(String.valueOf(poster.getQueueSize()));
        }

        public void onHttpPostError(int reqID, String text)
        {
            Log("onHttpPostError(" + reqID + "," + text + ")");
            siPostStatus.setText(text);
            siQueueStatus.setText(String.valueOf(poster.getQueueSize()));
        }

        public void onHttpPostStatus(int reqID, String status)
        {
            Log("onHttpPostStatus(" + reqID + "," + status + ")");
            siPostStatus.setText(status);
            siQueueStatus.setText(String.valueOf(poster.getQueueSize()));
        }

        public void onHttpReply(int reqID, String reply)
        {
            Log("onHttpPostReply(" + reqID + "," + reply + ")");
        }
    }

    final String helpText;


}
