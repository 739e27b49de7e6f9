import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the entries of one resource archive. An archive is a folder of plain files on the class
 * path: the entry "/m.png" of "/oe.pak" is the resource "/oe.pak/m.png".
 */
public class ResourceLoader {
    String archive;

    /**
     * Every caller passes true for inJar: the archive ships inside the MIDlet jar.
     */
    public ResourceLoader(String archive, boolean inJar) {
        this.archive = archive;
    }

    private InputStream open(String name) {
        return getClass().getResourceAsStream(archive + name);
    }

    /**
     * Returns 0 when the archive holds the entry and -1 when it does not.
     */
    public int indexOf(String name) {
        InputStream in = open(name);
        if (in == null) {
            return -1;
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        return 0;
    }

    /**
     * Returns null when the entry is missing or unreadable.
     */
    public byte[] loadBytes(String name) {
        InputStream in = open(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public Image loadImage(String name) {
        byte[] data = loadBytes(name);
        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Decodes the entry as UTF-8.
     */
    public String loadText(String name) {
        byte[] data = loadBytes(name);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
