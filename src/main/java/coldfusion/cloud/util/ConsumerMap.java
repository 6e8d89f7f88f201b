/*
 * Holds, for one target type, the ConsumerValidator of each configuration key. accept walks a map
 * of values and sends each known key to its consumer. A validation failure propagates and stops
 * the walk, so entries after the failing one are not applied.
 */
package coldfusion.cloud.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * Maps configuration keys, without regard to case as struct keys are, to the ConsumerValidator that
 * checks and stores each value on a target object.
 */
public class ConsumerMap<T> extends TreeMap<String, ConsumerValidator<T>> {
    private static final long serialVersionUID = 1L;

    public ConsumerMap() {
        // Case-insensitive ordering lets get("Region") find a consumer stored under "region".
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Applies every entry of values that has a consumer to target, in the map's order. Keys without
     * a consumer are left for the caller. Returns target.
     */
    public T accept(T target, Map<String, ?> values) {
        // Entries are visited in the iteration order of values, and each consumer receives the key
        // as written in values rather than as stored here.
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            ConsumerValidator<T> consumer = get(entry.getKey());
            if (consumer != null) {
                consumer.accept(entry.getKey(), target, entry.getValue());
            }
        }
        return target;
    }
}
