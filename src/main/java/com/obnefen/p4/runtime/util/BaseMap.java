/*
 * Provides the shared Map behaviour for hash maps built on it: size from the count field,
 * null-aware hashing and equality of keys and values, putAll, equals, hashCode, containsValue, and
 * read-only keys, values and entries views. A subclass supplies get, put, remove, clear and
 * entryIterator, and keeps count current. Every view and bulk operation walks entries through
 * entryIterator. Key and value hashing and comparison go through overridable methods, so a
 * subclass such as IdentityMap can change which keys count as equal while lookup code stays the
 * same.
 */
package com.obnefen.p4.runtime.util;

import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

abstract class BaseMap implements Map {
    /**
     * Number of mappings. Subclasses must update it on every insert and removal, since size and
     * the views read it directly.
     */
    protected int count;

    /**
     * Entry hash is the key hash XORed with the value hash. Both come from the map's own hash
     * methods, so entries follow the map's key rules; a null key and a null value give 0.
     */
    abstract class BaseEntry implements Map.Entry {
        public int hashCode() {
            return keyHash(getKey()) ^ valueHash(getValue());
        }

        public boolean equals(Object other) {
            if (other instanceof Map.Entry) {
                Map.Entry entry = (Map.Entry) other;

                // Keys are compared with the map's keyEquals, so entries of an identity-keyed map
                // compare keys by reference.
                return keyEquals(getKey(), entry.getKey())
                        && valueEquals(getValue(), entry.getValue());
            }

            return false;
        }
    }

    public int size() {
        return count;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    protected int keyHash(Object key) {
        if (key == null) {
            return 0;
        }

        return key.hashCode();
    }

    protected boolean keyEquals(Object a, Object b) {
        if (a == null) {
            return b == null;
        }

        return a.equals(b);
    }

    protected int valueHash(Object value) {
        if (value == null) {
            return 0;
        }

        return value.hashCode();
    }

    protected boolean valueEquals(Object a, Object b) {
        if (a == null) {
            return b == null;
        }

        return a.equals(b);
    }

    public void putAll(Map map) {
        // Copying a map onto itself would only rewrite each value with itself, so it returns at
        // once.
        if (map == this) {
            return;
        }

        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            put(entry.getKey(), entry.getValue());
        }
    }

    protected abstract Iterator entryIterator();

    protected Iterator keyIterator() {
        return new KeyIterator();
    }

    protected Iterator valueIterator() {
        return new ValueIterator();
    }

    /**
     * Follows the Collection.toArray contract: a null or too short array is replaced by a new one
     * of the same component type and exactly size long. For example, a length 5 array with size 3
     * gets three elements and a null at index 3. The iterator must yield at least size elements.
     */
    private static Object[] fillArray(Object[] array, int size, Iterator i) {
        if ((array == null) || (array.length < size)) {
            if (array == null) {
                array = new Object[size];
            } else {
                array = (Object[]) Array.newInstance(array.getClass()
                        .getComponentType(), size);
            }
        }

        for (int k = 0; k < size; k++) {
            array[k] = i.next();
        }

        if (array.length > size) {
            array[size] = null;
        }

        return array;
    }

    /**
     * Each call returns a new view that copies nothing; it reads live values through valueIterator
     * and the current size.
     */
    public Collection values(){
    	class ValuesView extends AbstractCollection {
			public Iterator iterator() {
                return valueIterator();
            }

            public int size() {
                return BaseMap.this.size();
            }

            public Object[] toArray(Object[] array) {
                return fillArray(array, size(), iterator());
            }
		}

        return new ValuesView();
    }

    public Set keySet() {
        class KeySetView extends AbstractSet {
        	public Iterator iterator() {
                return keyIterator();
            }

            public int size() {
                return BaseMap.this.size();
            }

            public Object[] toArray(Object[] array) {
                return fillArray(array, size(), iterator());
            }
        }

        return new KeySetView();
    }

    /**
     * Sums the entry hashes, so the result does not depend on iteration order; an empty map gives
     * 0.
     */
    public int hashCode() {
        int hash = 0;

        for (Iterator i = entryIterator(); i.hasNext();) {
            Object e = i.next();
            hash += e.hashCode();
        }

        return hash;
    }

    public boolean equals(Object other) {
        if (other instanceof Map) {
            Map otherMap = (Map) other;

            // Comparing sizes first means the loop only has to check that each of this map's
            // entries is found in the other map.
            if (otherMap.size() != size()) {
                return false;
            }

            for (Iterator i = entryIterator(); i.hasNext();) {
                BaseEntry entry = (BaseEntry) i.next();

                Object key = entry.getKey();
                Object value = entry.getValue();

                // containsKey is asked before get so that a missing key is told apart from a key
                // mapped to null in the other map.
                if (otherMap.containsKey(key)) {
                    Object otherValue = otherMap.get(key);

                    if (!valueEquals(value, otherValue)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    public Set entrySet() {
        class EntrySetView extends AbstractSet {
			public Iterator iterator() {
                return entryIterator();
            }

            public int size() {
                return BaseMap.this.count;
            }

            public Object[] toArray(Object[] array) {
                return fillArray(array, size(), iterator());
            }

		}

        return new EntrySetView();
    }

    /**
     * Linear scan over all values, comparing with valueEquals so a null argument finds a null
     * value.
     */
    public boolean containsValue(Object value) {
        for (Iterator i = valueIterator(); i.hasNext();) {
            Object other = i.next();

            if (valueEquals(value, other)) {
                return true;
            }
        }

        return false;
    }

    class KeyIterator extends BaseIterator {
        public Object next() {
            return nextEntry().getKey();
        }
    }

    class ValueIterator extends BaseIterator {
          public Object next() {
            return nextEntry().getValue();
        }
    }

    /**
     * Adapts a fresh entry iterator to yield keys or values; removal is not offered through these
     * iterators.
     */
    abstract class BaseIterator implements Iterator {
    	Iterator delegate;

        BaseIterator() {
        	delegate = BaseMap.this.entryIterator();
        }

        public boolean hasNext() {
            return delegate.hasNext();
        }

        protected Map.Entry nextEntry() {
            return (Map.Entry) delegate.next();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

	public boolean containsKey(Object key) {
		return get(key) != null;
	}
}
