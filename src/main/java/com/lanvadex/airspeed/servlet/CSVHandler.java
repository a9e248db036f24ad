package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the rows of an action response as CSV: the "csv" response (or the first list of rows),
 * headed by the "csv-headers" texts when the action gives them, by the column names otherwise.
 * Requests are parsed and executed by the parent handler.
 */
public class CSVHandler extends Handler {

	private final Handler m_parent;

	public CSVHandler(Handler parent) {
		m_parent = parent;
	}

	@Override
	public ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception {
		return m_parent.parseRequest(ctx, req);
	}

	@Override
	public ActionResponse execute(Context ctx, ActionRequest areq) throws Exception {
		return m_parent.execute(ctx, areq);
	}

	@Override
	protected void parseResponseInternal(Context ctx, ActionRequest req, ActionResponse aresp, HttpServletRequest rreq,
			HttpServletResponse resp) throws Exception {
		ctx.runQueuedActions();
		resp.setContentType("text/csv; charset=UTF-8");
		resp.addHeader("Content-Disposition", "attachment; filename=data.csv");
		PrintWriter out = resp.getWriter();
		// A failed action still answers with CSV: one line holding the status code and subcode,
		// with no header.
		if (ActionResponse.OK != aresp.getStatus()) {
			out.println(toCsv(new String[] { aresp.getStatus().getCode(), aresp.getStatus().getSubcode() }));
			out.flush();
			return;
		}
		Rows rows = null;
		if (aresp.contains("csv")) {
			rows = (Rows) aresp.getResponse("csv");
		} else {
			// With no "csv" entry, the first list of rows in the response map's iteration order is
			// written.
			for (ActionResponse.Response r : aresp.frameworkGetResponseMap().values()) {
				if (r instanceof Rows) {
					rows = (Rows) r;
					break;
				}
			}
		}
		if (null != rows) {
			List<String> headers = new ArrayList<String>();
			if (aresp.contains("csv-headers")) {
				for (Iterator<Row> i = ((Rows) aresp.getResponse("csv-headers")).iterator(); i.hasNext();) {
					headers.add(i.next().getString("header"));
				}
			}
			boolean first = true;
			for (Iterator<Row> i = rows.iterator(); i.hasNext();) {
				Row row = i.next();
				if (first) {
					// The header line is written with the first row, so a response with no rows
					// produces an empty body. The csv-headers texts replace the column names.
					out.println(toCsv(headers.isEmpty() ? row.columns() : headers.toArray(new String[0])));
					first = false;
				}
				out.println(toCsv(row.values()));
			}
		}
		out.flush();
	}

	/** One CSV line; values holding a comma, quote or line break are quoted. */
	private static String toCsv(String[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			// A null value becomes an empty field.
			String v = (null == values[i]) ? "" : values[i];
			// For example, a"b,c becomes "a""b,c": inner quotes are doubled and the value is
			// wrapped in quotes.
			if (v.indexOf(',') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0) {
				v = '"' + v.replace("\"", "\"\"") + '"';
			}
			sb.append(v);
		}
		return sb.toString();
	}
}
