package org.orekit.utils.units;

import java.util.HashMap;
import java.util.Map;

/** Parser and Cache for strings of units.
 * Units like "km/s" or "rad/s" recur often, so parsed units are
 * kept and reused for equal specification strings.
 */
public class UnitsCache {

    /** Map for cached data. */
    private final Map<String, Unit> cache;

    /** Simple constructor.
     */
    public UnitsCache() {
        // HashMap is not thread-safe, so every access below happens while holding the lock on this
        // map.
        cache = new HashMap<>();
    }

    /** Get the units associated with a string specification.
     * @param specification string specification (may be null)
     * @return units corresponding to the specification, or {@link Unit#NONE}
     * if specification is null or empty (i.e. no units)
     */
    public Unit getUnits(final String specification) {
        // Null and empty specifications return before the lock, so they never create a cache
        // entry.
        if (specification == null || specification.isEmpty()) {
            // no units
            return Unit.NONE;
        } else {
            // The lock covers the whole computeIfAbsent call, so threads asking for the same new
            // string parse it once and all share the one resulting Unit.
            synchronized (cache) {
                // use the cache to avoid parsing from scratch multiple times the same
                // recurring strings like "km/s", "rad/s", "kg/m³" ...
                return cache.computeIfAbsent(specification, s -> Unit.parse(specification));
            }
        }
    }

}
