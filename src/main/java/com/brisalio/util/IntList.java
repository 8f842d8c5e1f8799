/*
 * Provides a growable list of primitive ints, with index access, linear search, removal that
 * shifts the tail left, and a length-prefixed binary format. A count and a backing array hold the
 * state: only the first count slots are live, and the array grows on demand when add finds it
 * full. The static initializer runs a self-test each time the class is loaded.
 */
package com.brisalio.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IntList {
	/**
	 * Number of live items; always between 0 and items.length.
	 */
	private int count;
	/**
	 * Backing storage; slots at count and beyond hold no meaningful values.
	 */
	private int items[];
	
	public IntList(int capacity) {
		// A zero capacity is raised to 1 so the array has room for at least one item. A negative
		// capacity fails when the array is created.
		if (capacity == 0) {
			capacity = 1;
		}
		
		this.count = 0;
		this.items = new int[capacity];
	}
		
	public IntList() {
		this(1);
	}

	public int size() {
		return this.count;
	}

	public boolean isEmpty() {
		return size() == 0;
	}
	
	public void clear() {
		// Only the count is reset. Old values stay in the array but cannot be reached, because get
		// checks indices against count.
		this.count = 0;
	}
	
	/**
	 * Retrieve the value at the specified index.
	 * @param i
	 * 		The index of the value to retrieve. Throws an
	 * 		exception if this index is above the current size (i.e., count)
	 * 		or is negative.
	 * @return
	 * 		The integer at index.
	 */
	public int get(int i) {		
		// The bound is count, not the array length, so spare capacity beyond the last item cannot
		// be read.
		if (i >= this.count || i < 0) {
			throw new IndexOutOfBoundsException();
		}
		return this.items[i];
	}
	
	private void grow() {
		int[] olditems = this.items;
		// Capacity goes from n to 2n + 1, so it runs 1, 3, 7, 15, which keeps add amortized
		// constant time.
		this.items = new int[olditems.length * 2 + 1];
		System.arraycopy(olditems, 0, this.items, 0, olditems.length);		
	}
	
	public void add(int value) {		
		if (this.count == this.items.length) {
			grow();
		}
		
		// Grow has just run if needed, so this holds whenever count stays within its range.
		if (this.count < 0 || this.count > this.items.length) {
			throw new RuntimeException();
		}
		
		this.items[this.count++] = value;
	}
	
	/**
	 * Finds the specified value; or -1, if it is absent.
	 * @param value
	 * 		Integer to find.
	 * @return
	 * 		The index of the integer; or -1 if it is absent.
	 */
	public int find(int value) {
		// Scans only the live items and returns the first match, so with duplicates the lowest
		// index wins.
		for (int i = 0; i < this.count; i++) {
			if (this.items[i] == value) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Remove the item at the specified index.
	 * @param i
	 * 		The index of the value to remove.
	 * @return
	 * 		The value that was present at i.
	 */
	public int removeItemAt(int i) {
		if (i >= this.count || i < 0) {
			throw new IndexOutOfBoundsException();
		}		
		int value = this.items[i];
		// Count is decremented before the length is computed, so exactly the items after i move
		// down by one. Example: removing index 1 from [17, 13, 24, -25, 5] sets count to 4 and
		// copies 3 items from index 2 to index 1.
		System.arraycopy(this.items,
				i + 1,
				this.items,
				i,
				--this.count - i);
		return value;
	}
	
	/**
	 * Remove the first instance of the value in the list.
	 * @param value
	 * @return
	 * 		True if the value was in the list and was removed.
	 * 		False if the value was not in the list.
	 */
	public boolean removeItemWithValue(int value) {
		int i = find(value);
		if (i == -1) {
			return false;
		}
		// Removes only the first occurrence that find reports; later duplicates stay.
		removeItemAt(i);
		return true;
	}
	
	public void write(DataOutputStream out) throws IOException {
		// The format is the count followed by that many ints, each written by DataOutputStream in
		// big-endian order; read expects exactly this layout.
		out.writeInt(this.count);
		for (int i = 0; i < this.count; i++) {
			out.writeInt(this.items[i]);
		}
	}
	
	public static IntList read(DataInputStream in) throws IOException {
		int count = in.readInt();
		// A negative count cannot come from write and would break the constructor, so it is
		// treated as corrupt input.
		if (count < 0) {
			throw new IOException();
		}
		// The list is presized to count, so none of the adds below needs to grow the array; a
		// count of 0 still gives capacity 1.
		IntList list = new IntList(count);
		for (int i = 0; i < count; i++) {
			list.add(in.readInt());
		}
		return list;
	}
	
	/**
	 * Used only by test; a failed check throws and stops the remaining checks.
	 */
	private static void check(boolean v) {
		if (!v) {
			throw new RuntimeException("unit test fail");
		}
	}

	/**
	 * Starts at capacity 1 so the adds pass through several grow steps, then covers reads out of
	 * range, removal at the front, middle and end, clear, and removal by value, including values
	 * that are absent.
	 */
	private static void test() {
				
		IntList list = new IntList(1);
		check(list.size() == 0);
		check(list.isEmpty());
		list.add(17);
		check(list.size() == 1);
		check(!list.isEmpty());
		check(list.get(0) == 17);
		boolean excepted = false;
		try { list.get(1); } catch (IndexOutOfBoundsException e) { excepted = true; }
		check(excepted);
		excepted = false;
		try { list.get(7); } catch (IndexOutOfBoundsException e) { excepted = true; }
		check(excepted);
		excepted = false;
		try { list.get(-4); } catch (IndexOutOfBoundsException e) { excepted = true; }
		check(excepted);
		
		list.add(13);
		check(list.size() == 2);
		check(list.get(0) == 17);
		check(list.get(1) == 13);
		list.add(24);
		check(list.size() == 3);
		check(list.get(0) == 17);
		check(list.get(1) == 13);
		check(list.get(2) == 24);
		list.add(-25);
		check(list.size() == 4);
		check(list.get(0) == 17);
		check(list.get(1) == 13);
		check(list.get(2) == 24);
		check(list.get(3) == -25);
		list.add(5);
		check(list.size() == 5);
		check(list.get(0) == 17);
		check(list.get(1) == 13);
		check(list.get(2) == 24);
		check(list.get(3) == -25);
		check(list.get(4) == 5);
		
		excepted = false;
		try { list.get(5); } catch (IndexOutOfBoundsException e) { excepted = true; }
		check(excepted);
		excepted = false;
		try { list.get(12); } catch (IndexOutOfBoundsException e) { excepted = true; }
		check(excepted);
		excepted = false;
		try { list.get(-1); } catch (IndexOutOfBoundsException e) { excepted = true; }
		check(excepted);
		
		check(list.removeItemAt(1) == 13);
		check(list.size() == 4);
		check(list.get(0) == 17);
		check(list.get(1) == 24);
		check(list.get(2) == -25);
		check(list.get(3) == 5);
		excepted = false;
		try { list.get(4); } catch (IndexOutOfBoundsException e) { excepted = true; }
		check(excepted);
		check(list.removeItemAt(0) == 17);
		check(list.size() == 3);
		check(list.get(0) == 24);
		check(list.get(1) == -25);
		check(list.get(2) == 5);
		excepted = false;
		try { list.get(3); } catch (IndexOutOfBoundsException e) { excepted = true; }
		check(excepted);
		check(list.removeItemAt(2) == 5);
		check(list.size() == 2);
		check(list.get(0) == 24);
		check(list.get(1) == -25);
		excepted = false;
		try { list.get(2); } catch (IndexOutOfBoundsException e) { excepted = true; }
		check(excepted);
		excepted = false;
		try {
			list.removeItemAt(2);
		} catch (IndexOutOfBoundsException e) {
			excepted = true;
		}
		check(excepted);
		excepted = false;
		try {
			list.removeItemAt(6);
		} catch (IndexOutOfBoundsException e) {
			excepted = true;
		}
		check(excepted);
		excepted = false;
		try {
			list.removeItemAt(-10);
		} catch (IndexOutOfBoundsException e) {
			excepted = true;
		}
		check(excepted);
		excepted = false;
		try {
			list.removeItemAt(-1);
		} catch (IndexOutOfBoundsException e) {
			excepted = true;
		}
		check(excepted);
		
		list.clear();
		check(list.size() == 0);
		excepted = false;
		try { list.get(0); } catch (IndexOutOfBoundsException e) { excepted = true; }
		check(excepted);
		list.add(17);
		list.add(13);
		list.add(24);
		list.add(-25);
		list.add(5);
		check(list.size() == 5);
		check(list.get(0) == 17);
		check(list.get(1) == 13);
		check(list.get(2) == 24);
		check(list.get(3) == -25);
		check(list.get(4) == 5);
		
		boolean removed = list.removeItemWithValue(13);
		check(removed);
		check(list.size() == 4);
		check(list.get(0) == 17);
		check(list.get(1) == 24);
		check(list.get(2) == -25);
		check(list.get(3) == 5);
		
		removed = list.removeItemWithValue(0);
		check(!removed);
		check(list.size() == 4);
		check(list.get(0) == 17);
		check(list.get(1) == 24);
		check(list.get(2) == -25);
		check(list.get(3) == 5);
		removed = list.removeItemWithValue(-25);
		check(removed);
		check(list.size() == 3);
		check(list.get(0) == 17);
		check(list.get(1) == 24);
		check(list.get(2) == 5);
		removed = list.removeItemWithValue(17);
		check(removed);
		check(list.size() == 2);
		check(list.get(0) == 24);
		check(list.get(1) == 5);
		removed = list.removeItemWithValue(17);
		check(!removed);
		check(list.size() == 2);
		check(list.get(0) == 24);
		check(list.get(1) == 5);
		removed = list.removeItemWithValue(5);
		check(removed);
		check(list.size() == 1);
		check(list.get(0) == 24);
		removed = list.removeItemWithValue(24);
		check(removed);
		check(list.size() == 0);
		check(!list.removeItemWithValue(24));
		check(list.size() == 0);
		
		Debug.print("IntList unit tests passed.");
	}
	
	static {
		// Runs during class initialization, so a failing check makes the class unusable and the
		// failure surfaces as an initialization error at first use.
		test();
	}
}
