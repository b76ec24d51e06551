/*
 * Binary tree node with a zero child, a one child and an optional KBucket value. The no-argument
 * constructor leaves all three null.
 */
package pt.unl.fct.di.novasys.babel.protocols.kademlia.routingTable;

public class KNode {

    private KNode zero;
    private KNode one;
    private KBucket value;

    public KNode() {
        this.zero = null;
        this.one = null;
        this.value = null;
    }

    public KNode(KBucket value) {
        this();
        this.value = value;
    }

    public KNode getZero() {
        return zero;
    }

    public void setZero(KNode zero) {
        this.zero = zero;
    }

    public KNode getOne() {
        return one;
    }

    public void setOne(KNode one) {
        this.one = one;
    }

    public KBucket getValue() {
        return value;
    }

    public void setValue(KBucket value) {
        this.value = value;
    }

    /**
     * Leaf status depends only on the children, so a leaf may still have a null value.
     */
    public boolean isLeaf(){
        return zero == null && one == null;
    }
}
