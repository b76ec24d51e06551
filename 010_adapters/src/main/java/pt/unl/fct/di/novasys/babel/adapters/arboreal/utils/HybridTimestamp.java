/*
 * An immutable hybrid clock value ordered first by physical time, then by the logical counter. max
 * picks between two values using compareTo. The serializer writes the value as two longs, 16
 * bytes, physical first.
 */
package pt.unl.fct.di.novasys.babel.adapters.arboreal.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Hybrid logical clock value: physical time in milliseconds and a logical counter that orders
 * events within the same millisecond.
 */
public class HybridTimestamp implements Comparable<HybridTimestamp> {
    private final long physical;
    private final long logical;

    public HybridTimestamp(long physical, long logical) {
        this.physical = physical;
        this.logical = logical;
    }

    public long getPhysical() {
        return physical;
    }

    public long getLogical() {
        return logical;
    }

    /**
     * The later of the two timestamps.
     */
    public HybridTimestamp max(HybridTimestamp other) {
        // Ties return this. Example: (5,2) against (5,3) has equal physical parts, and logical 2 <
        // 3, so other is returned.
        return compareTo(other) >= 0 ? this : other;
    }

    @Override
    public int compareTo(HybridTimestamp other) {
        int c = Long.compare(physical, other.physical);
        // The logical counter only decides when the physical times are equal.
        return c != 0 ? c : Long.compare(logical, other.logical);
    }

    public static ISerializer<HybridTimestamp> serializer = new ISerializer<HybridTimestamp>() {
        @Override
        public void serialize(HybridTimestamp hlc, ByteBuf out) throws IOException {
            out.writeLong(hlc.physical);
            out.writeLong(hlc.logical);
        }

        @Override
        public HybridTimestamp deserialize(ByteBuf in) throws IOException {
            // Java evaluates arguments left to right, so the first long read becomes physical,
            // matching the write order.
            return new HybridTimestamp(in.readLong(), in.readLong());
        }
    };
}
