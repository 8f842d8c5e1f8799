/*
 * Wraps a cursor and hides the rows that fail a predicate, keeping its own position over the
 * visible rows instead of the wrapped cursor's position. For rows with an _id column, the verdict
 * is remembered in passedIds or filteredIds, so the predicate runs once per id. getCount subtracts
 * only the rejected ids seen so far, so the count can shrink as traversal finds more rejected
 * rows. moveToLast first walks every row to fill these sets before it computes the last position.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Set;

public class CursorFilter extends CursorWrapper {

	private final Predicate<Cursor> predicate;
	private final Set<Object> passedIds = Sets.newHashSet();
	private final Set<Object> filteredIds = Sets.newHashSet();
	/**
	 * -1 means before the first row, following the Cursor convention.
	 */
	private int position = -1;
	private final ImmutableList<String> columnNames;

	public CursorFilter(Cursor cursor, Predicate<Cursor> predicate) {
		super(cursor);
		this.predicate = predicate;
		this.columnNames = ImmutableList.copyOf(getColumnNames());
	}

	@Override
	public boolean moveToFirst() {
		boolean result = false;
		if (super.moveToFirst()) {
			position = 0;
			// If the first row is rejected, moveToNext finds the next visible one; position is
			// then reset to 0, because moveToNext incremented it.
			if (passesFilter() || moveToNext()) {
				position = 0;
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean moveToNext() {
		boolean result;
		while (true) {
			if (!super.moveToNext()) {
				// Running off the end leaves position at getCount(), one past the last visible
				// row.
				position = getCount();
				result = false;
				break;
			}
			if (passesFilter()) {
				position++;
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean moveToLast() {
		boolean result = false;
		// The full pass lets filteredIds hold every rejected id, so getCount is exact before the
		// last position is derived from it.
		if (super.moveToFirst()) {
			do {
				passesFilter();
			} while (super.moveToNext());
		}
		if (super.moveToLast()) {
			// For example, 10 rows with 3 rejected give getCount 7 and position 6.
			position = getCount() - 1;
			if (passesFilter() || moveToPrevious()) {
				position = getCount() - 1;
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean moveToPrevious() {
		boolean result;
		while (true) {
			if (!super.moveToPrevious()) {
				position = -1;
				result = false;
				break;
			}
			if (passesFilter()) {
				position--;
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public boolean move(int offset) {
		boolean result = false;

		// An offset of 0 is delegated to the wrapped cursor's move without changing the tracked
		// position.
		if (offset == 0) {
			result = super.move(offset);
		} else {
			if (offset > 0) {
				for (int i = 0; i < offset; i++) {
					if (!moveToNext()) {
						return false;
					}
				}
			}

			// This loop runs only for negative offsets; for example, -2 calls moveToPrevious
			// twice.
			for (int i = 0; i > offset; i--) {
				if (!moveToPrevious()) {
					return false;
				}
			}

			result = true;
		}

		return result;
	}

	@Override
	public boolean moveToPosition(int position) {
		boolean result = false;

		while (true) {
			// Steps one visible row at a time toward the target, and returns false if it runs off
			// either end first.
			if (getPosition() > position) {
				if (!moveToPrevious()) {
					break;
				}
			} else if (getPosition() < position) {
				if (!moveToNext()) {
					break;
				}
			} else {
				result = true;
				break;
			}
		}

		return result;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public boolean isAfterLast() {
		int count = getCount();

		// An empty cursor counts as both before first and after last.
		return getPosition() >= count || count == 0;
	}

	@Override
	public boolean isBeforeFirst() {
		return getPosition() < 0 || getCount() == 0;
	}

	@Override
	public boolean isFirst() {
		return getPosition() == 0 && getCount() > 0;
	}

	@Override
	public boolean isLast() {
		int count = getCount();

		return getPosition() == (count - 1) && count > 0;
	}

	@Override
	public int getCount() {
		// only rows already seen and rejected by the predicate are subtracted
		return super.getCount() - filteredIds.size();
	}

	private boolean passesFilter() {
		// Looked up on every call; with no _id column, or if getLong throws, the predicate is
		// applied directly and the verdict is not remembered.
		int idColumnIndex = columnNames.indexOf("_id");

		if (idColumnIndex >= 0) {
			try {
				long id = getLong(idColumnIndex);

				if (passedIds.contains(id)) {
					return true;
				} else if (filteredIds.contains(id)) {
					return false;
				} else {
					boolean passesFilter = predicate.apply(this);
					if (passesFilter) {
						passedIds.add(id);
					} else {
						filteredIds.add(id);
					}
					return passesFilter;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return predicate.apply(this);
	}
}
