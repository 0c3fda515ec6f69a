/*
 * Joins clauses into one where string; new SelectionBuilder("a", "x").append("b > 1") gives
 * (a='x') AND (b > 1).
 */
package com.torneren.V3.provider;

import android.database.DatabaseUtils;

/**
 * 拼接where条件，各条件以AND连接。调用方不传selectionArgs，所以值直接以SQL字符串转义后写入
 */
public class SelectionBuilder {

	private final StringBuilder selection = new StringBuilder();

	public SelectionBuilder(String selection) {
		append(selection);
	}

	public SelectionBuilder(String column, String value) {
		and(column, value);
	}

	/**
	 * 追加一个条件
	 */
	public SelectionBuilder append(String clause) {
		if (selection.length() > 0) {
			selection.append(" AND ");
		}
		// Parentheses keep an OR inside one clause from mixing with the AND around it.
		selection.append("(").append(clause).append(")");
		return this;
	}

	/**
	 * 追加 column='value'
	 */
	public SelectionBuilder and(String column, String value) {
		// sqlEscapeString quotes the value and doubles inner quotes, so O'Neil becomes 'O''Neil';
		// the column name is not escaped.
		return append(column + "=" + DatabaseUtils.sqlEscapeString(value));
	}

	@Override
	public String toString() {
		return selection.toString();
	}
}
