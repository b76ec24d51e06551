/*
 * Message holding one node reference, fixed at construction and read back through getNode.
 */
package pt.unl.fct.di.novasys.tardis.protocols.hyparview.messages;

import peernet.core.Node;

public class DisconnectMessage {
    private final Node n;

    public DisconnectMessage(Node n) {
        this.n = n;
    }
	
	public Node getNode() {
		return n;
	}
}
