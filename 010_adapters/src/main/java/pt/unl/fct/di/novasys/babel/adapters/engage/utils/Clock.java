/*
 * A vector clock kept in a TreeMap, so entries iterate in sorted node-id order and equal clocks
 * serialize to the same bytes. increment adds one to a node's counter, and merge takes the
 * pointwise maximum into this clock while leaving the other unchanged. The serializer writes an
 * int count followed by pairs of a UTF-8 node id and a long.
 */
package pt.unl.fct.di.novasys.babel.adapters.engage.utils;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import pt.unl.fct.di.novasys.babel.protocols.storage.utils.Utils;
import pt.unl.fct.di.novasys.network.ISerializer;

/**
 * Vector clock: one counter per node id. A missing entry counts as zero.
 */
public class Clock {
    private final Map<String, Long> entries = new TreeMap<>();

    public Clock() {
    }

    public long get(String node) {
        return entries.getOrDefault(node, 0L);
    }

    /**
     * Advances this node's entry by one.
     */
    public void increment(String node) {
        // An absent node starts at 1; otherwise the count grows by one. Example: {a=2} becomes
        // {a=3}, and incrementing b then gives {a=3, b=1}.
        entries.merge(node, 1L, Long::sum);
    }

    /**
     * Pointwise maximum with the other clock.
     */
    public void merge(Clock other) {
        // Example: {a=3, b=1} merged with {a=2, c=4} becomes {a=3, b=1, c=4}.
        other.entries.forEach((node, value) -> entries.merge(node, value, Math::max));
    }

    @Override
    public String toString() {
        return entries.toString();
    }

    public static ISerializer<Clock> serializer = new ISerializer<Clock>() {
        @Override
        public void serialize(Clock clock, ByteBuf out) throws IOException {
            out.writeInt(clock.entries.size());
            for (Map.Entry<String, Long> e : clock.entries.entrySet()) {
                Utils.encodeUTF8(e.getKey(), out);
                out.writeLong(e.getValue());
            }
        }

        @Override
        public Clock deserialize(ByteBuf in) throws IOException {
            int size = in.readInt();
            // Bounds the count by the readable bytes before looping, so a corrupt count fails at
            // once.
            if (size < 0 || size > in.readableBytes())
                throw new IOException("Invalid clock size: " + size);
            Clock clock = new Clock();
            for (int i = 0; i < size; i++)
                clock.entries.put(Utils.decodeUTF8(in), in.readLong());
            return clock;
        }
    };
}
