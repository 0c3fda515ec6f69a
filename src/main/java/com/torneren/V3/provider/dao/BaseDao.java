package com.torneren.V3.provider.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.torneren.V3.provider.ContentBatch;
import com.torneren.V3.util.CollectionUtils;
import com.torneren.V3.util.common.CursorUtil;
import com.torneren.V3.util.common.ListFactory;
import com.torneren.V3.util.common.Preconditions;

import java.util.List;

/**
 * An abstract DAO base class that provides generic type-safe access to the
 * database. It also provides basic functionality for reading and writing lists
 * of objects in the database as well as a DAO-local synchronization lock.
 */
public abstract class BaseDao<T> {
	protected final Context context;
	protected final ContentResolver contentResolver;

	public BaseDao(Context context, Object lock) {
		// The context and lock are required. A null argument fails here, at construction, instead
		// of at first database access.
		this.context = Preconditions.checkNotNull(context);
		this.contentResolver = this.context.getContentResolver();
		// Every read and write below synchronizes on this object. DAOs constructed with the same
		// lock therefore never interleave their operations.
		this.lock = Preconditions.checkNotNull(lock);
	}

	/**
	 * The lock object to use for any synchronized blocks
	 */
	protected final Object lock;

	/**
	 * Gets the URI associated with the DAO
	 */
	public abstract Uri getUri();

	/**
	 * Gets the query projection needed for the DAO
	 */
	protected abstract String[] getProjection();

	/**
	 * Gets the default sort order to use
	 */
	protected abstract String getSortOrder();

	/**
	 * Extract an item from the database cursor
	 */
	protected abstract T fromCursor(Cursor cursor);

	/**
	 * Extract a content value collection <b>key</b> from an object
	 */
	protected abstract String getKeySelection(T item);

	/**
	 * Convert an object to a content values object
	 */
	protected abstract ContentValues toContentValues(T item);

	/**
	 * Merge two objects
	 */
	protected abstract void mergeEntity(T self, T other);

	/**
	 * Performs a query against the DAO's URI with the given parameters.
	 * 
	 * @param selection
	 *            the selection to apply
	 * @param selectionArgs
	 *            the selection arguments to apply
	 * @return the list of entity objects
	 */
	public List<T> query(String selection, String[] selectionArgs) {
		return queryList(selection, selectionArgs, getSortOrder());
	}

	/**
	 * Performs a query against the DAO's URI with the given parameters and
	 * specified sort order
	 * 
	 * @param selection
	 *            the selection to apply
	 * @param selectionArgs
	 *            the selection arguments to apply
	 * @param sortOrder
	 *            the sort order string
	 * @return the list of entity objects
	 */
	protected final List<T> queryWithOrder(String selection, String[] selectionArgs,
			String sortOrder) {
		return queryList(selection, selectionArgs, sortOrder);

	}

	private List<T> queryList(String selection, String[] selectionArgs, String sortOrder) {
		// The lock is held until the cursor has been fully read and closed, so no write from the
		// same DAO can run mid-read.
		synchronized (lock) {
			Cursor cursor = queryCursor(selection, selectionArgs, sortOrder);
			try {
				return readList(cursor);
			} finally {
				// The cursor is closed even if fromCursor throws.
				CursorUtil.close(cursor);
			}
		}
	}

	/**
	 * Extract a list of objects and return them.
	 * 
	 * @param cursor
	 */
	private List<T> readList(Cursor cursor) {
		List<T> items = ListFactory.newArrayList();
		// Extract a list of objects
		if (!CursorUtil.isEmpty(cursor)) {
			// Rewinding to before the first row makes the loop read every row, whatever position
			// the cursor was handed over in.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				items.add(fromCursor(cursor));
			}
		}
		return items;
	}

	/**
	 * Performs a cursor query without wrapping it in a list.
	 */
	protected Cursor queryCursor(String selection, String[] selectionArgs, String sortOrder) {
		synchronized (lock) {
			// The lock is reentrant, so callers already holding it, such as queryList, count and
			// findByKey, can call this without deadlock.
			return contentResolver.query(getUri(), getProjection(), selection, selectionArgs,
					sortOrder);
		}
	}

	/**
	 * Performs a cursor query without wrapping it in a list.
	 * <p/>
	 * This variant uses the default sort order
	 */
	protected Cursor queryCursor(String selection, String[] selectionArgs) {
		return queryCursor(selection, selectionArgs, getSortOrder());
	}

	/**
	 * Returns the number of rows matching the selection at the DAO's URI.
	 * 
	 * @param selection
	 *            the selection to apply
	 * @param selectionArgs
	 *            the selection arguments to apply
	 * @return a count of the items
	 */
	public final int count(String selection, String[] selectionArgs) {
		synchronized (lock) {
			Cursor cursor = queryCursor(selection, selectionArgs);
			try {
				// The count comes from materializing the full query with the default projection
				// and sort, not from a COUNT query.
				return CursorUtil.getCount(cursor);
			} finally {
				CursorUtil.close(cursor);
			}
		}
	}

	/**
	 * Performs a multi-insert operation against the DAO's URI for the given
	 * entities. A prior delete is also performed with the given selection and
	 * selection arguments.
	 * 
	 * @param entities
	 *            the list of entities to insert
	 * @param selection
	 *            the selection to use for the delete operation
	 * @param selectionArgs
	 *            the selection to use for the delete operation
	 * @return true if there were changes to the content resolver; false
	 *         otherwise
	 */
	public boolean insertAll(List<T> entities, String selection, String[] selectionArgs) {
		// For a null or empty list nothing is deleted, not even rows matching the selection, and
		// false is returned.
		if (CollectionUtils.isEmpty(entities)) {
			return false;
		}

		synchronized (lock) {
			// If there are entities to insert, then we apply all the changes as
			// a batch.
			ContentBatch batch = new ContentBatch(getUri());
			// The delete is queued before the inserts. The batch therefore removes old matching
			// rows first and never deletes the rows it is adding.
			batch.addDelete(selection, selectionArgs);
			for (T entity : entities) {
				// Null entries are skipped, but the delete still runs. A list holding only nulls
				// therefore clears the matching rows without inserting anything.
				if (entity != null) {
					batch.addInsert(toContentValues(entity));
				}
			}
			return batch.apply(context);
		}
	}

	/**
	 * <p/>
	 * Replaces all elements with those contained within the entity list.
	 * </p>
	 * <p/>
	 * For each entity, rows matching its key are deleted and the stored
	 * entity, if any, is merged into it. Then rows matching the given
	 * selection are deleted. Finally, the entities are inserted as a batch.
	 * 
	 * @param entities
	 *            the entities to insert
	 * @param selection
	 *            any filtering selection
	 * @param selectionArgs
	 *            any filtering selection arguments
	 * @return true if there were changes to the content resolver; false
	 *         otherwise
	 */
	public boolean replaceAll(List<T> entities, String selection, String[] selectionArgs) {
		if (CollectionUtils.isEmpty(entities)) {
			return false;
		}

		synchronized (lock) {
			ContentBatch batch = new ContentBatch(getUri());
			// Delete the rows matching the key of each entity
			for (T entity : entities) {
				// The per-key delete is only queued here. The stored row is still present for the
				// findByKey call just below, which copies its non-key fields into the incoming
				// entity.
				batch.addDelete(getKeySelection(entity), null);
				// Populate the non-key fields from our data store if they
				// exist.
				T storedEntity = findByKey(entity);
				if (storedEntity != null) {
					// The incoming entity is modified in place before it is converted into insert
					// values.
					mergeEntity(entity, storedEntity);
				}
			}

			// Then we perform a delete with the selection as passed in.
			batch.addDelete(selection, selectionArgs);

			// And finally we perform the multi-inserts
			for (T entity : entities) {
				batch.addInsert(toContentValues(entity));
			}

			return batch.apply(context);
		}

	}

	/**
	 * Deletes the rows matching the selection.
	 */
	public int delete(String selection, String[] selectionArgs) {
		synchronized (lock) {
			return contentResolver.delete(getUri(), selection, selectionArgs);

		}
	}

	/**
	 * Find an object by it's key field
	 */
	public T findByKey(T entity) {
		synchronized (lock) {
			T item = null;
			Cursor cursor = queryCursor(getKeySelection(entity), null);
			try {
				if (!CursorUtil.isEmpty(cursor)) {
					// If several rows match the key, only the first row in the default sort order
					// is returned.
					cursor.moveToFirst();
					item = fromCursor(cursor);
				}
			} finally {
				CursorUtil.close(cursor);
			}
			return item;
		}
	}
}
