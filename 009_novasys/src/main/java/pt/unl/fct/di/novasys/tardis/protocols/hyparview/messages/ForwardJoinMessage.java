/*
 * Message that carries a new node through repeated forwards, with a hop counter and a sender that
 * are both updated in place.
 */
package pt.unl.fct.di.novasys.tardis.protocols.hyparview.messages;

import peernet.core.Node;

public class ForwardJoinMessage implements Cloneable {

    private Node sender;
    private short ttl;

    private final Node newNode;

    public ForwardJoinMessage(Node sender, short ttl, Node newNode) {
        this.sender = sender;
        this.ttl = ttl;
        this.newNode = newNode;
    }
	
	public Node getSender() {
		return sender;
	}

    public short getTTL() {
        return ttl;
    }

    /**
     * Pre-decrement: a ttl of 3 becomes 2, and 2 is returned.
     */
    public short decrementTTL() {
        return --ttl;
    }
	
	public Node getNewNode() {
		return newNode;
	}
	
	/**
	 * Mutates and returns this same instance, so calls can be chained.
	 */
	public ForwardJoinMessage changeSender(Node s) {
		sender = s;
		return this;
	}
}
