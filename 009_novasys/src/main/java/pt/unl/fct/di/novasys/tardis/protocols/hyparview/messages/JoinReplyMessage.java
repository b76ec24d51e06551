/*
 * Message holding one node reference, set at construction and returned by getNode.
 */
package pt.unl.fct.di.novasys.tardis.protocols.hyparview.messages;

import peernet.core.Node;

public class JoinReplyMessage {
    private final Node n;

    public JoinReplyMessage(Node n) {
        this.n = n;
    }
	
	public Node getNode() {
		return n;
	}
}
