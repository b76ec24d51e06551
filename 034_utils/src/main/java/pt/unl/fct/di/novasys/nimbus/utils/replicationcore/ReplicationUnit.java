/*
 * Two replication granularities, keyspace and collection. Each travels as its constant name in
 * UTF-8 and is read back through valueOf, so renaming a constant breaks decoding. An unknown name
 * makes valueOf throw IllegalArgumentException.
 */
package pt.unl.fct.di.novasys.nimbus.utils.replicationcore;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

public enum ReplicationUnit {

    KEYSPACE,
    COLLECTION;

    public static ISerializer<ReplicationUnit> serializer = new ISerializer<ReplicationUnit>() {
        @Override
        public void serialize(ReplicationUnit type, ByteBuf out) throws IOException {
            Utils.encodeUTF8(type.name(), out);
        }

        @Override
        public ReplicationUnit deserialize(ByteBuf in) throws IOException {
            String name = Utils.decodeUTF8(in);
            return ReplicationUnit.valueOf(name);
        }
    };

}
