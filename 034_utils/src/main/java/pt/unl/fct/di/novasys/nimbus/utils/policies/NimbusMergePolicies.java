/*
 * Merge policies for conflicting writes, written to the wire by constant name.
 */
package pt.unl.fct.di.novasys.nimbus.utils.policies;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public enum NimbusMergePolicies {
	
	
	NO_CONFLICT,
	
	//Latest written wins
	LWW;
	
	
	/**
	 * Writes the policy as its name in UTF-8.
	 */
	public static ISerializer<NimbusMergePolicies> serializer = new ISerializer<NimbusMergePolicies>() {
		
		@Override
		public void serialize(NimbusMergePolicies policy, ByteBuf out) throws IOException {
			// The enum does not override toString, so this writes the same text as name().
			Utils.encodeUTF8(policy.toString(), out);
		}

		@Override
		public NimbusMergePolicies deserialize(ByteBuf in) throws IOException {
			// Decoding matches by name, so renaming a constant stops older encoded values from
			// reading; an unknown name makes valueOf throw.
			return NimbusMergePolicies.valueOf(Utils.decodeUTF8(in));
		}
		
	};

}
