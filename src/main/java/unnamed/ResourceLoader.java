package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

/**
 * Loads resources by id (an index into GameResources.resourcePaths) and caches what it loaded in
 * numbered groups, so a screen can drop a whole group when it is torn down. Group 0 holds the
 * preload table entries (Draw.preload, Engine.unloadResources), groups 1 and 2 the menu overlays
 * (applyOverlay), group 3 the models loaded by id, group 4 the textures, and group id >> 8 the
 * overlay that node ids of 256 and above are found in (group 5: /fx.m3g).
 */
public final class ResourceLoader {
    private final Hashtable cache = new Hashtable();
    private final Hashtable groupOf = new Hashtable();

    public static Image loadImage(int id) {
        try {
            return Image.createImage(GameResources.resourcePaths[id]);
        } catch (IOException e) {
            throw new RuntimeException(GameResources.resourcePaths[id] + ": " + e);
        }
    }

    public byte[] loadBytes(int id) {
        InputStream in = openStream(id);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(GameResources.resourcePaths[id] + ": " + e);
        }
    }

    public Image2D loadImage2D(int id) {
        Object3D[] roots = (Object3D[]) load(id, 4);
        for (int i = 0; i < roots.length; i++) {
            if (roots[i] instanceof Image2D) {
                return (Image2D) roots[i];
            }
        }
        return null;
    }

    /**
     * A fresh, unparented copy on every call. Ids below the resource count load that .m3g file;
     * larger ids are user ids found in the overlays of group id >> 8 (group 5 reads /fx.m3g).
     */
    public Node loadNode(int id) {
        if (id < GameResources.resourcePaths.length) {
            return (Node) firstNode(id, 3).duplicate();
        }
        int group = id >> 8;
        Object3D found = null;
        for (Enumeration e = groupOf.keys(); found == null && e.hasMoreElements(); ) {
            Object key = e.nextElement();
            if (((Integer) groupOf.get(key)).intValue() == group && cache.get(key) instanceof Object3D[]) {
                found = firstNode(((Integer) key).intValue(), group).find(id);
            }
        }
        if (found == null) {
            found = firstNode(49, group).find(id);
        }
        return found == null ? null : (Node) found.duplicate();
    }

    /** The root of an .m3g scene; a World's children move to a Group, since a World cannot be a child. */
    public Node loadWorldNode(int id) {
        Node root = (Node) firstNode(id, 3).duplicate();
        if (root instanceof World) {
            World world = (World) root;
            Group group = new Group();
            while (world.getChildCount() > 0) {
                Node child = world.getChild(0);
                world.removeChild(child);
                group.addChild(child);
            }
            root = group;
        }
        return root;
    }

    public InputStream openStream(int id) {
        InputStream in = getClass().getResourceAsStream(GameResources.resourcePaths[id]);
        if (in == null) {
            throw new RuntimeException("missing resource " + GameResources.resourcePaths[id]);
        }
        return in;
    }

    public void applyOverlay(int resId, int group) {
        load(resId, group);
    }

    public synchronized void resetGroup(int group) {
        for (Enumeration e = groupOf.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            if (((Integer) groupOf.get(key)).intValue() == group) {
                groupOf.remove(key);
                cache.remove(key);
            }
        }
    }

    /**
     * The cached content of resource id, loaded into the group if absent: an lcdui Image for a .png,
     * the loaded objects for an .m3g, the bytes otherwise.
     */
    synchronized Object load(int id, int group) {
        Integer key = new Integer(id);
        Object value = cache.get(key);
        if (value == null) {
            String path = GameResources.resourcePaths[id];
            if (path.endsWith(".png")) {
                value = loadImage(id);
            } else if (path.endsWith(".m3g")) {
                try {
                    value = Loader.load(path);
                } catch (IOException e) {
                    throw new RuntimeException(path + ": " + e);
                }
            } else {
                value = loadBytes(id);
            }
            cache.put(key, value);
            groupOf.put(key, new Integer(group));
        }
        return value;
    }

    // Drops one cached resource, whatever its group.
    synchronized void unload(int id) {
        cache.remove(new Integer(id));
        groupOf.remove(new Integer(id));
    }

    private Node firstNode(int id, int group) {
        Object3D[] roots = (Object3D[]) load(id, group);
        for (int i = 0; i < roots.length; i++) {
            if (roots[i] instanceof Node) {
                return (Node) roots[i];
            }
        }
        throw new RuntimeException("no node in " + GameResources.resourcePaths[id]);
    }
}
