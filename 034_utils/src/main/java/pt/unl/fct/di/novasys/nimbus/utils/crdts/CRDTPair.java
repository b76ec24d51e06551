package pt.unl.fct.di.novasys.nimbus.utils.crdts;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.generic.GenericCRDT;
import pt.unl.fct.di.novasys.babel.crdts.utils.CRDTTypeKeyPair;
import pt.unl.fct.di.novasys.babel.crdts.utils.datatypes.Serializable;

/**
 * Pairs a CRDT's type-and-key with its instance; no setters, so neither field changes after
 * construction.
 */
public class CRDTPair implements Serializable {
	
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

	/**
	 * The key followed by the CRDT, so a map entry passes as a storable operation value.
	 */
	@Override
	public void serialize(ByteBuf out) throws IOException {
		key.serialize(out);
		value.serialize(out);
	}
	
}
