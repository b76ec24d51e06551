/*
 * Names a collection within a keyspace, and travels on the wire as the single string
 * keyspace:collection. The serializer writes toString and reads it back through fromString, so a
 * name containing a colon cannot round-trip.
 */
package pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils;

import static pt.unl.fct.di.novasys.babel.protocols.byz_metadata.utils.Serializers.stringSerializer;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Objects;

import pt.unl.fct.di.novasys.network.ISerializer;

public record Topic(String keyspace, String collection) {

    public static final ISerializer<Topic> serializer = new ISerializer<>() {
        @Override
        public void serialize(Topic topic, ByteBuf byteBuf) throws IOException {
            stringSerializer.serialize(topic.toString(), byteBuf);
        }

        @Override
        public Topic deserialize(ByteBuf byteBuf) throws IOException {
            String topicString = stringSerializer.deserialize(byteBuf);
            return Topic.fromString(topicString);
        }
    };

    public static Topic fromString(String topic) {
        // split drops trailing empty parts. So "ks:" gives one part and throws, and "a:b:c" gives
        // three parts and throws too, while ":c" gives an empty keyspace and is accepted.
        String[] parts = topic.split(":");
        if (parts.length != 2) throw new IllegalArgumentException("Invalid topic format. Expected 'keyspace:collection'");
        return new Topic(parts[0], parts[1]);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object instanceof Topic(String k, String c)) {
            return Objects.equals(keyspace, k) && Objects.equals(collection, c);
        }
        else return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyspace, collection);
    }

    @Override
    public String toString() {
        return String.format("%s:%s", keyspace, collection);
    }
}
