/*
 * Keeps string preferences in a Hashtable behind one lazily created shared instance. The table is
 * loaded from the "Prefs" record store when that instance is built and written back on save. Typed
 * getters and setters turn booleans and ints into strings and back, and go through getString and
 * putString. Each put marks the table dirty, and save rewrites record 1 only when the table is
 * dirty or the save is forced. The record holds a count followed by that many UTF key and value
 * pairs, so load and save must keep the same layout.
 */
package cylalio.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PrefStore {

    /**
     * Set by putString and cleared only by load; it lets save(false) skip writing when nothing was
     * put.
     */
    private boolean dirty;

    private static PrefStore instance = null;

    private Hashtable values = new Hashtable();

    private PrefStore(final MIDlet midlet) throws IOException, RecordStoreException {
        super();

        load();
    }

    /**
     * Retrieve a Boolean preference value. If an error occurs or the value
     * could not be found, <code>defaultValue</code> will be returned.
     */
    public final boolean getBoolean(final String name, final boolean defaultValue) {

        String v = getString(name);

        if (v != null) {
            // Only "true" or "1" read as true; any other stored text, such as "yes", gives false
            // rather than the default.
            return (v.equals("true") || v.equals("1"));
        }

        return defaultValue;

    }

    /**
     * Synchronized so two threads cannot both see null and build two instances; the midlet
     * argument matters only on the first call, and later calls return the existing instance.
     */
    public final static synchronized PrefStore getInstance(final MIDlet midlet) throws
        IOException,
            RecordStoreException {
        if (instance == null) {
            instance = new PrefStore(midlet);
        }
        return instance;
    }

    /**
     * Retrieve a Integer preference value. If an error occurs or the value
     * could not be found, <code>defaultValue</code> will be returned.
     */
    public final int getInt(final String name, final int defaultValue) {

        String s = getString(name);

        if (s != null) {
            try {
                // A stored value such as "12a" fails to parse and falls back to defaultValue, the
                // same result as a missing key.
                return Integer.parseInt(s);
            }
            catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        return defaultValue;

    }

    private synchronized String getString(final String name) {
        return (String) values.get(name);
    }

    private synchronized void load() throws IOException, RecordStoreException {
        RecordStore rs = null;
        
        DataInputStream dis = null;

        // Reset before reading so the table reflects only what the record holds.
        dirty = false;
        values.clear();

        try {
            // Try to open the named record store.
            rs = RecordStore.openRecordStore("Prefs", true);

            // A new store gets one empty record so that record ID 1 exists for save to overwrite
            // with setRecord.
            if (rs.getNumRecords() == 0) {
                // Empty record store
                rs.addRecord(null, 0, 0);
            }
            else {
                byte[] data = rs.getRecord(1);
                // The empty placeholder record comes back as null, which leaves the table empty.
                if (data != null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);
                    // The count comes first, then that many key/value pairs in the order save
                    // wrote them; a truncated record throws an IOException out of load.
                    int n = dis.readInt();
                    while (n-- > 0) {
                        String key = dis.readUTF();
                        String value = dis.readUTF();
                        values.put(key, value);
                    }
                }
            }
        }
        finally {
            
            if (dis != null) {
                try {
                    dis.close();
                }
                catch (Exception e) {
                    // ignore
                }
            }
            
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                }
                catch (Exception e) {
                    //  ignore
                }
            }
        }
    }

    /**
     * Save the preferences.
     */
    public final synchronized void save(final boolean force) throws IOException, RecordStoreException {

        // With force false and no puts since load, nothing is written.
        if (!dirty && !force) {
            return;
        }

        RecordStore rs = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            // The size is written before the pairs so load knows how many readUTF pairs to expect;
            // Hashtable key order is not fixed, so pair order can differ between saves.
            dos.writeInt(values.size());

            Enumeration keys = values.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = values.get(key).toString();

                dos.writeUTF(key);
                dos.writeUTF(value);
            }

            byte[] data = baos.toByteArray();

            // Open the record store
            rs = RecordStore.openRecordStore("Prefs", false);

            // Overwrite previous record
            rs.setRecord(1, data, 0, data.length);
        }
        finally {
            try {
                dos.close();
            }
            catch (Exception e) {
                // ignore
            }

            if (rs != null) {
                try {
                    rs.closeRecordStore();
                }
                catch (Exception e) {
                    // ignore
                }
            }
        }

    }

    /**
     * Set a Boolean preference value.
     */
    public final void setBoolean(final String name, final boolean value) {
        putString(name, (value ? "true" : "false"));
    }

    /**
     * Set a Integer preference value.
     */
    public final void setInt(final String name, final int value) {
        putString(name, Integer.toString(value));
    }

    public final synchronized boolean putString(final String name, final String value) {

        // Returns false only when both name and value are null; otherwise the pair is stored and
        // the table is marked dirty.
        if (name == null && value == null) {
            return false;
        }

        values.put(name, value);
        dirty = true;

        return true;

    }

}
