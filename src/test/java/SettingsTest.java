import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;

/** What was typed and chosen before Start is in the settings form at the next launch. */
public class SettingsTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private void launchToSettings() throws Exception {
        Phone.start("--rms", "file");
        Phone.waitFor("PosiPlot vejledning");
        Phone.press("Ok");
        Phone.waitFor("PosiPlot");
    }

    @Test
    public void settingsStoredOnStartAreRestoredAtNextLaunch() throws Exception {
        System.setProperty("user.home", home.getRoot().getPath());
        launchToSettings();
        ChoiceGroup interval = (ChoiceGroup) Phone.item("Log interval");
        assertEquals(2, interval.getSelectedIndex());
        ((TextField) Phone.item("Din ID")).setString("Ann \u00D8ster");
        interval.setSelectedIndex(0, true);
        ((TextField) Phone.item("Arrangementskode")).setString("L\u00F8b 7");
        Phone.press("Start");
        Phone.waitForText("Din ID", "Ann \u00D8ster", 5);
        MIDlet first = MIDletBridge.getCurrentMIDlet();
        Phone.press("Exit");
        Phone.waitFor("Afslut programmet?");
        Phone.press("Ja");
        for (int n = 0; n < 50 && MIDletBridge.getCurrentMIDlet() == first; n++) {
            Thread.sleep(100);
        }

        launchToSettings();
        assertEquals("Ann \u00D8ster", ((TextField) Phone.item("Din ID")).getString());
        assertEquals(0, ((ChoiceGroup) Phone.item("Log interval")).getSelectedIndex());
        assertEquals("L\u00F8b 7", ((TextField) Phone.item("Arrangementskode")).getString());
    }
}
