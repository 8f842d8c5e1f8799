/*
 * Presents a wrapped cursor under new column names. Each successful move computes the row's values
 * by applying a function to the wrapped cursor's current row. The getters index into that list and
 * cast to the requested type. So the function must return one element per toColumns entry, in the
 * same order, with the exact boxed type, e.g. a Long for getLong; a different type throws
 * ClassCastException.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.google.common.base.Function;

import java.util.List;

public class CursorTransformer extends CursorWrapper {
	private final Function<Cursor, List<?>> function;
	private final String[] toColumns;
	/**
	 * Null until the first successful move, so a getter called before then throws
	 * NullPointerException.
	 */
	private List<?> values;

	public CursorTransformer(Cursor cursor,
			Function<Cursor, List<?>> function, String[] toColumns) {
		super(cursor);
		this.function = function;
		this.toColumns = toColumns;
	}
	
	public Function<?, ?> getFunction() {
		return function;
	}

	@Override
	public int getColumnCount() {
		return toColumns.length;
	}

	@Override
	public int getColumnIndex(String columnName) {
		// A linear, case-sensitive search over toColumns, with -1 when the name is absent.
		for (int index = 0; index < toColumns.length; index++) {
			if (columnName.equals(toColumns[index])) {
				return index;
			}
		}
		return -1;
	}

	@Override
	public int getColumnIndexOrThrow(String columnName)
			throws IllegalArgumentException {
		int columnIndex = getColumnIndex(columnName);

		if (columnIndex < 0) {
			throw new IllegalArgumentException(
					"No column in this cursor named: " + columnName);
		}

		return columnIndex;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return toColumns[columnIndex];
	}

	@Override
	public String[] getColumnNames() {
		return toColumns;
	}

	@Override
	public double getDouble(int columnIndex) {
		return (Double) values.get(columnIndex);
	}

	@Override
	public float getFloat(int columnIndex) {
		return (Float) values.get(columnIndex);
	}

	@Override
	public int getInt(int columnIndex) {
		return (Integer) values.get(columnIndex);
	}

	@Override
	public long getLong(int columnIndex) {
		return (Long) values.get(columnIndex);
	}

	@Override
	public short getShort(int columnIndex) {
		return (Short) values.get(columnIndex);
	}

	@Override
	public String getString(int columnIndex) {
		return (String) values.get(columnIndex);
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		return (byte[]) values.get(columnIndex);
	}

	@Override
	public boolean moveToFirst() {
		boolean result;

		// When a move fails, transform is skipped and values keeps the list of the last row that
		// was computed.
		if (!super.moveToFirst()) {
			result = false;
		} else {
			transform();
			result = true;
		}

		return result;
	}

	@Override
	public boolean moveToLast() {
		boolean result;

		if (!super.moveToLast()) {
			result = false;
		} else {
			transform();
			result = true;
		}

		return result;
	}

	@Override
	public boolean move(int offset) {
		boolean result;

		if (!super.move(offset)) {
			result = false;
		} else {
			transform();
			result = true;
		}

		return result;
	}

	@Override
	public boolean moveToPosition(int position) {
		boolean result;

		if (!super.moveToPosition(position)) {
			result = false;
		} else {
			transform();
			result = true;
		}

		return result;
	}

	@Override
	public boolean moveToNext() {
		boolean result;

		if (!super.moveToNext()) {
			result = false;
		} else {
			transform();
			result = true;
		}

		return result;
	}

	@Override
	public boolean moveToPrevious() {
		boolean result;

		if (!super.moveToPrevious()) {
			result = false;
		} else {
			transform();
			result = true;
		}

		return result;
	}

	private void transform() {
		// The function receives the wrapped cursor, since this wrapper's getters still return the
		// previous row until this assignment.
		this.values = function.apply(getWrappedCursor());
	}
}
