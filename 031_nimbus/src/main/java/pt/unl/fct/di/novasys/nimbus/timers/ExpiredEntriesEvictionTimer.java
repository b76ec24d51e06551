/*
 * Defines a Babel timer with code 625 that names one collection, by key space ID and collection
 * ID, so the handler that receives it knows whose expired entries to evict.
 */
package pt.unl.fct.di.novasys.nimbus.timers;

import pt.unl.fct.di.novasys.babel.generic.ProtoTimer;

public class ExpiredEntriesEvictionTimer extends ProtoTimer {
    public static final short TIMER_CODE = 625;
    private String keySpaceID;
    private String collectionID;

    /**
     * Static accessor for the same code as TIMER_CODE, usable without an instance.
     */
    public static short getTimerCode() {
        return TIMER_CODE;
    }

    public ExpiredEntriesEvictionTimer(String keySpaceID, String collectionID) {
        super(TIMER_CODE);
        this.keySpaceID = keySpaceID;
        this.collectionID = collectionID;
    }

    public String getKeySpaceID() {
        return keySpaceID;
    }

    public String getCollectionID() {
        return collectionID;
    }

    @Override
    public ProtoTimer clone() {
        // Returns the same instance rather than a copy, so the key space and collection ID seen on
        // firing are the ones set at construction.
        return this;
    }
}
