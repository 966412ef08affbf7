import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs target/PosiPlot.jar in MicroEmulator's Headless host and works it as a user would. */
class Phone {

    static void start(String... args) {
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "target/PosiPlot.jar";
        Headless.main(all);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Waits up to 10 s for a screen with this title. */
    static Displayable waitFor(String title) throws InterruptedException {
        for (int n = 0; n < 100; n++) {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle())) {
                return d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no screen " + title + ", showing " + current().getTitle());
    }

    static Vector commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    static void press(String label) throws Exception {
        Displayable d = current();
        Vector commands = commands(d);
        for (int n = 0; n < commands.size(); n++) {
            Command c = (Command) commands.elementAt(n);
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    /** The current form's item with this label, or null. */
    static Item item(String label) {
        Form f = (Form) current();
        for (int n = 0; n < f.size(); n++) {
            if (label.equals(f.get(n).getLabel())) {
                return f.get(n);
            }
        }
        return null;
    }

    static String text(String label) {
        Item item = item(label);
        return item instanceof StringItem ? ((StringItem) item).getText() : null;
    }

    /** Waits up to the given seconds for the item with this label to show the text. */
    static void waitForText(String label, String text, int seconds) throws InterruptedException {
        for (int n = 0; n < seconds * 10 && !text.equals(text(label)); n++) {
            Thread.sleep(100);
        }
        org.junit.Assert.assertEquals(label, text, text(label));
    }
}
