package pt.unl.fct.di.novasys.nimbus.utils.policies;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Only OWNER exists, so every encoded value is its name; new constants keep old encodings readable
 * because decoding is by name.
 */
public enum NimbusReplicationPolicies {
	
	
	
	//Replicates an object to the client that runs the "createRemote" operation
	//This object should only exist in the client and in the data type store of the local node
	OWNER;
	
	
	
	/**
	 * Writes the policy as its name in UTF-8.
	 */
	public static ISerializer<NimbusReplicationPolicies> serializer = new ISerializer<NimbusReplicationPolicies>() {
		
		@Override
		public void serialize(NimbusReplicationPolicies policy, ByteBuf out) throws IOException {
			// toString gives the name only while OWNER does not override it; valueOf on decode
			// needs that exact name.
			Utils.encodeUTF8(policy.toString(), out);
		}

		@Override
		public NimbusReplicationPolicies deserialize(ByteBuf in) throws IOException {
			return NimbusReplicationPolicies.valueOf(Utils.decodeUTF8(in));
		}
		
	};

}
