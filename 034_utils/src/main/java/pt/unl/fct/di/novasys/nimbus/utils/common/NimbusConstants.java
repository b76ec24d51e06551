/*
 * Shared constants for Nimbus: a protocol ID, configuration entry names used as string keys, cache
 * defaults, a retry limit, the separator for composed keys and a default port for each component.
 */
package pt.unl.fct.di.novasys.nimbus.utils.common;

public class NimbusConstants {

    /**
     * Held as a boxed Short; 750 differs from the 751 and 760 fixed in NimbusConfiguration.
     */
    public final static Short NIMBUS_PROTO_ID = (short) 750;
    public final static String CONFIG_OWNER = "owner";
    public final static String CONFIG_CREATOR = "creator";
    public final static String CONFIG_REPLICATION_POLICY = "replicationPolicy";
    public final static String CONFIG_ACCESS_POLICY = "accessPolicy";
    public final static String CONFIG_READ_POLICY = "readPolicy";
    public final static String CONFIG_UPWRITE_POLICY = "upwritePolicy";
    public final static String CONFIG_DELETE_POLICY = "deletePolicy";
    public final static String EXPIRE_ENTRIES = "expireEntries";
    public final static String MAX_ENTRIES = "maxEntries";
    public final static String POSITION = "position";
    public final static String PRIORITY = "priority";
    public final static String STALE_ENTRIES = "staleEntries";
    public final static String SPATIAL_ENTRIES = "spatialEntries";
    /**
     * NimbusConfiguration.loadConfig uses this as the default for both the cache entry TTL and the
     * cache eviction period.
     */
    public final static Long DEFAULT_TTL = 300000L;
    public final static Integer DEFAULT_MAX_ENTRIES = 100;

    public final static int MAX_RETRIES = 3;

    /**
     * Differs from NimbusID.ID_SPLITTER ("#"), so the two separators cannot be swapped.
     */
    public final static String COMPOSED_KEY_SPLITTER = "/";

    /**
     * Default ports step by 1000 per component: core 10000, metadata 11000, replication core
     * 12000, partial overlays 13000.
     */
    public final static int DEFAULT_NIMBUS_CORE_PORT = 10000;
    public static final int DEFAULT_METADATA_PORT = 11000;
    public static final int DEFAULT_REPLICATION_CORE_PORT = 12000;
    public static final int DEFAULT_PARTIAL_OVERLAYS_PORT = 13000;
}
