/*
 * Lists the kinds of metadata exchange and serializes each by its constant name as a UTF-8 string,
 * not by ordinal.
 */
package pt.unl.fct.di.novasys.nimbus.metadata.simple.utils;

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
			// valueOf throws IllegalArgumentException if the received name matches none of the
			// four constants.
			return MetadataTypes.valueOf(name);
		}
	};
}
