/*
 * Records integer checksums per key space and, inside each key space, per collection. A map from
 * key space ID to an inner record holds the key space checksum and a map of collection checksums.
 * Both put methods create that record on first use, and both getters return null when the key
 * space is unknown.
 */
package pt.unl.fct.di.novasys.nimbus.utils.structures.updates;

import java.util.HashMap;
import java.util.Map;

public class NimbusChecksum {

    private Map<String, ChecksumTriple> checksums;

    public NimbusChecksum() {
        checksums = new HashMap<>();
    }

    public void putChecksum(String keySpaceID, int checksum) {
        ChecksumTriple keySpace = checksums.get(keySpaceID);
        if (keySpace == null) {
            keySpace = new ChecksumTriple(keySpaceID, checksum);
            checksums.put(keySpaceID, keySpace);
        }
        else
            keySpace.checksum = checksum;
    }

    public void putChecksum(String keySpaceID, String collectionID, int checksum) {
        ChecksumTriple keySpace = checksums.get(keySpaceID);
        if (keySpace == null) {
            // When a collection checksum arrives before any key space checksum, the key space
            // checksum is set to -1, so getChecksum(keySpaceID) then returns -1 rather than null
            // until the key-space overload overwrites it.
            keySpace = new ChecksumTriple(keySpaceID, -1);
            checksums.put(keySpaceID, keySpace);
        }
        keySpace.checksums.put(collectionID, checksum);
    }

    public Integer getChecksum(String keySpaceID) {
        ChecksumTriple keySpace = checksums.get(keySpaceID);
        if (keySpace == null)
            return null;
        return keySpace.checksum;
    }

    public Integer getChecksum(String keySpaceID, String collectionID) {
        ChecksumTriple keySpace = checksums.get(keySpaceID);
        if (keySpace == null)
            return null;
        // Returns null either when the key space is unknown or when the key space has no entry for
        // that collection.
        return keySpace.checksums.get(collectionID);
    }


    class ChecksumTriple {
        protected String keySpaceID;
        protected int checksum;
        protected Map<String, Integer> checksums;

        ChecksumTriple(String keySpaceID, int checksum) {
            this.keySpaceID = keySpaceID;
            this.checksum = checksum;
            this.checksums = new HashMap<>();
        }

        @Override
        public int hashCode() {
            return keySpaceID.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o instanceof String)
                return ((String) o).equals(this.keySpaceID);
            ChecksumTriple pair = (ChecksumTriple) o;
            return pair.keySpaceID.equals(this.keySpaceID);
        }
    }
}
