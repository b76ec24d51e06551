/*
 * Round-trips CRDTTags through its serializer with and without coordinates.
 */
package pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

class CRDTTagsTest {

    @Test
    void tagsWithAndWithoutPositionSurviveTheWire() throws Exception {
        ByteBuf buf = Unpooled.buffer();
        CRDTTags timedOnly = new CRDTTags(1234L, null);
        CRDTTags placed = new CRDTTags(99L, new Coordinates(38.66, -9.2));
        // Both are written back to back into one buffer, so each deserialize must consume exactly
        // its own bytes for the second to read correctly.
        CRDTTags.serializer.serialize(timedOnly, buf);
        CRDTTags.serializer.serialize(placed, buf);
        assertEquals(timedOnly, CRDTTags.serializer.deserialize(buf));
        assertEquals(placed, CRDTTags.serializer.deserialize(buf));
    }
}
