/*
 * Message carrying a node sample and a sequence number, with a fixed original sender plus a sender
 * and hop counter that change in place as it is passed on.
 */
package pt.unl.fct.di.novasys.tardis.protocols.hyparview.messages;

import java.util.HashSet;

import peernet.core.Node;

public class ShuffleMessage {
    
    private final Node originalSender;
    private final int sequenceNumber;
    private Node sender;

    private short ttl;
    private final Node[] sample;

    public ShuffleMessage(int seqnumb, Node sender, short ttl, HashSet<Node> sample) {
        // Both senders start as the same node, and only changeSender later moves sender away from
        // it.
        this.originalSender = sender;
        this.sequenceNumber = seqnumb;
        this.sender = sender;
        this.ttl = ttl;

        this.sample = sample.toArray(new Node[sample.size()]);
    }

    public ShuffleMessage(int seqnumb, Node sender, short ttl, Node[] sample) {
        this.originalSender = sender;
        this.sequenceNumber = seqnumb;
        this.sender = sender;
        this.ttl = ttl;
        
        // Shallow clone: later writes to the caller's array do not reach this message, but the
        // nodes are shared.
        this.sample = sample.clone();
    } 
		
	public int getSequencenumber() {
		return sequenceNumber;
	}

    public Node getOriginalSender() {
        return originalSender;
    }

	public Node getSender() {
		return sender;
	}

    public ShuffleMessage changeSender(Node n) {
        this.sender = n;
        return this;
    }

	/**
	 * Pre-decrement, so a ttl of 1 returns 0.
	 */
	public short decreaseTTL() {
        return --ttl;
    }

    public short getTTL() {
        return ttl;
    }
	
	public Node[] getSample() {
		return sample;
	}

}
