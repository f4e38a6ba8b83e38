package com.obnefen.p4.runtime.util;

/**
 * A HashMap that uses the build-in identity relation rather than
 * the equals-hashCode relation.
 *
 */
public final class IdentityMap extends BucketHashMap {
	protected int keyHash(Object key) {
		if (key == null) {
			return 0;
		}

		return System.identityHashCode(key);
	}

	/**
	 * Keys match only when they are the same object, whatever equals says.
	 */
	protected boolean keyEquals(Object a, Object b) {
		return a == b;
	}
}
