import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, the help and settings forms, the phone's ID, a GPS that fails, and exit. */
public class PosiPlotTest {

    @Test
    public void startShowsHelpThenSettingsAndExitAsksFirst() throws Exception {
        System.setProperty("nmea.log", "target/no-such.nmea");
        Phone.start();
        Phone.waitFor("PosiPlot vejledning");
        Phone.press("Ok");
        Form settings = (Form) Phone.waitFor("PosiPlot");
        assertEquals(3, settings.size());
        assertEquals("Din ID", Phone.item("Din ID").getLabel());
        ChoiceGroup interval = (ChoiceGroup) Phone.item("Log interval");
        assertEquals(6, interval.size());
        assertEquals("30 sek", interval.getString(interval.getSelectedIndex()));
        assertEquals("", ((TextField) Phone.item("Arrangementskode")).getString());

        Phone.press("Start");
        Phone.waitForText("Telefon ID", LocalDevice.getLocalDevice().getBluetoothAddress(), 5);
        Form main = (Form) Phone.current();
        Phone.waitForText("Sendestatus", "EX: target/no-such.nmea", 5);

        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Phone.press("Exit");
        Phone.waitFor("Afslut programmet?");
        Phone.press("Nej");
        assertSame(main, Phone.waitFor("PosiPlot"));

        Phone.press("Exit");
        Phone.waitFor("Afslut programmet?");
        Phone.press("Ja");
        for (int n = 0; n < 50 && MIDletBridge.getCurrentMIDlet() == midlet; n++) {
            Thread.sleep(100);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
