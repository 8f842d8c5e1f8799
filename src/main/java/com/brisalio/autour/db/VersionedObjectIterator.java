/*
 * Lazily turns the cursor of a VersionedObjectCollection into models: each step skips rows whose
 * pair is not in the collection's snapshot, parses the content column of the next matching row
 * with the collection's type, and closes the cursor once the rows run out.
 */
package com.brisalio.autour.db;

import android.database.Cursor;

import com.google.common.collect.AbstractIterator;

import java.io.IOException;

class VersionedObjectIterator extends AbstractIterator<VersionedModel> {

	final Datastore.VersionedObjectCollection<? extends VersionedModel> collection;
	private final Cursor cursor;

	VersionedObjectIterator(final Datastore.VersionedObjectCollection<? extends VersionedModel> collection, final Cursor cursor) {
		super();
		this.collection = collection;
		this.cursor = cursor;
	}

	@Override
	protected VersionedModel computeNext() {
		// Advance until we find something that points to a real version according to our snapshot.
		while (!cursor.isAfterLast() && !cursor.isClosed()) {
			final long uid = cursor.getLong(0);
			final long version_id = cursor.getLong(1);

			try {
				if (Datastore.snapshotItemExists(uid, version_id, collection.snapshot_id)) {
					return Model.objectmapper.readValue(cursor.getString(2), collection.listType);
				}
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			} finally {
				// The advance runs on every path (return, skip or parse failure), so a row that
				// fails to parse is skipped and the next call starts at the following row.
				cursor.moveToNext();
			}

		}

		cursor.close();
		return endOfData();
	}

	@Override
	protected void finalize() throws Throwable {
		cursor.close();
		super.finalize();
	}
}
