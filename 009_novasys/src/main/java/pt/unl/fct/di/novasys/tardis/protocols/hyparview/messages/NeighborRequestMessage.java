/*
 * Message holding a node and a priority flag, both set at construction; isPriorityary returns the
 * flag unchanged.
 */
package pt.unl.fct.di.novasys.tardis.protocols.hyparview.messages;

import peernet.core.Node;

public class NeighborRequestMessage {
    private final Node n;
    private boolean priority;

    public NeighborRequestMessage(Node n, boolean priority) {
        this.n = n;
        this.priority = priority;
    }
	
	public Node getNode() {
		return n;
	}
	
	public boolean isPriorityary() {
		return priority;
	}
	
}
