package pt.unl.fct.di.novasys.nimbus.utils.crdts;

import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;

/**
 * Pairs a CRDT's type-and-key with its instance; no setters, so neither field changes after
 * construction.
 */
public class CRDTPair {
	
	private CRDTTypeKeyPair key;
	private GenericCRDT value;

	public CRDTPair(CRDTTypeKeyPair key, GenericCRDT value) {
		super();
		this.key = key;
		this.value = value;
	}

	public CRDTTypeKeyPair getKey() {
		return key;
	}

	public GenericCRDT getValue() {
		return value;
	}
	
}
