/*
 * A vertex of the causality graph whose identity is its id alone: equals and hashCode use only the
 * id, while compareTo orders nodes by their label. The predecessor set can be replaced or reset.
 * The successor set is fixed for the node's life, and callers fill it through getSuccessors. Type
 * and label can be changed only from within the package.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.dag.ds;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import pt.unl.fct.di.novasys.babel.bft_crdts.labels.OrderedCausalLabel;
import pt.unl.fct.di.novasys.babel.bft_crdts.labels.implementations.prime.PrimeLabel;
import pt.unl.fct.di.novasys.network.data.Bytes;

public class Node implements Comparable<Node> {
	public enum Type {
		OPERATION,
		TICKET,
		PSEUDO_TICKET,
		DEP_FROM_TICKET,
	}

	private final Bytes id;
	/**
	 * Not final, because setPredecessors and clearPredecessors replace the whole set instead of
	 * editing it.
	 */
	private Set<Node> predecessors;
	private final String collection;
	private final Set<Node> successors = new HashSet<>();
	private OrderedCausalLabel label;
	private Type type;

	Node(Bytes id, Set<Node> predecessors, String collection, Type type, OrderedCausalLabel label) {
		this.id = id;
		this.predecessors = predecessors;
		this.collection = collection;
		this.type = type;
		this.label = label;
	}

	Node(Bytes id, String collection, Type type, OrderedCausalLabel label) {
		// Starts with its own empty, mutable predecessor set, so edges can be added later through
		// getPredecessors.
		this(id, new HashSet<>(), collection, type, label);
	}

	public Bytes getId() {
		return id;
	}

	public Set<Node> getPredecessors() {
		return predecessors;
	}

	public void setPredecessors(Set<Node> predecessors) {
		this.predecessors = predecessors;
	}

	public void clearPredecessors() {
		// Assigns a new set instead of clearing the old one, so a set returned earlier by
		// getPredecessors or passed to setPredecessors keeps its contents.
		this.predecessors = new HashSet<>();
	}

	public Set<Node> getSuccessors() {
		return successors;
	}

	public String getCollection() {
		return collection;
	}

	public Type getType() {
		return type;
	}

	public OrderedCausalLabel getLabel() {
		return label;
	}

	/**
	 * Accepts only a PrimeLabel, although the field and the constructors take any
	 * OrderedCausalLabel.
	 */
	void setLabel(PrimeLabel label) {
		this.label = label;
	}

	void setType(Type type) {
		this.type = type;
	}

	@Override
	public int compareTo(Node o) {
		// Ordering uses the label and equality uses the id, so a sorted collection treats two
		// different nodes with equal labels as one entry. A node with a null label throws
		// NullPointerException here.
		return label.compareTo(o.label);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) return true;
		if (!(object instanceof Node node)) return false;
        return Objects.equals(id, node.id);
    }
	
	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
	
	@Override
	public String toString() {
		return id.toString();
	}
}
