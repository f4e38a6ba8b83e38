/*
 * Checks equality and removal through the entry-set iterator of IdentityMap.
 */
package com.obnefen.p4.runtime.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class IdentityMapTest {
	@Test
	public void mapsCompareByKeysAndRemoveThroughTheirEntries() {
		IdentityMap map = new IdentityMap();
		map.put("a", "1");
		map.put("b", "2");
		IdentityMap other = new IdentityMap();
		other.put("a", "1");
		other.put("c", "2");
		// Same size and one shared entry, but the keys differ, so the maps must be unequal.
		assertFalse(map.equals(other));

		Iterator entries = map.entrySet().iterator();
		Object removed = ((Map.Entry) entries.next()).getKey();
		// Removing through the iterator must shrink the map itself, down to empty after the second
		// entry.
		entries.remove();
		assertFalse(map.containsKey(removed));
		assertEquals(1, map.size());
		entries.next();
		entries.remove();
		assertTrue(map.isEmpty());
	}
}
