package com.ibm.osg.service.cm;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The properties of a configuration. Keys are Strings, looked up without regard to case, and
 * keep the case they were given.
 */
public class CMHeaders extends Dictionary implements Cloneable {

    // The values, by the lower case key
    private Hashtable values;
    // The keys as they were given, by the lower case key
    private Hashtable keys;

    public CMHeaders(int size) {
        values = new Hashtable(size);
        keys = new Hashtable(size);
    }

    /**
     * Copies the given properties. A key that is not a String, or two keys that differ only in
     * case, throw IllegalArgumentException.
     */
    public CMHeaders(Dictionary properties) {
        // Going through put applies the String and case checks to every key.
        this(properties.size());
        Enumeration keyEnum = properties.keys();
        while (keyEnum.hasMoreElements()) {
            Object key = keyEnum.nextElement();
            put(key, properties.get(key));
        }
    }

    private static String lowerCase(Object key) {
        if (!(key instanceof String)) {
            throw new IllegalArgumentException(Text.format(Text.HEADER_ILLEGAL_ARGUMENT_EXCEPTION, new Object[]{key}));
        }
        return ((String) key).toLowerCase();
    }

    public Object put(Object key, Object value) {
        String lower = lowerCase(key);
        Object known = keys.get(lower);
        // Putting the same key again replaces its value, but the same key in another case throws:
        // "Port" after "port" fails.
        if ((known != null) && (!known.equals(key))) {
            throw new IllegalArgumentException(Text.format(Text.HEADER_DUPLICATE_KEY_EXCEPTION, new Object[]{key}));
        }
        keys.put(lower, key);
        return values.put(lower, value);
    }

    public Object get(Object key) {
        return values.get(lowerCase(key));
    }

    /**
     * @return the key in the case it was given, for a key in any case, or null
     */
    Object originalKey(Object key) {
        return keys.get(lowerCase(key));
    }

    public Object remove(Object key) {
        String lower = lowerCase(key);
        keys.remove(lower);
        return values.remove(lower);
    }

    /**
     * Keys come back in the case they were given, e.g. "Port", not "port".
     */
    public Enumeration keys() {
        return keys.elements();
    }

    public Enumeration elements() {
        return values.elements();
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * The copy has its own tables, but the value objects are shared.
     */
    public Object clone() {
        return new CMHeaders(this);
    }

    /**
     * Returns what has to be written to go from these properties to the newer ones: each key of
     * newer whose value is new or changed, and each key that newer lacks mapped to Void.TYPE.
     */
    public CMHeaders diff(CMHeaders newer) {
        CMHeaders delta = new CMHeaders(newer.size());
        Enumeration keyEnum = newer.keys();
        while (keyEnum.hasMoreElements()) {
            Object key = keyEnum.nextElement();
            Object value = newer.get(key);
            // newer keeps its values in a Hashtable, so value is never null; a key missing here
            // compares unequal to null.
            if (!value.equals(get(key))) {
                delta.put(key, value);
            }
        }
        keyEnum = keys();
        while (keyEnum.hasMoreElements()) {
            Object key = keyEnum.nextElement();
            if (newer.get(key) == null) {
                // Void.TYPE marks a removal, because a Hashtable cannot hold null. Example: {a=1,
                // b=2} diff {a=1, c=3} gives {c=3, b=Void.TYPE}.
                delta.put(key, Void.TYPE);
            }
        }
        return delta;
    }
}
