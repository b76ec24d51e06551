/*
 * Holds the runtime settings of the Nimbus components. The constructor sets every field once, and
 * the getters only read them, since no method changes a field afterwards. loadConfig is the usual
 * way to build one: it reads each setting from a Properties object under a NimbusConfig.* key and
 * uses a built-in default when the key is absent. Two protocol IDs are not configurable and come
 * back as fixed numbers.
 */
package pt.unl.fct.di.novasys.nimbus.utils.common;

import java.util.Properties;

import pt.unl.fct.di.novasys.nimbus.utils.persistency.utils.PersistencyTools;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusDeletePolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusPersistencyPolicies;
import pt.unl.fct.di.novasys.nimbus.utils.policies.NimbusReplyFormatPolicies;

public class NimbusConfiguration {

    private int metadataPeriodicTimeout;
    private long periodicStatePropagationTimer;
    private NimbusPersistencyPolicies persistencyPolicy;
    private NimbusDeletePolicies deletePolicy;
    private NimbusReplyFormatPolicies replyFormatPolicy;
    private boolean reactiveUpdates;
    private int batchSize;
    private int persistencyCleanTimeout;
    private long cacheTTL;
    private int maxCacheEntries;
    private long cacheEvictionTimeout;
    private int propagationFanout;
    private long pendingRequestTimer;
    private boolean minimalDeltaOptimization;

    /**
     * Parameter order differs from field order: statePropagationTimeout comes before
     * propagationFanout, and the three policies come as delete, persistency, reply format.
     * loadConfig passes its values in exactly this order.
     */
    public NimbusConfiguration(int metadataPeriodicTimeout, long statePropagationTimeout, int propagationFanout,
                               NimbusDeletePolicies deletePolicy, NimbusPersistencyPolicies persistencyPolicy,
                               NimbusReplyFormatPolicies replyFormatPolicy,
                               int batchSize, int persistencyCleanTimeout, boolean reactiveUpdates,
                               long cacheTTL, int maxCacheEntries, long cacheEvictionTimeout,
                               long pendingRequestTimer, boolean minimalDeltaOptimization) {

        this.metadataPeriodicTimeout = metadataPeriodicTimeout;
        this.periodicStatePropagationTimer = statePropagationTimeout;
        this.propagationFanout = propagationFanout;
        this.batchSize = batchSize;
        this.persistencyCleanTimeout = persistencyCleanTimeout;
        this.deletePolicy = deletePolicy;
        this.persistencyPolicy = persistencyPolicy;
        this.reactiveUpdates = reactiveUpdates;
        this.cacheTTL = cacheTTL;
        this.maxCacheEntries = maxCacheEntries;
        this.cacheEvictionTimeout = cacheEvictionTimeout;
        this.replyFormatPolicy = replyFormatPolicy;
        this.pendingRequestTimer = pendingRequestTimer;
        this.minimalDeltaOptimization = minimalDeltaOptimization;

    }

    public int getBatchSize() {
        return batchSize;
    }

    public int getMetadataPeriodicTimeout() {
        return metadataPeriodicTimeout;
    }

    /**
     * Fixed at 760 and never read from properties; it differs from the 751 below and from
     * NIMBUS_PROTO_ID 750 in NimbusConstants.
     */
    public short getReplicationCoreProtoID() {
        return 760;
    }

    public short getMetadataProtoID() {
        return 751;
    }

    public long getPeriodicStatePropagationTimer() {
        return periodicStatePropagationTimer;
    }

    public NimbusDeletePolicies getDeletePolicy() {
        return deletePolicy;
    }

    public NimbusPersistencyPolicies getPersistencyPolicy() {
        return persistencyPolicy;
    }

    public NimbusReplyFormatPolicies getReplyFormatPolicy() {
        return replyFormatPolicy;
    }

    public boolean hasReactiveUpdates() {
        return reactiveUpdates;
    }

    public int getPersistencyCleanTimeout() {
        return persistencyCleanTimeout;
    }

    public long getCacheTTL() {
        return cacheTTL;
    }

    public int getMaxCacheEntries() {
        return maxCacheEntries;
    }

    public long getCacheEvictionPeriodicTimeout() {
        return cacheEvictionTimeout;
    }

    public int getPropagationFanout() {
        return propagationFanout;
    }

    public long getPendingRequestTimer() {
        return pendingRequestTimer;
    }

    public boolean hasMinimalDeltaOptimization() {
        return minimalDeltaOptimization;
    }

    /**
     * Each lookup returns the property text or the default string, which is then parsed. A
     * non-numeric value makes parseInt or parseLong throw NumberFormatException. A name matching
     * no enum constant exactly, case included, makes valueOf throw IllegalArgumentException.
     * Either way one bad entry aborts the whole load.
     */
    public static NimbusConfiguration loadConfig(Properties props) {
        int metadataTimeout = Integer.parseInt(props.getProperty("NimbusConfig.metadata.metadataTimeout", "5000"));
        int propagationFanout = Integer.parseInt(props.getProperty("NimbusConfig.core.periodicStatePropagationFanout", "5"));
        long statePropagationTimeout = Long.parseLong(props.getProperty("NimbusConfig.core.periodicStatePropagationTimer", "100000"));
        NimbusDeletePolicies deletePolicy = NimbusDeletePolicies.valueOf(props.getProperty("NimbusConfig.policies.deletePolicy", NimbusDeletePolicies.REMOVE_AS_RESET.toString()));
        NimbusPersistencyPolicies persistencyPolicy = NimbusPersistencyPolicies.valueOf(props.getProperty("NimbusConfig.policies.persistencyPolicy", NimbusPersistencyPolicies.BATCH.toString()));
        // The default comes from a PersistencyTools constant turned to text and parsed back, so
        // that constant must print as a plain integer.
        int batchSize = Integer.parseInt(props.getProperty("NimbusConfig.persistency.batchSize", PersistencyTools.BATCH_SIZE.toString()));
        int persistencyCleanTimeout = Integer.parseInt(props.getProperty("NimbusConfig.persistency.persistencyCleanTimeout", PersistencyTools.PERSISTENCY_TIMEOUT.toString()));
        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
        // typos included, gives false rather than an error.
        boolean reactiveUpdates = Boolean.parseBoolean(props.getProperty("NimbusConfig.core.reactiveUpdates", "false"));
        // With no key, the eviction period defaults to 300000, the same as the entry TTL below,
        // because both read NimbusConstants.DEFAULT_TTL.
        long cacheEvictionTimeout = Long.parseLong(props.getProperty("NimbusConfig.core.cacheEvictionTimeout", NimbusConstants.DEFAULT_TTL.toString()));
        long cacheTTL = Long.parseLong(props.getProperty("NimbusConfig.core.cacheEntryTTL", NimbusConstants.DEFAULT_TTL.toString()));
        int maxCacheEntries = Integer.parseInt(props.getProperty("NimbusConfig.core.maxCacheEntries", NimbusConstants.DEFAULT_MAX_ENTRIES.toString()));
        NimbusReplyFormatPolicies formatPolicy = NimbusReplyFormatPolicies.valueOf(props.getProperty("NimbusConfig.policies.replyFormat", NimbusReplyFormatPolicies.OBJECT.toString()));
        long pendingRequestTimer = Long.parseLong(props.getProperty("NimbusConfig.core.pendingRequestTimer", "10000"));
        // Unlike reactiveUpdates, this flag defaults to on; any explicit value other than "true"
        // turns it off.
        boolean minimalDeltaOptimization = Boolean.parseBoolean(props.getProperty("NimbusConfig.core.minimalDeltaOptimization", "true"));

        return new NimbusConfiguration(metadataTimeout, statePropagationTimeout, propagationFanout,
                deletePolicy, persistencyPolicy, formatPolicy,
                batchSize, persistencyCleanTimeout, reactiveUpdates,
                cacheTTL, maxCacheEntries, cacheEvictionTimeout, pendingRequestTimer, minimalDeltaOptimization);
    }
}
