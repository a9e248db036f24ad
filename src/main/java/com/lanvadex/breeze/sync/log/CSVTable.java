package com.lanvadex.breeze.sync.log;

import java.util.Map;

/**
 * Formats rows of a CSV table with fixed columns: the header row holds the column names, each
 * data row the values of a map keyed by those names, in column order.
 */
public class CSVTable {
	/**
	 * Every row, the header included, ends with CRLF.
	 */
	private static final String LINE_END = "\r\n";
	private final String[] columns;

	public CSVTable(String[] columns) {
		this.columns = columns;
	}

	public String getHeaderRow() {
		StringBuilder row = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			appendCell(row, i, columns[i]);
		}
		return row.append(LINE_END).toString();
	}

	/**
	 * A missing or null value gives an empty cell; a value holding a comma, quote or line break is
	 * quoted, with quotes doubled.
	 */
	public String formatToCSVRow(Map<String, String> values) {
		StringBuilder row = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			appendCell(row, i, values.get(columns[i]));
		}
		return row.append(LINE_END).toString();
	}

	private static void appendCell(StringBuilder row, int index, String value) {
		// The comma goes before every cell but the first, so an empty cell still keeps its column.
		if (index > 0) {
			row.append(',');
		}
		if (value == null) {
			return;
		}
		// Example: the value say "hi", x is written as "say ""hi"", x". Header names are quoted by
		// the same rule.
		if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
			row.append('"').append(value.replace("\"", "\"\"")).append('"');
		} else {
			row.append(value);
		}
	}
}
