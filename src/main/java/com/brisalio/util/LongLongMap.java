/*
 * Maps a pair of long keys to a non-null value using open addressing with linear probing over
 * three parallel arrays indexed by slot. A slot is empty when its value is null, a tombstone when
 * it holds the per-instance deleted marker, and live otherwise, and removals leave tombstones so
 * probe chains stay intact. put calls rehash once occupied slots, tombstones included, exceed
 * three quarters of capacity, which always leaves an empty slot for the probe loops to stop on.
 * Loading the class runs the built-in test.
 */
package com.brisalio.util;

public class LongLongMap<Value> {

    private static final float GROW_FACTOR = 0.75f;
    private long[] keys1;
    private long[] keys2;
    private Object[] values;
    /**
     * count holds only live entries, while countIncludingDeleted also counts tombstones, because
     * those still lengthen probe chains.
     */
    private int count;
    private int countIncludingDeleted;
    /**
     * A fresh Object for each map, compared by identity, so no stored value can be mistaken for
     * it.
     */
    private Object deleted;

    static {
        // A failed check throws out of the static initializer, which the JVM reports as an
        // initialization error, and the class cannot then be used.
        test();
    }

    /**
     * capacity must be positive, because hash takes the remainder by the array length and a length
     * of zero would divide by zero.
     */
    public LongLongMap(int capacity) {
        keys1 = new long[capacity];
        keys2 = new long[capacity];
        values = new Object[capacity];
        count = 0;
        countIncludingDeleted = 0;
        deleted = new Object();
    }
    public LongLongMap() {
        this(11);
    }


    public int size() { return count; }
    public boolean isEmpty() { return size() == 0; }

    /**
     * Callers iterate slots from 0 to slots()-1. The key accessors throw IllegalArgumentException
     * on empty or tombstone slots, while valueForSlot returns null for them, so check the value
     * first.
     */
    public int slots() {
        return keys1.length;
    }
    public long key1ForSlot(int slot) {
        Object o = values[slot];
        if (o == null || o == deleted) throw new IllegalArgumentException();
        return keys1[slot];
    }
    public long key2ForSlot(int slot) {
        Object o = values[slot];
        if (o == null || o == deleted) throw new IllegalArgumentException();
        return keys2[slot];
    }
    public @SuppressWarnings("unchecked") Value valueForSlot(int slot) {
        Object o = values[slot];
        if (o == null || o == deleted) o = null;
        return (Value)o;
    }

    // base implementation of hash
    private int hash(long key1, long key2) {
        // The sum wraps silently on long overflow, and pairs with equal sums, such as (1,3) and
        // (3,1), always start at the same slot.
        long key = key1 + key2;
        // With 5 slots, (-8,4) sums to -4, the remainder is -4, and the correction below gives
        // slot 1.
        int i = (int)(key % keys1.length);
        // % can return negative result for negative input
        if (i < 0) i += keys1.length;
        return i;
    }

    private int findKey(long key1, long key2) {
        // hash to slot
        int i = hash(key1, key2);
        // search forward for matching key
        while (values[i] == deleted || (values[i] != null && (keys1[i] != key1 || keys2[i] != key2))) {
            // Tombstones are stepped over instead of ending the search, so an entry placed past a
            // slot that was later deleted stays reachable. The loop ends because the table always
            // keeps a null slot.
            i = (i+1) % keys1.length;
        }
        if (values[i] == null) i = -1;
        return i;
    }

    // like findKey, but returns the slot holding the key (possibly a deleted one),
    // or the first empty slot if the key is not found
    private int findInsertPoint(long key1, long key2) {
        int i = hash(key1, key2);
        // A tombstone whose stale keys match stops the scan, so putting a removed pair again
        // revives its old slot. Tombstones left by other pairs are skipped.
        while (values[i] != null && (keys1[i] != key1 || keys2[i] != key2)) {
            i = (i+1) % keys1.length;
        }
        return i;
    }

    public Value get(long key1, long key2) {
        int i = findKey(key1, key2);
        return i == -1 ? null : (Value)values[i];
    }

    public Value put(long key1, long key2, Value value) {

        // Null is rejected because a null value marks an empty slot in every probe loop.
        if (value == null) {
            throw new IllegalArgumentException();
        }

        int i = findInsertPoint(key1, key2);

        Object oldValue = (values[i] == null || values[i] == deleted) ? null : values[i];

        // filling an empty or deleted slot adds a new entry
        if (values[i] == null || values[i] == deleted) {
            ++count;
        }
        // Reviving a tombstone raises count but not countIncludingDeleted, because that slot was
        // already counted as occupied.
        if (values[i] == null) {
            ++countIncludingDeleted;
        }

        keys1[i] = key1;
        keys2[i] = key2;
        values[i] = value;

        // This is checked after the store: filling a fourth fresh slot in a 5-slot table gives 4/5
        // = 0.8 and triggers rehash.
        if ((float)countIncludingDeleted / keys1.length > GROW_FACTOR) {
            rehash();
        }

        return (Value)oldValue;
    }

    public Value removeItemWithKey(long key1, long key2) {
        int i = findKey(key1, key2);
        Object value = i == -1 ? null : values[i];
        if (value != null) {
            // The keys stay under the tombstone so findInsertPoint can revive this slot for the
            // same pair. countIncludingDeleted is unchanged because the slot still sits in probe
            // chains.
            values[i] = deleted;
            --count;
        }
        return (Value)value;
    }

    private void rehash() {
        int newcapacity = keys1.length;
        // The table grows to twice plus one only when live entries alone pass the threshold.
        // Otherwise it is rebuilt at the same size to drop tombstones: 3 live and 6 deleted of 11
        // slots gives 9/11, over the threshold, but 3/11 is under it.
        if ((float)count / keys1.length > GROW_FACTOR) newcapacity = keys1.length * 2 + 1;

        long[] oldkeys1 = keys1;
        long[] oldkeys2 = keys2;
        Object[] oldvalues = values;
        // The fields are replaced before reinsertion so that findInsertPoint hashes against the
        // new length and probes the new arrays.
        keys1 = new long[newcapacity];
        keys2 = new long[newcapacity];
        values = new Object[newcapacity];
        countIncludingDeleted = count;

        for (int i = 0; i < oldvalues.length; ++i) {
            // copy only keys with values
            if (oldvalues[i] != null && oldvalues[i] != deleted) {
                int j = findInsertPoint(oldkeys1[i], oldkeys2[i]);
                keys1[j] = oldkeys1[i];
                keys2[j] = oldkeys2[i];
                values[j] = oldvalues[i];
            }
        }
    }

    public void clear() {
        // Only the values are reset, and the capacity is kept. The stale keys left in keys1 and
        // keys2 are ignored because every key comparison is guarded by a non-null value.
        for (int i = 0; i < values.length; ++i) {
            values[i] = null;
        }
        count = 0;
        countIncludingDeleted = 0;
    }

    private static void check(boolean v) {
        if (!v) throw new RuntimeException("unit test fail");
    }

    /**
     * Recounts the slots to confirm both counters match the table. The local deleted hides the
     * field, hence this.deleted.
     */
    private void verifyState() {
        check(keys1.length == values.length);
        check(keys2.length == values.length);
        int items = 0;
        int deleted = 0;
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == this.deleted) {
                ++deleted;
            } else if (values[i] != null) {
                ++items;
            }
        }
        check(items == count);
        check(items + deleted == countIncludingDeleted);
    }

    private static void test() {
        String a = "a";
        String b = "b";
        String c = "c";
        String d = "d";
        String e = "e";
        String f = "f";

        // Five slots keep the arithmetic small, and the slot numbers traced below assume this size
        // until the table grows at put(7,7,d).
        LongLongMap<String> map = new LongLongMap<String>(5);

        // basic empty state
        check(map.size() == 0);
        check(map.isEmpty());
        map.verifyState();

        // cannot add null value
        boolean excepted = false;
        try {
            map.put(1, 0, null);
        } catch (IllegalArgumentException e1) {
            excepted = true;
        }
        check(excepted);
        map.verifyState();
        check(map.isEmpty());

        // empty key does not return anything
        check(map.get(1, 0) == null);

        // insert first value
        String old = map.put(1, 1, a);
        map.verifyState();
        check(old == null);
        check(map.size() == 1);
        check(!map.isEmpty());

        // key for first value returns first value
        check(map.get(1, 1) == a);

        // another empty key still does not return anything and does not crash
        check(map.get(1, 0) == null);
        check(map.get(0, 1) == null);
        check(map.get(6, 1) == null);
        check(map.get(1, 6) == null);
        check(map.get(6, 6) == null);

        // adding second value to list
        old = map.put(1, 3, b);
        map.verifyState();
        check(old == null);
        check(map.size() == 2);
        check(map.get(1, 1) == a);
        check(map.get(1, 3) == b);

        // unused keys still return nothing
        check(map.get(1, 2) == null);
        check(map.get(2, 1) == null);
        check(map.get(3, 3) == null);

        // keys whose sums differ by a multiple of the capacity hash to the same slot.
        // note that this test is implementation dependent.
        check(map.hash(1, 1) == map.hash(6, 1));
        // With 5 slots the sums 2, 7 and 17 all leave remainder 2.
        check(map.hash(1, 1) == map.hash(6, 11));

        // put another with conflict value
        old = map.put(6, 1, c);
        map.verifyState();
        check(old == null);
        check(map.size() == 3);
        check(map.get(1, 1) == a);
        check(map.get(6, 1) == c);
        check(map.get(6, 11) == null);

        // unused key still returns nothing
        check(map.get(1, 2) == null);

        // value after changed entry still exists
        check(map.get(1, 3) == b);

        // another unused key still returns nothing
        check(map.get(6, 4) == null);

        // remove first entry
        old = map.removeItemWithKey(1, 1);
        map.verifyState();
        check(old == a);
        check(map.size() == 2);

        // first key no longer returns (because the entry is deleted)
        check(map.get(1, 1) == null);
        // (6,1) hashes to the tombstone in slot 2, and findKey steps over it to slot 3, where it
        // still finds c.
        check(map.get(6, 1) == c);
        check(map.get(1, 2) == null);
        check(map.get(6, 11) == null);

        // remove deleted entry, should do nothing
        old = map.removeItemWithKey(1, 1);
        map.verifyState();
        check(old == null);
        check(map.size() == 2);
        check(map.get(1, 1) == null);
        check(map.get(6, 1) == c);
        check(map.get(2, 1) == null);

        // insert old removed value should insert it
        old = map.put(1, 1, a);
        map.verifyState();
        check(old == null);
        check(map.size() == 3);
        check(map.get(1, 1) == a);
        check(map.get(6, 1) == c);
        check(map.get(11, 1) == null);
        check(map.get(11, 6) == null);

        // remove a again
        old  = map.removeItemWithKey(1, 1);
        map.verifyState();
        check(old == a);
        check(map.size() == 2);
        // remove b
        old = map.removeItemWithKey(1, 3);
        map.verifyState();
        check(old == b);
        check(map.size() == 1);
        // remove c
        old = map.removeItemWithKey(6, 1);
        map.verifyState();
        check(old == c);
        check(map.size() == 0);

        // make sure all keys return nothing
        for (int i = 0; i < 20; ++i)
            for (int j = 0; j < 20; ++j)
                check(map.get(i, j) == null);

        // reinsert items and add new ones
        old = map.put(1, 1, a);
        map.verifyState();
        check(old == null);
        check(map.size() == 1);
        check(map.get(1, 1) == a);
        // (4,1) sums to 5 and lands in empty slot 0, raising occupied slots to 4 of 5. Only 2 are
        // live, so rehash rebuilds at 5 slots and discards the two tombstones.
        old = map.put(4, 1, b);
        map.verifyState();
        check(old == null);
        check(map.size() == 2);
        check(map.get(1, 1) == a);
        check(map.get(4, 1) == b);
        check(map.get(0, 1) == null);
        check(map.get(2, 1) == null);
        check(map.get(1, 3) == null);
        check(map.get(1, -5) == null);
        check(map.get(1, 6) == null);
        check(map.get(1, -1) == null);

        old = map.put(6, 1, c);
        map.verifyState();
        check(old == null);
        check(map.size() == 3);
        check(map.get(1, 1) == a);
        check(map.get(6, 1) == c);
        check(map.get(11, 1) == null);
        check(map.get(11, 6) == null);
        check(map.get(0, 2) == null);
        check(map.get(4, 1) == b);
        check(map.get(1, 3) == null);
        check(map.get(1, 5) == null);

        // (7,7) sums to 14 and takes slot 4, making 4 live of 5. 0.8 is over the threshold for
        // both counters, so the table grows to 11 slots.
        old = map.put(7, 7, d);
        map.verifyState();
        check(old == null);
        old = map.put(19, 0, e);
        map.verifyState();
        check(old == null);
        // -8+4 = -4 maps to slot 7 in the 11-slot table, and (6,1) and (19,0) hold slots 7 and 8,
        // so f probes on to slot 9.
        old = map.put(-8, 4, f);
        map.verifyState();
        check(old == null);
        check(map.size() == 6);

        check(map.get(1, 1) == a);
        check(map.get(4, 1) == b);
        check(map.get(6, 1) == c);
        check(map.get(7, 7) == d);
        check(map.get(19, 0) == e);
        check(map.get(-8, 4) == f);
        check(map.get(11, 1) == null);
        check(map.get(11, 6) == null);
        check(map.get(5, 1) == null);
        check(map.get(1, 5) == null);
        check(map.get(2, 0) == null);
        check(map.get(18, 0) == null);
        check(map.get(12, 13) == null);
        check(map.get(-19, -10) == null);

        // insert e under a new key
        old = map.put(1, 2, e);
        map.verifyState();
        check(old == null);
        check(map.size() == 7);
        check(map.get(1, 2) == e);
        check(map.get(19, 0) == e);
        check(map.get(-8, 4) == f);
        check(map.get(3, 3) == null);
        check(map.get(4, 1) == b);
        check(map.get(11, 1) == null);
        check(map.get(13, 6) == null);
        check(map.get(8, -12) == null);
        check(map.get(30, 1) == null);

        // replace e with f
        old = map.put(1, 2, f);
        map.verifyState();
        check(old == e);
        check(map.size() == 7);
        check(map.get(1, 2) == f);
        check(map.get(19, 0) == e);
        check(map.get(1, 1) == a);
        check(map.get(4, 1) == b);
        check(map.get(3, 3) == null);
        check(map.get(11, 6) == null);
        check(map.get(13, 7) == null);
        check(map.get(8, -10) == null);
        check(map.get(30, -28) == null);

        // removing a missing key does nothing
        old = map.removeItemWithKey(11, 6);
        map.verifyState();
        check(old == null);
        check(map.size() == 7);
        check(map.get(1, 2) == f);
        check(map.get(19, 0) == e);
        check(map.get(1, 1) == a);
        check(map.get(4, 1) == b);
        check(map.get(3, 3) == null);
        check(map.get(11, 6) == null);
        check(map.get(13, 7) == null);
        check(map.get(8, -10) == null);
        check(map.get(30, -28) == null);

        // removing another missing key does nothing
        old = map.removeItemWithKey(18, -18);
        map.verifyState();
        check(old == null);
        check(map.size() == 7);
        check(map.get(1, 2) == f);
        check(map.get(19, 0) == e);
        check(map.get(1, 1) == a);
        check(map.get(4, 1) == b);
        check(map.get(3, 3) == null);
        check(map.get(11, 6) == null);
        check(map.get(13, 7) == null);
        check(map.get(8, -10) == null);
        check(map.get(30, -28) == null);

        // clear the map and check that all keys return null
        map.clear();
        map.verifyState();
        check(map.size() == 0);
        for (int i = 0; i < 20; ++i)
            for (int j = 0; j < 20; ++j)
                check(map.get(i, j) == null);

        Debug.print("LongLongMap unit tests passed.");
    }
}
