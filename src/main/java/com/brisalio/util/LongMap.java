package com.brisalio.util;

/**
 * LongMap is a generic map from long integer keys to object instances.
 * It is implemented using open address hashing with linear probing.
 * The table will rehash whenever it grows past .75 full.
 * LongMap does not support null values. You can put a non-null value and update a key with a non-null value.
 * You can remove a value by key. However, you cannot remove a value by index - the implementation
 * does not shift items within the table as it is undefined which items can be shifted.
 * LongMap does not support modification while enumerating.
 * LongMap will throw an IllegalArgumentException if you attempt to store a null value.
 */
public class LongMap<Value> {
	// This is the maximum fullness factor allowed for internal table. If
	// the internal array grows above this, it will be doubled plus one.
	// the doubling is performed lazily on insert.
	private static final float GROW_FACTOR = .75f; // must be in range (0, 1)
	
	/**
	 * Parallel arrays: keys[i] belongs with values[i]. A null value marks a never-used slot, which
	 * ends every probe; the deleted marker keeps probes going past a removed item.
	 */
	private long[]  keys;
	private Object[] values;
	private int 	count; // number of items in the table
	private int		countIncludingDeleted; // number of items and deleted markers in the table
	/**
	 * Private and created per instance, so no value a caller stores can be this object; slots are
	 * compared to it by identity.
	 */
	private Object  deleted; // marker object representing removed items
	
    static {
        // Runs the self-test when the class is first loaded. A failed check throws, which surfaces
        // as ExceptionInInitializerError.
        test();
    }
	
	/**
	 * capacity must be at least 1, since hash() divides by keys.length. It is used as given, with
	 * no rounding.
	 */
	public LongMap(int capacity) {
		keys = new long[capacity];
		values = new Object[capacity];
		count = 0;
		countIncludingDeleted = 0;  
		deleted = new Object(); // allocate a new object for uniqueness
	}
	
	public LongMap() {
		this(11);
	}
	
	/**
	 * Returns the number of items in the map
	 * @return
	 */
	public int size() {
		return count;
	}
	
	/**
	 * Returns true if the map is empty (size == 0)
	 * @return
	 */
	public boolean isEmpty() {
		return size() == 0;
	}
	
	/**
	 * Returns the number of storage slots in the map
	 * @return
	 */
	public int slots() {
		return keys.length;
	}
	
	/**
	 * Returns the key in the specified slot. You must iterate over slots 0..nslots-1,
	 * passing the slot index for each slot.
	 * Throws IllegalArgumentException if the slot is empty.
	 * @param slot
	 * @return
	 */
	public long keyForSlot(int slot) {
		// Empty and deleted slots both throw here. When iterating slots, test valueForSlot() for
		// null first.
		Object slotValue = values[slot];
		if (slotValue == null || slotValue == deleted)
			throw new IllegalArgumentException();
		return keys[slot];
	}
	
	/**
	 * Returns the value in the specified slot, or null if the slot is empty.
	 * @param slot
	 * @return
	 */
	public Value valueForSlot(int slot) {
		Object slotValue = values[slot];
		if (slotValue == null || slotValue == deleted)
			slotValue = null;
		return (Value)slotValue;
	}
	
	private int hash(long key) {
		// Java's % keeps the sign of the key, so a negative key gives a negative remainder, which
		// is shifted into range. Example with 5 slots: -8 % 5 = -3, and -3 + 5 = 2.
		int i = (int)(key % keys.length);
		if (i < 0)
			i += keys.length;
		return i;
	}
	
	private int findKey(long key) {
		int i = hash(key);
		
		// Deleted slots are stepped over whatever key they still hold, so a removed key is never
		// found. The loop ends at the live slot with this key or at a null slot. put() always
		// leaves at least one null slot while GROW_FACTOR is below 1, so the scan cannot run
		// forever.
		while (removed(i) || (definedDifferent(i, key))) {
			i = (i+1) % keys.length;
		}
		// Reached a never-used slot, so the key is absent.
		if (values[i] == null) {
			i = -1;
		}
		return i;
	}
	
	/**
	 * Returns the index of either the existing key or an empty slot suitable for insertion.
	 * You must check key[i]==key to know if it was found or just a location where an empty slot was available.
	 * @param key
	 * @return
	 */
	private int findInsertPoint(long key) {
			
		int i = hash(key);
		// Unlike findKey, this stops at a deleted slot that still carries the same key, so putting
		// a removed key again reuses its old slot and each key sits in at most one slot. Deleted
		// slots holding other keys are never reused; only rehash() clears them.
		while (!valueEmpty(i) && (keys[i] != key)) {
			i = (i+1) % keys.length;
		}
		return i;
	}
	
	/**
	 * Returns the value associated with the given key, or null if the key is not present in the map.
	 * @param key
	 * @return
	 */
	public Value get(long key) {
		int i = findKey(key);
		return (i == -1) ? null : (Value)values[i];
	}
	
	/**
	 * Associates the specified non-null value with the given key. If the key is already in the map, the
	 * associated value is replaced. Returns the previously associated value, or null if the key is not present in the map.
	 * Throws IllegalArgumentException if value is null.
	 * @param key
	 * @param value
	 * @return
	 */
	public Value put(long key, Value value) {
		
		if (value == null)
			throw new IllegalArgumentException();
		
		int i = findInsertPoint(key);
		
		// Read before the slot is overwritten. A deleted slot reports null as the previous value.
		Object previous = valueUsedExceptRemoved(i) ? values[i] : null;
		
		// A reused deleted slot adds a live item but is already counted in countIncludingDeleted;
		// only a null slot adds to both counts.
		if (valueEmptyOrRemoved(i))
			count++;
		if (valueEmpty(i))
			countIncludingDeleted++;
		
		keys[i] = key;
		values[i] = value;
		
		// Checked after the store and against live items plus deleted markers, because markers
		// also lengthen probes and use up null slots. Example with 11 slots: filling the 9th slot
		// gives 9/11 ≈ 0.82 > 0.75.
		if ((float)countIncludingDeleted / (float)keys.length > GROW_FACTOR)
			rehash();
		
		return (Value)previous;


	}
	
	/**
	 * Removes an item with the given key from the map. If the key is not present, nothing is done.
	 * Returns the value previously associated with the key, or null if there was none.
	 * @param key
	 * @return
	 */
	public Value removeItemWithKey(long key) {
		int i = findKey(key);
		Object previous;
		
		if (i == -1) {
			previous = null;
		} else {
			previous = values[i];
			// A marker rather than null, so keys stored further along the same probe chain stay
			// reachable. The key stays in keys[i] and countIncludingDeleted is unchanged. The slot
			// is reclaimed only by rehash() or by putting the same key again.
			values[i] = deleted;
			count--;
		}
		
		return (Value)previous;
	}
	
	private void rehash() {
		int newcapacity = keys.length;
		
		// The table grows to double plus one only when live items alone pass the factor, so 5
		// slots become 11. Otherwise it keeps its size, and the rebuild just drops the deleted
		// markers.
		if ((float)count / (float)keys.length > GROW_FACTOR)
			newcapacity = 2 * keys.length + 1;
		
		long[] oldkeys = keys;
		Object[] oldvalues = values;
		
		keys = new long[newcapacity];
		values = new Object[newcapacity];	
		// Markers are not copied, so after the rebuild the two counts agree.
		countIncludingDeleted = count;
		
		// copy over the old values
		for (int i = 0; i < oldvalues.length; i++) {
			if (oldvalues[i] == null || oldvalues[i] == deleted)
				continue;
			
			// Each key is live at most once in the old table, so in the new one this always lands
			// on a null slot.
			int j = findInsertPoint(oldkeys[i]);
			
			keys[j] = oldkeys[i];
			values[j] = oldvalues[i];
		}
		
	}
	
	/**
	 * Removes all the items in the map
	 */
	public void clear() {
		 // Only values are nulled. Stale keys do no harm because every lookup goes by the value
		 // slot. Capacity is kept.
		 for (int i = 0; i < values.length; i++) {
		    values[i] = null;
		 }
		 
		 count = 0;
		 countIncludingDeleted = 0; 
	}
	
	private static void check(boolean v) {
		if (!v)
			throw new RuntimeException("unit test fail");
	}
	
	/**
	 * Recounts the table and checks both counters against it; only the self-test calls it.
	 */
	private void verifyState() {
		check(keys.length == values.length);
		
		int items = 0;
		int deletedCount = 0;
		
		for (int i = 0; i < values.length; i++) {
			
			if (values[i] == deleted)
				deletedCount++;
			else if (values[i] != null)
				items++;
		}
		
		check(items == count);
		check(items + deletedCount ==  countIncludingDeleted);
	}
	
	/**
	 * Runs several unit tests
	 */
	private static void test() {
		
		String valueA = "a";
		String valueB = "b";
		String valueC = "c";
		String valueD = "d";
		String valueE = "e";
		String valueF = "f";
		
		// Use key values that are chosen to get collisions into the table
		LongMap<String> map = new LongMap<String>(5);
		check(map.size() == 0);
		check(map.isEmpty());
		map.verifyState();
		
		boolean excepted = false;
		
		try {
			map.put(1, null);
		} catch (IllegalArgumentException x) {
			excepted = true;
		}
		
		check(excepted);
		map.verifyState();
		
		check(map.isEmpty());
		check(map.get(1) == null);
		
		// Start off with some simple add/remove cases 
		
		String old = map.put(1, valueA);
		map.verifyState();
		check(old == null);
		check(map.size() == 1);
		check(!map.isEmpty());
		check(map.get(1) == valueA);
		check(map.get(2) == null);
		check(map.get(6) == null);

		old = map.put(3, valueB);
		map.verifyState();
		check(old == null);
		check(map.size() == 2);
		check(map.get(1) == valueA);
		check(map.get(3) == valueB);
		check(map.get(2) == null);
		
		// 1,6,11 all hash to 1 in a table of 5 slots
		check(map.hash(1) == map.hash(6));
		check(map.hash(1) == map.hash(11));

		old = map.put(6, valueC);
		map.verifyState();
		check(old == null);
		check(map.size() == 3);
		check(map.get(1) == valueA);
		check(map.get(6) == valueC);
		check(map.get(11) == null);
		check(map.get(2) == null);
		check(map.get(3) == valueB);
		check(map.get(4) == null);
	
		// Key 6 was probed past key 1's slot, so it must stay reachable once key 1 becomes a
		// deleted marker.
		old = map.removeItemWithKey(1);
		map.verifyState();
		check(old == valueA);
		check(map.size() == 2);
		check(map.get(1) == null);
		check(map.get(6) == valueC); // should still be there
		check(map.get(2) == null);
		check(map.get(11) == null);
		
		old = map.removeItemWithKey(1);
		map.verifyState();
		check(old == null);
		check(map.size() == 2);
		check(map.get(1) == null);
		check(map.get(6) == valueC); // should still be there
		check(map.get(2) == null);
		
		// add it back in, then remove all the items
		old = map.put(1, valueA);
		map.verifyState();
		check(old == null);
		check(map.size() == 3);
		check(map.get(1) == valueA);
		check(map.get(6) == valueC);
		check(map.get(11) == null);

		old = map.removeItemWithKey(1);
		map.verifyState();
		check(old == valueA);
		check(map.size() == 2);
		old = map.removeItemWithKey(3);
		map.verifyState();
		check(old == valueB);
		check(map.size() == 1);
		old = map.removeItemWithKey(6);
		map.verifyState();
		check(old == valueC);
		check(map.size() == 0);
		
		for (int i = 0; i < 20; i++)
			check(map.get(i) == null);
		
		// Now start tampering with deleted items.

		old = map.put(1, valueA);
		map.verifyState();
		check(old == null);
		check(map.size() == 1);
		check(map.get(1) == valueA);

		old = map.put(4, valueB);
		map.verifyState();
		check(old == null);
		check(map.size() == 2);
		check(map.get(1) == valueA);
		check(map.get(4) == valueB);
		check(map.get(0) == null);
		check(map.get(2) == null);
		check(map.get(3) == null);
		check(map.get(5) == null);
		check(map.get(6) == null);
		check(map.get(-1) == null);
		
		old = map.put(6, valueC);
		map.verifyState();
		check(old == null);
		check(map.size() == 3);
		check(map.get(1) == valueA);
		check(map.get(6) == valueC);
		check(map.get(11) == null);
		check(map.get(2) == null);
		check(map.get(4) == valueB);
		check(map.get(3) == null);
		check(map.get(5) == null);
		
		old = map.put(7, valueD);
		map.verifyState();
		check(old == null);
	
		old = map.put(19, valueE);
		map.verifyState();
		check(old == null);
		
		old = map.put(-8, valueF);
		map.verifyState();
		check(old == null);
		check(map.size() == 6);
		
		check(map.get(1) == valueA);
		check(map.get(4) == valueB);
		check(map.get(6) == valueC);
		
		check(map.get(7) == valueD);
		check(map.get(19) == valueE);
		check(map.get(-8) == valueF);
		
		check(map.get(11) == null);
		check(map.get(5) == null);
		check(map.get(2) == null);
		check(map.get(18) == null);
		check(map.get(12) == null);
		check(map.get(-19) == null);
		
		old = map.put(2, valueE);
		map.verifyState();
		check(old == null);
		check(map.size() == 7);
		check(map.get(2) == valueE);
		check(map.get(19) == valueE);
		check(map.get(-8) == valueF);
		check(map.get(3) == null);
		check(map.get(4) == valueB);
		check(map.get(11) == null);
		check(map.get(13) == null);
		check(map.get(8) == null);
		check(map.get(30) == null);

		old = map.put(2, valueF);
		map.verifyState();
		check(old == valueE);
		check(map.size() == 7);
		check(map.get(2) == valueF);
		check(map.get(19) == valueE);
		check(map.get(1) == valueA);
		check(map.get(4) == valueB);
		check(map.get(3) == null);
		check(map.get(11) == null);
		check(map.get(13) == null);
		check(map.get(8) == null);
		check(map.get(30) == null);

		
		// Removing an absent key returns null and leaves the size alone.
		old = map.removeItemWithKey(11);
		map.verifyState();
		check(old == null);
		check(map.size() == 7);
		check(map.get(2) == valueF);
		check(map.get(-8) == valueF);
		check(map.get(19) == valueE);
		check(map.get(1) == valueA);
		check(map.get(4) == valueB);
		check(map.get(6) == valueC);
		check(map.get(7) == valueD);
		check(map.get(11) == null);
		check(map.get(13) == null);
		check(map.get(8) == null);
		check(map.get(30) == null);
		check(map.get(3) == null);
		
		old = map.removeItemWithKey(18);
		map.verifyState();
		check(old == null);
		check(map.size() == 7);
		check(map.get(2) == valueF);
		check(map.get(-8) == valueF);
		check(map.get(19) == valueE);
		check(map.get(1) == valueA);
		check(map.get(4) == valueB);
		check(map.get(6) == valueC);
		check(map.get(7) == valueD);
		check(map.get(11) == null);
		check(map.get(13) == null);
		check(map.get(8) == null);
		check(map.get(30) == null);
		check(map.get(3) == null);

		// Finally re-test the clear method
		
		map.clear();
		map.verifyState();
		check(map.size() == 0);
		
		for (int i = -20; i < 20; i++)
			check(map.get(i) == null);
		
		// @note Enumerating while putting/removing is not tested, since
		// the implementation doesn't support that.

		Debug.print("LongMap unit tests passed.");
	}
	
	/**
	 * Returns true if the specified slot does not contain a value.
	 * @param valueIndex
	 * @return
	 */
	private boolean valueEmpty(int valueIndex)
	{
		return values[valueIndex] == null;
	}
	
	/**
	 * Returns true if the specified slot is empty or removed.
	 * @param valueIndex
	 * @return
	 */
	private boolean valueEmptyOrRemoved(int valueIndex)
	{
		return values[valueIndex] == null || values[valueIndex] == deleted;
	}
	
	/**
	 * Returns true if the specified slot contains a value that is not marked as deleted.
	 * @param valueIndex
	 * @return
	 */
	private boolean valueUsedExceptRemoved(int valueIndex) {
		return values[valueIndex] != null && values[valueIndex] != deleted;
	}
	
	private boolean removed(int valueIndex) {
		return values[valueIndex] == deleted;
	}

	/**
	 * Returns true if the specified slot is occupied by a different key
	 * @param keyIndex
	 * @param key
	 * @return
	 */
	private boolean definedDifferent(int keyIndex, long key) {
		return values[keyIndex] != null && keys[keyIndex] != key;
	}
}
