/*
 * Implements a chained hash map over an array of Node lists, starting at 3 buckets and growing to
 * 2n+1 buckets when the load passes 0.75. Each public operation hashes the key once with keyHash
 * and passes that hash to a matching hashed method. That method finds the bucket with indexFor and
 * walks its chain, comparing the stored hash and then the key. Nodes keep their hash, so resize
 * can relink chains without rehashing keys. BucketIterator walks buckets and chains for every view
 * inherited from BaseMap.
 */
package com.obnefen.p4.runtime.util;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Optimized for speed and memory usage of relatively small Maps.
 *
 */
public class BucketHashMap extends BaseMap implements Map {
	private static final float DEFAULT_LOAD_FACTOR = 0.75F;

	private int indexFor(final int hash) {
		// Clear the high bits so the bucket index is never negative
		int positiveHash = (hash & 0x7FFFFFF);

		return positiveHash % capacity;
	}

	private float loadFactor;
	private Node[] buckets;
	private int capacity;

	public BucketHashMap() {
		clear();
	}

	public void clear() {
		capacity = 3;
		count = 0;
		loadFactor = DEFAULT_LOAD_FACTOR;
		buckets = new Node[capacity];
	}

	public Object get(Object key) {
		return lookup(keyHash(key), key);
	}

	/**
	 * The hash must equal keyHash(key) for the same key, or the wrong bucket or a hash mismatch
	 * hides the entry.
	 */
	public Object lookup(int keyHash, Object key) {
		int bucket = indexFor(keyHash);
		Node node = buckets[bucket];

		while (node != null) {
			if (node.matches(keyHash, key)) {
				return node.value;
			}

			node = node.next;
		}

		return null;
	}

	public boolean containsKey(Object key) {
		return containsHashed(keyHash(key), key);
	}

	public boolean containsHashed(int keyHash, Object key) {
		int bucket = indexFor(keyHash);
		Node node = buckets[bucket];

		while (node != null) {
			if (node.matches(keyHash, key)) {
				return true;
			}

			node = node.next;
		}

		return false;
	}

	public Object put(Object key, Object value) {
		return putHashed(keyHash(key), key, value);
	}

	public Object putHashed(int keyHash, Object key, Object value) {
		int bucket = indexFor(keyHash);
		Node node = buckets[bucket];

		while (node != null) {
			if (node.matches(keyHash, key)) {
				return node.setValue(value);
			}

			node = node.next;
		}

		// Checked before inserting, and only for new keys. With 3 buckets, the fourth new key sees
		// 3/3 = 1.0 > 0.75 and grows the table to 7; the seventh sees 6/7 and grows it to 15. The
		// bucket is recomputed because capacity changed.
		if (1.0F * count / capacity > loadFactor) {
			resize();
			bucket = indexFor(keyHash);
		}

		// New nodes go at the head of the chain.
		buckets[bucket] = new Node(keyHash, key, value, buckets[bucket]);
		count++;

		return null;
	}

	public Object remove(Object key) {
		return removeHashed(keyHash(key), key);
	}

	public Object removeHashed(int keyHash, Object key) {
		int bucket = indexFor(keyHash);
		Node node = buckets[bucket];

		if (node == null) {
			return null;
		}

		// The head has no predecessor, so it is unlinked by moving the bucket slot; later nodes
		// are unlinked through the previous node.
		if (node.matches(keyHash, key)) {
			buckets[bucket] = node.next;
			count--;

			return node.getValue();
		}

		Node next = node.next;

		while (next != null) {
			if (next.matches(keyHash, key)) {
				node.next = next.next;
				count--;

				return next.getValue();
			}

			node = next;
			next = next.next;
		}

		return null;
	}

	private void resize() {
		int oldCapacity = capacity;
		Node[] oldBuckets = buckets;

		// Node objects are relinked rather than copied, and each is pushed onto its new chain's
		// head, so chain order can change.
		capacity = oldCapacity * 2 + 1;
		buckets = new Node[capacity];

		for (int i = 0; i < oldCapacity; i++) {
			Node oldNode = oldBuckets[i];

			while (oldNode != null) {
				Node next = oldNode.next;

				// rehash node
				int bucket = indexFor(oldNode.hash);
				oldNode.next = buckets[bucket];
				buckets[bucket] = oldNode;

				oldNode = next;
			}
		}
	}

	protected Iterator entryIterator() {
		return new BucketIterator();
	}

	class Node extends BucketHashMap.BaseEntry {
		int hash;
		Object key;
		Object value;
		Node next;

		Node(int hash, Object key, Object value, Node next) {
			this.hash = hash;
			this.key = key;
			this.value = value;
			this.next = next;
		}

		public Object getKey() {
			return key;
		}

		public Object getValue() {
			return value;
		}

		public Object setValue(Object value) {
			Object oldValue = this.value;

			this.value = value;

			return oldValue;
		}

		/**
		 * Comparing the stored int hash first lets most mismatches skip keyEquals.
		 */
		boolean matches(int keyHash, Object key) {
			return (this.hash == keyHash)
					&& BucketHashMap.this.keyEquals(this.key, key);
		}
	}

	/**
	 * Walks buckets in index order and each chain from its head. nextNode holds the next entry to
	 * return, or null when none are left. lastNode is the entry that next returned most recently.
	 */
	final class BucketIterator implements Iterator {
		int index = 0;
		Node nextNode = buckets[0];
		Node lastNode;

		/**
		 * Skips empty leading buckets so hasNext is correct before the first call to next.
		 */
		BucketIterator() {
			advance();
		}

		private void advance() {
			while (nextNode == null) {
				index++;

				// Leaving with nextNode still null marks the end of iteration.
				if (index == capacity) {
					return;
				}

				nextNode = buckets[index];
			}
		}

		public boolean hasNext() {
			return nextNode != null;
		}

		public Object next() {
			Node node = nextNode;

			if (node == null) {
				throw new NoSuchElementException();
			}

			nextNode = nextNode.next;
			advance();

			lastNode = node;
			return node;
		}

		/**
		 * Removes by key through the map, so next must have been called first.
		 */
		public void remove() {
			BucketHashMap.this.remove(lastNode.key);
		}
	}
}
