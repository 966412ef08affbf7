import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/** With no Bluetooth stack the phone has no ID, and PosiPlot offers only Exit. */
public class NoBluetoothTest {

    @Test
    public void noBluetoothShowsErrorFormWithExitOnly() throws Exception {
        System.clearProperty("bluecove.stack");
        Phone.start();
        Phone.waitFor("PosiPlot - fejl");
        assertEquals(1, Phone.commands(Phone.current()).size());
        assertEquals("Exit", ((Command) Phone.commands(Phone.current()).elementAt(0)).getLabel());
    }
}
