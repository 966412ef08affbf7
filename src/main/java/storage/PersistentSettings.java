/*
 * Binds LCDUI form items and OBoolean holders to keys in a Prefs store so that their values
 * survive between runs. Each register call appends a wrapper holding the item, a default value and
 * a key built from a type prefix plus the item's position in that type's list. load copies stored
 * values into the registered items. commit copies item values back and saves the store.
 * setdefaults resets the items to their defaults without touching the store. Because keys come
 * from registration order, items must be registered in the same order on every run, and load only
 * reaches items registered before it is called.
 */
package storage;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

/**
 *
 * Support class for register persistent settings (aka preferences) in text fields, gauges,
 * choice groups and boolean holders.
 *
 */
public class PersistentSettings {

    /**
     * Obtained once in the constructor; every load and commit reads or writes through it.
     */
    Prefs prefs;
    /**
     * One list per kind of item. An element's index is the number in its key, so these lists only
     * grow by appending.
     */
    Vector reg_tf,reg_gauge,reg_cg, reg_boolean;

    /**
     * Pairs a text field with its key and with the text that setdefaults restores and load passes
     * as default.
     */
    class PersistentTF {
        TextField   item;
        String      id;
        String      defVal;

        PersistentTF(TextField item, String id, String defVal) {
            this.item  =  item;
            this.id    =  id;
            this.defVal  =  defVal;
        }
    }

    class PersistentGauge {
        Gauge   item;
        String  id;
        int     defVal;
        
        PersistentGauge(Gauge item, String id, int defVal) {
            this.item  =  item;
            this.id    =  id;
            this.defVal  =  defVal;
        }
    }

    /**
     * defSelected holds one flag per element and is indexed by element position in load.
     */
    class PersistentChoiceGroup {
        ChoiceGroup item;
        String id;
        boolean[]  defSelected;

        PersistentChoiceGroup(ChoiceGroup item, String id, boolean[] defSelected) {
            this.item = item;
            this.id  = id;
            this.defSelected  =  defSelected;
        }
    }
    

    class PersistentBoolean {
        OBoolean item;
        String id;
        boolean  defVal;

        PersistentBoolean(OBoolean item, String id, boolean defVal) {
            this.item = item;
            this.id  = id;
            this.defVal  =  defVal;
        }
    }
    

    public PersistentSettings(MIDlet midlet ) {
        // An IOException or RecordStoreException here leaves prefs null, and construction then
        // ends with a RuntimeException, so no instance exists without a store.
        try {
             prefs = Prefs.getInstance(midlet);
         }
         catch (RecordStoreException e) {
              // handled below: prefs stays null
         }
         catch (IOException e) {
              // handled below: prefs stays null
         }
        reg_tf    = new Vector();
        reg_gauge = new Vector();
        reg_cg    = new Vector();
        reg_boolean= new Vector();
        if (prefs == null) {
            throw new RuntimeException("Unable to use persistent settings");
        }
    }

    /**
     * Dispatches on the runtime type. Items of any other kind, such as a StringItem, are ignored
     * without error.
     */
    public void register(Item item) {
        if (item instanceof TextField) {
            register((TextField)item);
        }
        else if (item instanceof Gauge) {
            register((Gauge)item);
        }
        else if (item instanceof ChoiceGroup) {
            register((ChoiceGroup)item);
        }
    }

    /**
     * Registers in form order, so moving an item within the form changes which stored key it
     * reads.
     */
    public void registerAll(Form f) {
        for (int n=0; n<f.size(); n++) {
            register(f.get(n));
        }
    }

    /**
     * Uses the field's current text as default, so call it before load overwrites that text.
     */
    public void register(TextField tf) {
            register(tf,tf.getString());
    }

    
    /**
     * The key is TEXTFIELD plus the count of fields already registered, e.g. the third field gets
     * TEXTFIELD2.
     */
    public void register(TextField tf, String defVal) {
            reg_tf.addElement(new PersistentTF(tf,"TEXTFIELD"+String.valueOf(reg_tf.size()),defVal));
    }

    public void register(Gauge g) {
            register(g,g.getValue());
    }

    public void register(Gauge g, int defVal) {
            reg_gauge.addElement(new PersistentGauge(g,"GAUGE"+String.valueOf(reg_gauge.size()),defVal));
    }



    /**
     * Takes the current selection as the default, in an array sized to the group at registration
     * time.
     */
    public void register(ChoiceGroup g) {
            boolean[] sel = new boolean[g.size()];
            g.getSelectedFlags(sel);
            register(g,sel);
    }

    public void register(ChoiceGroup g, boolean defVal[]) {
            reg_cg.addElement(new PersistentChoiceGroup(g,"CHOICEGROUP"+String.valueOf(reg_cg.size()),defVal));
    }



    /**
     * Keeps the holder object rather than its value, so load and setdefaults change the caller's
     * OBoolean in place.
     */
    public void register(OBoolean v, boolean defVal) {
            reg_boolean.addElement(new PersistentBoolean(v,"BOOL"+String.valueOf(reg_boolean.size()),defVal));
    }

    
    /**
     * Reads each kind in turn and passes the registered default to prefs along with each key.
     */
    public void load() {

        int n,m;
        
        for (n=0 ; n<reg_tf.size(); n++) {
            PersistentTF pitem =  (PersistentTF)reg_tf.elementAt(n);
            pitem.item.setString(prefs.getStringProperty(pitem.id,pitem.defVal));
        }
        
        for (n=0 ; n<reg_gauge.size(); n++) {
            PersistentGauge pitem = (PersistentGauge)reg_gauge.elementAt(n);
            pitem.item.setValue(prefs.getIntProperty(pitem.id, pitem.defVal));
        }

        for (n=0 ; n<reg_cg.size(); n++) {
            PersistentChoiceGroup pitem = (PersistentChoiceGroup)reg_cg.elementAt(n);
            // Each element has its own key, e.g. element 1 of the first group reads
            // CHOICEGROUP0_1. defSelected must have at least as many entries as the group has
            // elements now.
            boolean[] sel = new boolean[pitem.item.size()];
            for (m=0;m<sel.length;m++) {
                sel[m] = prefs.getBooleanProperty(pitem.id+"_"+String.valueOf(m), pitem.defSelected[m]);
            }
            pitem.item.setSelectedFlags(sel);
        }
         for (n=0 ; n<reg_boolean.size(); n++) {
            PersistentBoolean pitem = (PersistentBoolean)reg_boolean.elementAt(n);
             pitem.item.value = prefs.getBooleanProperty(pitem.id, pitem.defVal);
        }
    }

    /**
     * Writes every registered value under the same keys that load reads, then saves the store once
     * at the end.
     */
    public void commit() {

        int n,m;

        for (n=0 ; n<reg_tf.size(); n++) {
            PersistentTF pitem =  (PersistentTF)reg_tf.elementAt(n);
            prefs.setStringProperty(pitem.id,pitem.item.getString());
        }
        for (n=0 ; n<reg_gauge.size(); n++) {
            PersistentGauge pitem = (PersistentGauge)reg_gauge.elementAt(n);
            prefs.setIntProperty(pitem.id,pitem.item.getValue());
        }
        for (n=0 ; n<reg_cg.size(); n++) {
            PersistentChoiceGroup pitem = (PersistentChoiceGroup)reg_cg.elementAt(n);
            boolean[] sel = new boolean[pitem.item.size()];

            pitem.item.getSelectedFlags(sel);

            for (m=0;m<sel.length;m++) {
                prefs.setBooleanProperty(pitem.id+"_"+String.valueOf(m), sel[m]);
            }
        }
        for (n=0 ; n<reg_boolean.size(); n++) {
            PersistentBoolean pitem = (PersistentBoolean)reg_boolean.elementAt(n);
            prefs.setBooleanProperty(pitem.id, pitem.item.value);
        }
        // Save errors are swallowed, so the caller cannot tell whether the values reached storage.
        try {
            prefs.save(false);
        }
         catch (RecordStoreException e) {
              // save failures are ignored
         }
         catch (IOException e) {
              // save failures are ignored
         }
    }
    
    /**
     * Resets only the on-screen items and the holders; nothing reaches the store until commit
     * runs.
     */
    public void setdefaults() {
        int n;

        for (n=0 ; n<reg_tf.size(); n++) {
            PersistentTF pitem =  (PersistentTF)reg_tf.elementAt(n);
            pitem.item.setString(pitem.defVal);
        }
        
        for (n=0 ; n<reg_gauge.size(); n++) {
            PersistentGauge pitem = (PersistentGauge)reg_gauge.elementAt(n);
            pitem.item.setValue(pitem.defVal);
        }

        for (n=0 ; n<reg_cg.size(); n++) {
            PersistentChoiceGroup pitem = (PersistentChoiceGroup)reg_cg.elementAt(n);
            // Passes the registered array itself, so its length must match the group's current
            // size.
            pitem.item.setSelectedFlags(pitem.defSelected);
        }
         for (n=0 ; n<reg_boolean.size(); n++) {
            PersistentBoolean pitem = (PersistentBoolean)reg_boolean.elementAt(n);
             pitem.item.value = pitem.defVal;
        }

    }
}
