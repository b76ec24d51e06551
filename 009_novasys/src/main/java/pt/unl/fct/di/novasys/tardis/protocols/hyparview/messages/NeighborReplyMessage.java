/*
 * Message pairing a node with a boolean verdict; the constructor's accepted flag is what
 * wasAccepted returns.
 */
package pt.unl.fct.di.novasys.tardis.protocols.hyparview.messages;

import peernet.core.Node;

public class NeighborReplyMessage {

    private final Node n;

    private final boolean reply;

    public NeighborReplyMessage (Node n, boolean accepted) {
        this.n = n;
        this.reply = accepted;
    }
	
	public Node getNode() {
		return n;
	}
	
	public boolean wasAccepted() {
		return reply;
	}
}
