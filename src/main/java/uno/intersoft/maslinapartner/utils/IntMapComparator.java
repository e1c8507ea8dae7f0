/*
 * Sorts String-keyed maps by the integer stored under one key, comparing the parsed text of each
 * value.
 */
package uno.intersoft.maslinapartner.utils;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders maps ascending by the integer value under one key.
 */
public class IntMapComparator implements Comparator<Map<String, Object>> {
    private final String key;

    public IntMapComparator(String key) {
        this.key = key;
    }

    @Override
    public int compare(Map<String, Object> first, Map<String, Object> second) {
        // Values go through String.valueOf, so Integer 3 and "3" compare equal; a missing key
        // becomes "null" and parseInt throws NumberFormatException.
        return Integer.compare(Integer.parseInt(String.valueOf(first.get(key))),
                Integer.parseInt(String.valueOf(second.get(key))));
    }
}
