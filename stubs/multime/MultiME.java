/*
 * Stand-in for the multi-MIDlet bundler's runtime class multime.MultiME. The tag argument names
 * the calling class only; resources, record stores and images are those of the one suite, so each
 * call hands on to MIDP unchanged.
 */
package multime;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MultiME {

    /** Called from every static initialiser; nothing to record. */
    public static void classLoaded(String tag) {
    }

    /**
     * Callers pass classes of the platform, which find nothing, so the resource is looked up
     * through a class of the suite; the name is made absolute. Null when absent.
     */
    public static InputStream getResourceAsStream(Class owner, String name, String tag) {
        return MultiME.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
    }

    public static RecordStore openRecordStore(String name, boolean create, String tag)
            throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    public static void deleteRecordStore(String name, String tag) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    /** Never null: an empty array when the suite has no stores. */
    public static String[] listRecordStores(String tag) {
        String[] names = RecordStore.listRecordStores();
        return names == null ? new String[0] : names;
    }

    /** Throws IOException when the image is absent. */
    public static Image createImage(String name, String tag) throws IOException {
        return Image.createImage(name);
    }
}
