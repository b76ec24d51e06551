/*
 * Keeps CRDTs in memory by NimbusID, each tagged with the configured TTL and its creation time.
 * Capacity is capped by the configured maximum; when the cache is full, put first evicts expired
 * entries and then silently drops the new value if there is still no room. Readers choose among
 * get (no expiry check), getIfValid (expiry-checked, keeps the entry) and getAndRemove
 * (expiry-checked, always removes). The backing HashMap is unsynchronised, so all calls must come
 * from one thread.
 */
package pt.unl.fct.di.novasys.nimbus.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pt.unl.fct.di.novasys.babel.crdts.delta.causal.generic.DeltaCausalCRDT;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusConfiguration;
import pt.unl.fct.di.novasys.nimbus.utils.common.NimbusID;

public class NimbusCache {
    /**
     * Expired entries stay in this map until evictInvalidEntries, remove or getAndRemove drops
     * them, so size can include stale entries.
     */
    private Map<NimbusID, CacheEntry> entries;
    private long defaultTTL;
    private int maxEntries;

    public NimbusCache (NimbusConfiguration config) {
        this.entries = new HashMap<>();
        this.defaultTTL = config.getCacheTTL();
        this.maxEntries = config.getMaxCacheEntries();
    }

    public void clear() {
        entries.clear();
    }

    public void evictInvalidEntries() {
        // Removes through the iterator; removing from the map directly while iterating over its
        // values would throw ConcurrentModificationException.
        Iterator<CacheEntry> it = entries.values().iterator();
        while(it.hasNext()) {
            CacheEntry e = it.next();
            if (!e.isValid()) it.remove();
        }
    }

    /**
     * Returns the stored CRDT whether or not it has expired, or null if the ID was absent.
     */
    public DeltaCausalCRDT remove(NimbusID nimbusID) {
        CacheEntry e = entries.remove(nimbusID);
        if (e != null) {
            return e.getCRDT();
        }
        return null;
    }

    public void put(NimbusID nimbusID, DeltaCausalCRDT crdt) {
        // If the cache is full even after eviction, the CRDT is not stored and nothing reports the
        // failure; an existing entry for the same ID is still counted toward the limit and is
        // replaced only when there is space. A replaced entry gets a fresh creation time.
        if (this.hasSpace()) {
            CacheEntry entry = new CacheEntry(crdt, this.defaultTTL);
            this.entries.put(nimbusID, entry);
        }
    }

    public DeltaCausalCRDT getAndRemove(NimbusID nimbusID) {
        CacheEntry entry = entries.get(nimbusID);
        if (entry == null) return null;
        // The entry is removed even when expired, so after this call the ID is gone regardless of
        // the return value.
        this.remove(nimbusID);
        if (entry.isValid()) {
            return entry.getCRDT();
        }
        return null;
    }

    public DeltaCausalCRDT get(NimbusID nimbusID) {
        // The entry must exist: for an absent ID the map returns null and this line throws
        // NullPointerException. Expiry is not checked here.
        return this.entries.get(nimbusID).getCRDT();
    }

    public DeltaCausalCRDT getIfValid(NimbusID nimbusID) {
        CacheEntry entry = entries.get(nimbusID);
        if (entry == null) return null;
        if (entry.isValid()) {
            return entry.getCRDT();
        }
        return null;
    }

    public int size() {
        return entries.size();
    }

    /**
     * With maxEntries of 0 or less, size is never below the limit, so every put is dropped.
     */
    private boolean hasSpace() {
        if (this.size() < this.maxEntries)
            return true;
        else { //try to evict invalid entries
            this.evictInvalidEntries();
            if (this.size() < this.maxEntries) return true;
        }
        return false;
    }

    /**
     * Inner (non-static) class; each entry remembers its creation time in milliseconds since the
     * epoch.
     */
    class CacheEntry {
        private DeltaCausalCRDT crdt;
        private long ttl;
        private long timeCreation;

        public CacheEntry (DeltaCausalCRDT crdt, long ttl) {
            this.crdt = crdt;
            this.ttl = ttl;
            this.timeCreation = System.currentTimeMillis();
        }

        public long getTTL(){
            return this.ttl;
        }

        public DeltaCausalCRDT getCRDT() {
            return this.crdt;
        }

        public boolean isValid() {
            // An entry created at time 1000 with a TTL of 500 is valid through 1499 and invalid
            // from 1500, because the comparison is strict.
            return (timeCreation + ttl) > System.currentTimeMillis();
        }
    }
}
