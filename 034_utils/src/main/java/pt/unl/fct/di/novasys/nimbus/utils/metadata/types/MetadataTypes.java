/*
 * Kinds of metadata that requests and replies name, with a serializer that writes each constant as
 * its UTF-8 name.
 */
package pt.unl.fct.di.novasys.nimbus.utils.metadata.types;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.crdts.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public enum MetadataTypes {

	CHECKSUM, FULL_STATE, REPAIR_STATE, REPAIRED_STATE;
	
	public static ISerializer<MetadataTypes> serializer = new ISerializer<MetadataTypes>() {

		@Override
		public void serialize(MetadataTypes type, ByteBuf out) throws IOException {
			Utils.encodeUTF8(type.name(), out);

		}

		@Override
		public MetadataTypes deserialize(ByteBuf in) throws IOException {
			String name = Utils.decodeUTF8(in);
			// valueOf needs the exact constant name, so any other string throws
			// IllegalArgumentException.
			return MetadataTypes.valueOf(name);
		}
	};

}
