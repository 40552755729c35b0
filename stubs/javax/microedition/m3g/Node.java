/*
 * Stand-in for the phone's M3G (JSR-184) javax.microedition.m3g.Node: parent link, rendering
 * enable flag, alpha factor, scope and the transform between two nodes of one tree.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    private boolean renderingEnabled = true;
    private float alphaFactor = 1f;
    private int scope = -1;

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    public void setAlphaFactor(float alphaFactor) {
        this.alphaFactor = alphaFactor;
    }

    public float getAlphaFactor() {
        return alphaFactor;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public int getScope() {
        return scope;
    }

    /**
     * Sets transform to the matrix that takes this node's coordinates into target's. Returns false
     * when the two are not in one tree.
     */
    public boolean getTransformTo(Node target, Transform transform) {
        if (root() != target.root()) {
            return false;
        }
        Transform mine = toRoot(this);
        Transform theirs = toRoot(target);
        theirs.invert();
        theirs.postMultiply(mine);
        transform.set(theirs);
        return true;
    }

    private Node root() {
        Node n = this;
        while (n.parent != null) {
            n = n.parent;
        }
        return n;
    }

    private static Transform toRoot(Node node) {
        Transform result = new Transform();
        Transform local = new Transform();
        for (Node n = node; n != null; n = n.parent) {
            n.getCompositeTransform(local);
            local.postMultiply(result);
            result.set(local);
        }
        return result;
    }

    void duplicated(Object3D original) {
        super.duplicated(original);
        parent = null;
    }
}
