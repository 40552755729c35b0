/*
 * Stand-in for the phone's M3G (JSR-184) javax.microedition.m3g.Loader. It does not parse the M3G
 * format: the game's art is missing, so every load returns a blank placeholder — a root whose
 * find(userID) yields an empty Group with that id (the same one each time) — and a 1 x 1 Image2D
 * for callers that look for a texture.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class Loader {
    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("not found: " + name);
        }
        in.close();
        return placeholder();
    }

    public static Object3D[] load(byte[] data, int offset) throws IOException {
        return placeholder();
    }

    private static Object3D[] placeholder() {
        return new Object3D[] {new Placeholder(), new Image2D(Image2D.RGB, 1, 1)};
    }

    /** The blank scene root: hands out one empty Group per user id. */
    static final class Placeholder extends Group {
        private Hashtable made = new Hashtable();

        public Object3D find(int userID) {
            Object3D found = super.find(userID);
            if (found != null) {
                return found;
            }
            Integer key = new Integer(userID);
            Group group = (Group) made.get(key);
            if (group == null) {
                group = new Group();
                group.setUserID(userID);
                made.put(key, group);
            }
            return group;
        }

        void duplicated(Object3D original) {
            super.duplicated(original);
            made = new Hashtable();
        }
    }
}
