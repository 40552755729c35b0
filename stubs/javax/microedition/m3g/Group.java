/*
 * Stand-in for the phone's M3G (JSR-184) javax.microedition.m3g.Group: an ordered list of child
 * nodes; find and duplicate walk the children.
 */
package javax.microedition.m3g;

import java.util.Vector;

/**
 * Keeps child nodes in insertion order and sets each child's parent link, which removeChild
 * clears. Unlike M3G, a null child throws IllegalArgumentException rather than
 * NullPointerException. Adding an ancestor of this group is not refused.
 */
public class Group extends Node {
    private Vector children = new Vector();

    public void addChild(Node child) {
        if (child == null || child == this || child instanceof World) {
            throw new IllegalArgumentException();
        }
        if (child.parent != null && child.parent != this) {
            throw new IllegalArgumentException("node already has a parent");
        }
        if (child.parent == null) {
            children.addElement(child);
            child.parent = this;
        }
    }

    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) {
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public Object3D find(int userID) {
        if (getUserID() == userID) {
            return this;
        }
        for (int i = 0; i < children.size(); i++) {
            Object3D found = ((Node) children.elementAt(i)).find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    void duplicated(Object3D original) {
        super.duplicated(original);
        Vector old = children;
        children = new Vector();
        for (int i = 0; i < old.size(); i++) {
            addChild((Node) ((Node) old.elementAt(i)).duplicate());
        }
    }
}
