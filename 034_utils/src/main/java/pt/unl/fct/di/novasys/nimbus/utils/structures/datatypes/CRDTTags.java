/*
 * Holds two pieces of metadata for a replicated value: a wall-clock modification time in
 * milliseconds and a last known position. It combines two such tags field by field in merge. A
 * timestamp of -1 and a null position each mark their field as unset, and the default constructor,
 * the has* checks and isEmpty all follow that convention. The static serializer writes and reads
 * the same two fields so a tag can travel between nodes.
 */
package pt.unl.fct.di.novasys.nimbus.utils.structures.datatypes;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Objects;

import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusUtils;

public class CRDTTags {

    private long modificationTimestamp;
    private Coordinates lastPosition;

    public CRDTTags(long modificationTimestamp, Coordinates lastPosition) {
        this.modificationTimestamp = modificationTimestamp; // milliseconds
        this.lastPosition = lastPosition;
    }

    public CRDTTags() {
        // -1 is the unset marker tested by hasModificationTimestamp and isEmpty, so a real
        // timestamp equal to -1 would read as unset.
        this.modificationTimestamp = -1;
        this.lastPosition = null;
    }

    public long getModificationTimestamp() {
        return modificationTimestamp;
    }

    public void setModificationTimestamp(long timestamp) {
        this.modificationTimestamp = timestamp;
    }

    public void updateModificationTimestamp() {
        this.modificationTimestamp = System.currentTimeMillis();
    }

    public boolean hasModificationTimestamp() {
        return modificationTimestamp != -1;
    }

    public Coordinates getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(Coordinates position) {
        this.lastPosition = position;
    }

    public void updateLastPosition() {
        lastPosition = NimbusUtils.getLocation();
    }

    public boolean hasLastPosition() {
        return lastPosition != null;
    }

    public boolean isEmpty() {
        return modificationTimestamp == -1 && lastPosition == null;
    }

    public void merge(CRDTTags otherTag) {
        if(otherTag == null)
            return;

        // Keeps the later timestamp. Because the unset marker is -1, any set timestamp wins over
        // an unset one: this at -1 and other at 1700 gives 1700, and 1200 against 1500 gives 1500.
        long maxTimestamp = Long.max(modificationTimestamp, otherTag.modificationTimestamp);
        // The position is combined by Coordinates.approxAverage rather than taken from the tag
        // with the newer timestamp, so it does not depend on which side is more recent.
        Coordinates averagePos = Coordinates.approxAverage(this.lastPosition, otherTag.lastPosition);

        this.lastPosition = averagePos;
        this.modificationTimestamp = maxTimestamp;
    }


    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof CRDTTags))
            return false;

        CRDTTags other = (CRDTTags)o;
        // Both fields must match, so two empty tags are equal.
        return Objects.equals(lastPosition, other.lastPosition) && modificationTimestamp == other.modificationTimestamp;
    }

    /**
     * Wire layout is an 8-byte timestamp, a presence flag, then latitude and longitude as doubles
     * when a position is set. deserialize reads them in the same order.
     */
    public static final ISerializer<CRDTTags> serializer = new ISerializer<CRDTTags>() {
        @Override
        public void serialize(CRDTTags tag, ByteBuf out) throws IOException {
            out.writeLong(tag.getModificationTimestamp());
            out.writeBoolean(tag.hasLastPosition());
            if (tag.hasLastPosition()) {
                out.writeDouble(tag.getLastPosition().getLatitude());
                out.writeDouble(tag.getLastPosition().getLongitude());
            }
        }

        @Override
        public CRDTTags deserialize(ByteBuf in) throws IOException {
            // A false flag means no doubles follow, so the tag is rebuilt with a null position and
            // hasLastPosition stays false after the round trip. A tag without a position takes 9
            // bytes and one with a position takes 25.
            long ts = in.readLong();
            if (!in.readBoolean())
                return new CRDTTags(ts, null);
            double lat = in.readDouble();
            double lon = in.readDouble();
            return new CRDTTags(ts, new Coordinates(lat, lon));
        }
    };

}
