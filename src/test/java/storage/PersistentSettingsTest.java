package storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;
import org.microemu.app.Headless;

public class PersistentSettingsTest {

    private static boolean[] flags(ChoiceGroup cg) {
        boolean[] sel = new boolean[cg.size()];
        cg.getSelectedFlags(sel);
        return sel;
    }

    @Test
    public void commitThenLoadRestoresAndSetdefaultsStoresNothing() throws Exception {
        Headless.main(new String[] {"target/PosiPlot.jar"}); // the record store and the lcdui device
        Gauge gauge = new Gauge("g", true, 10, 3);
        ChoiceGroup cg = new ChoiceGroup("c", Choice.MULTIPLE, new String[] {"a", "b", "c"}, null);
        cg.setSelectedIndex(0, true);
        OBoolean flag = new OBoolean(false);
        Form form = new Form("f");
        form.append(gauge);
        form.append(cg);
        PersistentSettings ps = new PersistentSettings(null);
        ps.registerAll(form);
        ps.register(flag, false);

        gauge.setValue(7);
        cg.setSelectedFlags(new boolean[] {false, true, true});
        flag.value = true;
        ps.commit();

        ps.setdefaults();
        assertEquals(3, gauge.getValue());
        assertArrayEquals(new boolean[] {true, false, false}, flags(cg));
        assertEquals(false, flag.value);

        ps.load();
        assertEquals(7, gauge.getValue());
        assertArrayEquals(new boolean[] {false, true, true}, flags(cg));
        assertEquals(true, flag.value);
    }
}
