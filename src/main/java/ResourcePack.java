import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * A folder of the jar, such as /common or /stage. Its file list.txt names its files, one path
 * such as /m0.png per line.
 */
public final class ResourcePack {
    String folder;
    Vector files = new Vector();

    public ResourcePack(String folder) {
        this.folder = folder;
        String list = new String(readAll(folder + "/list.txt"));
        int start = 0;
        for (int i = 0; i <= list.length(); i++) {
            if (i == list.length() || list.charAt(i) == '\n') {
                String line = list.substring(start, i).trim();
                if (line.length() > 0) {
                    this.files.addElement(line);
                }
                start = i + 1;
            }
        }
    }

    /**
     * The path's place in the file list, or -1 when the pack does not hold it.
     */
    public final int indexOf(String path) {
        return this.files.indexOf(path);
    }

    public final Image loadImage(String path) {
        try {
            return Image.createImage(this.folder + path);
        } catch (IOException e) {
            throw new RuntimeException(this.folder + path);
        }
    }

    /**
     * The whole of a resource of the jar.
     */
    static byte[] readAll(String path) {
        InputStream in = ResourcePack.class.getResourceAsStream(path);
        if (in == null) {
            throw new RuntimeException(path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }
}
