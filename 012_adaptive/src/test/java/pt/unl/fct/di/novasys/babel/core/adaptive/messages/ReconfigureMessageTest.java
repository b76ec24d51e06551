/*
 * Round-trips a ReconfigureMessage through its serializer with one value of each supported type,
 * checking that names, values and runtime classes all survive. It then checks that an unsupported
 * value type and an unknown tag byte are both rejected.
 */
package pt.unl.fct.di.novasys.babel.core.adaptive.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReconfigureMessageTest {

    @Test
    void valuesKeepTheirExactTypeOverTheWire() throws Exception {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("fanout", 6);
        fields.put("period", 2500L);
        fields.put("ttl", (short) 3);
        fields.put("flag", (byte) 1);
        fields.put("enabled", true);
        fields.put("ratio", 0.75);
        fields.put("loss", 0.5f);
        fields.put("mode", 'x');
        // A non-ASCII character makes the string's UTF-8 byte length differ from its char count.
        fields.put("name", "gossip-ç");

        ByteBuf buf = Unpooled.buffer();
        ReconfigureMessage.serializer.serialize(new ReconfigureMessage(fields), buf);
        ReconfigureMessage back = ReconfigureMessage.serializer.deserialize(buf);

        // Decoding must consume every byte that was written.
        assertEquals(0, buf.readableBytes());
        // equals on boxed values also compares their classes: an Integer never comes back as a Long.
        assertEquals(fields, back.getFields());
        for (Map.Entry<String, Object> e : back.getFields().entrySet())
            assertEquals(fields.get(e.getKey()).getClass(), e.getValue().getClass(), e.getKey());
    }

    @Test
    void unsupportedValueTypeIsRefused() {
        // A List value has no tag, so serialization throws.
        ReconfigureMessage msg = new ReconfigureMessage(Map.of("peers", List.of(1, 2)));
        assertThrows(IOException.class, () -> ReconfigureMessage.serializer.serialize(msg, Unpooled.buffer()));

        // The bytes are a count of 1, a name length of 1, the name 'a', and then tag 42, which
        // matches none of the nine tags.
        ByteBuf badTag = Unpooled.buffer().writeInt(1).writeInt(1).writeByte('a').writeByte(42);
        assertThrows(IOException.class, () -> ReconfigureMessage.serializer.deserialize(badTag));
    }
}
