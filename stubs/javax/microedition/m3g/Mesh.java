/*
 * Stand-in for the phone's M3G (JSR-184) javax.microedition.m3g.Mesh: a node with one appearance
 * per submesh (the vertex data is not kept, since nothing is drawn).
 */
package javax.microedition.m3g;

public class Mesh extends Node {
    private final Appearance[] appearances;

    public Mesh(int submeshCount) {
        appearances = new Appearance[submeshCount];
    }

    public int getSubmeshCount() {
        return appearances.length;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }
}
