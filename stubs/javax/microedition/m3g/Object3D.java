/*
 * Stand-in for the phone's M3G (JSR-184) javax.microedition.m3g.Object3D: no registry serves M3G,
 * so this keeps the scene-graph bookkeeping the game computes with (user ids, find, duplicate,
 * animate) and renders nothing.
 */
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {
    private int userID;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** Returns this object if it has the id, else the first match among its references. */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    /** A copy of this object; groups copy their children too. */
    public Object3D duplicate() {
        try {
            Object3D copy = (Object3D) clone();
            copy.duplicated(this);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** Lets a subclass deepen a shallow clone. */
    void duplicated(Object3D original) {
    }

    /** No keyframe data exists in the stand-in: nothing moves, and 0 means valid forever. */
    public int animate(int time) {
        return 0;
    }
}
