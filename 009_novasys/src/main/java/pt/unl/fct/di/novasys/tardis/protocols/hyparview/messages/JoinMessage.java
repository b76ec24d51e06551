/*
 * Message holding the new node, fixed at construction and read back through getNewNode.
 */
package pt.unl.fct.di.novasys.tardis.protocols.hyparview.messages;

import peernet.core.Node;

public class JoinMessage {
    
    private final Node newNode;

    public JoinMessage(Node n) {
        this.newNode = n;
    }
	
	public Node getNewNode() {
		return newNode;
	}
}
