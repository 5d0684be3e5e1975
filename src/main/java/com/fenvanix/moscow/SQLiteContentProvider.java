package com.fenvanix.moscow;

import android.content.ContentProvider;

/**
 * ContentProvider that uses an SQLite database.
 */
abstract public class SQLiteContentProvider extends ContentProvider
{
	/**
	 * Each thread sees its own value; get returns null until that thread sets one.
	 */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
