/*
 * Reply whose fields are all final, carrying a sequence number, its sender and an array of nodes,
 * built either from a set or from an array.
 */
package pt.unl.fct.di.novasys.tardis.protocols.hyparview.messages;

import java.util.Set;

import peernet.core.Node;

public class ShuffleReplyMessage {
    
	private final int sequenceNumber;
    private final Node sender;
    private final Node[] sample;

    public ShuffleReplyMessage(int seqnumb, Node sender, Set<Node> sample) {
        super();

        this.sequenceNumber = seqnumb;
        this.sender = sender;
        // The set is copied into a fresh array, so later changes to the set leave this message's
        // sample unchanged.
        this.sample = sample.toArray(new Node[sample.size()]);
    }

    public ShuffleReplyMessage(int seqnumb, Node sender, Node[] sample) {
        super();

        this.sequenceNumber = seqnumb;
        this.sender = sender;
        this.sample = sample.clone();
    }
	
	public int getSequenceNumber() {
		return sequenceNumber;
	}
	
	public Node getSender() {
		return sender;
	}
	
	public Node[] getSample() {
		return sample;
	}
	
}
