// Part of the database-driver stand-in, for this project (see README and SQLServerDataSource):
// rewrites the T-SQL that H2 2.3 (MODE=MSSQLServer) refuses, before H2 sees it.
//   GETUTCDATE()                  -> CAST(CURRENT_TIMESTAMP AT TIME ZONE 'UTC' AS TIMESTAMP)
//   DATEPART(unit, x)             -> EXTRACT(unit FROM x)
//   CONVERT(type, x, style)       -> CAST(FORMATDATETIME(x, pattern) AS type) for a character type
//                                    and a known date style, else CONVERT(type, x)
//   X CROSS|OUTER APPLY (sub) a   -> H2 has no LATERAL, so each a.col outside sub becomes (sub)
//                                    itself (one column) or ((sub)).Cn (n-th column of the row
//                                    sub gives); CROSS APPLY keeps X's rows only where sub has a
//                                    row (JOIN (VALUES (0)) a ON EXISTS (sub)), OUTER APPLY is
//                                    dropped. An APPLY sub must so give at most one row.
// Copying sub copies its ? markers: params() maps each ? of the new text to the original one.
package macromedia.jdbcx.sqlserver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SqlRewriter {

	private static final Pattern NEEDED = Pattern.compile("(?i)\\b(APPLY|CONVERT|GETUTCDATE|DATEPART)\\b");
	private static final Pattern APPLY = Pattern.compile("(?i)\\b(OUTER|CROSS)\\s+APPLY\\s*\\(");
	private static final Pattern ALIAS = Pattern.compile("(?i)\\G\\s*(?:AS\\s+)?\\[?(\\w+)\\]?");
	private static final Pattern SELECT = Pattern.compile("(?is)^\\s*SELECT\\s+(DISTINCT\\s+)?(TOP\\s*(\\(\\s*\\d+\\s*\\)|\\d+)\\s+)?");
	private static final Pattern NAME = Pattern.compile("(?is)(?:.*\\bAS\\s+)?\\[?(\\w+)\\]?\\s*$");
	private static final Pattern FROM = Pattern.compile("(?i)\\WFROM\\b");
	private static final Pattern ITEM_BEFORE = Pattern.compile("(?i)(,|\\bSELECT|\\bDISTINCT|\\bTOP\\s*\\d+)\\s*$");
	private static final Pattern ITEM_AFTER = Pattern.compile("(?i)\\s*(,|FROM\\b)");
	private static final Pattern MARK = Pattern.compile("\\?/\\*(\\d+)\\*/");
	private static final Map<String, String> STYLES = Map.of("101", "MM/dd/yyyy", "103", "dd/MM/yyyy",
			"105", "dd-MM-yyyy", "108", "HH:mm:ss", "112", "yyyyMMdd", "23", "yyyy-MM-dd",
			"120", "yyyy-MM-dd HH:mm:ss", "121", "yyyy-MM-dd HH:mm:ss.SSS", "126", "yyyy-MM-dd'T'HH:mm:ss.SSS");

	final String sql;
	/** params[i] is the original index of the (i+1)-th ?; null when they are unchanged. */
	final int[] params;

	private SqlRewriter(String sql, int[] params) {
		this.sql = sql;
		this.params = params;
	}

	static SqlRewriter of(String sql) {
		if (sql == null || !NEEDED.matcher(sql).find())
			return new SqlRewriter(sql, null);
		StringBuilder b = new StringBuilder();
		int n = 0;
		for (int i = 0; i < sql.length();) {
			int j = skip(sql, i);
			if (j > i) {
				b.append(sql, i, j);
				i = j;
			} else {
				char c = sql.charAt(i++);
				b.append(c);
				if (c == '?')
					b.append("/*").append(++n).append("*/");
			}
		}
		String s = b.toString().replaceAll("(?i)\\bGETUTCDATE\\s*\\(\\s*\\)", "CAST(CURRENT_TIMESTAMP AT TIME ZONE 'UTC' AS TIMESTAMP)")
				.replaceAll("(?i)\\bDATEPART\\s*\\(\\s*(\\w+)\\s*,", "EXTRACT($1 FROM ");
		s = apply(convert(s));
		List<Integer> order = new ArrayList<>();
		Matcher m = MARK.matcher(s);
		while (m.find())
			order.add(Integer.valueOf(m.group(1)));
		boolean same = order.size() == n;
		for (int i = 0; same && i < n; i++)
			same = order.get(i) == i + 1;
		return new SqlRewriter(m.replaceAll("?"), same ? null : order.stream().mapToInt(Integer::intValue).toArray());
	}

	/** CONVERT(type, x, style), inner ones first. */
	private static String convert(String s) {
		Matcher m = Pattern.compile("(?i)\\bCONVERT\\s*\\(").matcher(s);
		StringBuilder b = new StringBuilder();
		int at = 0;
		while (m.find(at)) {
			int close = close(s, m.end() - 1);
			if (close >= s.length())
				break;
			List<String> args = split(s, m.end(), close);
			b.append(s, at, m.start());
			at = close + 1;
			if (args.size() != 3) {
				b.append(s, m.start(), m.end()).append(convert(s.substring(m.end(), at)));
				continue;
			}
			String type = args.get(0).trim(), x = convert(args.get(1)), pattern = STYLES.get(args.get(2).trim());
			if (pattern != null && type.matches("(?is)n?(var)?char\\b.*"))
				b.append("CAST(FORMATDATETIME(").append(x).append(", '").append(pattern.replace("'", "''")).append("') AS ").append(type).append(')');
			else
				b.append("CONVERT(").append(type).append(", ").append(x).append(')');
		}
		return b.append(s.substring(at)).toString();
	}

	/** CROSS/OUTER APPLY, one at a time, first one first. */
	private static String apply(String s) {
		for (Matcher m = APPLY.matcher(s); m.find(); m = APPLY.matcher(s)) {
			int open = m.end() - 1, close = close(s, open);
			Matcher a = ALIAS.matcher(s);
			if (close >= s.length() || !a.find(close + 1))
				return s;
			String sub = s.substring(open + 1, close), alias = a.group(1);
			Matcher sel = SELECT.matcher(sub);
			int start = sel.find() ? sel.end() : 0, from = Math.max(start, 1);
			while (from < sub.length() && !FROM.matcher(sub).region(from - 1, sub.length()).lookingAt())
				from = next(sub, from);
			List<String> cols = new ArrayList<>();
			for (String item : split(sub, start, from)) {
				Matcher nm = NAME.matcher(item);
				cols.add(nm.find() ? nm.group(1).toLowerCase() : "");
			}
			// the scope is the innermost parenthesis around the APPLY, or the whole text
			Deque<Integer> opens = new ArrayDeque<>(List.of(-1));
			for (int i = 0; i < m.start(); i = Math.max(i + 1, skip(s, i)))
				if (s.charAt(i) == '(')
					opens.push(i);
				else if (s.charAt(i) == ')' && opens.size() > 1)
					opens.pop();
			int scope = opens.peek();
			int end = scope < 0 ? s.length() : close(s, scope);
			Pattern ref = Pattern.compile("(?i)(?<![\\w.\\]])" + Pattern.quote(alias) + "\\s*\\.\\s*\\[?(\\w+)\\]?");
			String join = m.group(1).equalsIgnoreCase("CROSS") ? " JOIN (VALUES (0)) " + alias + " ON EXISTS (" + sub + ") " : " ";
			s = s.substring(0, scope + 1) + refs(s.substring(scope + 1, m.start()), ref, cols, sub, true) + join
					+ refs(s.substring(a.end(), end), ref, cols, sub, false) + s.substring(end);
		}
		return s;
	}

	/** Replaces the references in part; a whole select item (head only) keeps its column name. */
	private static String refs(String part, Pattern ref, List<String> cols, String sub, boolean head) {
		Matcher r = ref.matcher(part);
		StringBuilder b = new StringBuilder();
		while (r.find()) {
			int k = cols.indexOf(r.group(1).toLowerCase());
			String v = k < 0 ? r.group() : cols.size() == 1 ? "(" + sub + ")" : "((" + sub + ")).C" + (k + 1);
			int depth = 0;
			for (int i = 0; i < r.start(); i = Math.max(i + 1, skip(part, i)))
				depth += part.charAt(i) == '(' ? 1 : part.charAt(i) == ')' ? -1 : 0;
			if (k >= 0 && head && depth == 0 && ITEM_BEFORE.matcher(part.substring(0, r.start())).find()
					&& ITEM_AFTER.matcher(part).region(r.end(), part.length()).lookingAt())
				v += " AS " + r.group(1);
			r.appendReplacement(b, Matcher.quoteReplacement(v));
		}
		return r.appendTail(b).toString();
	}

	/** The parts of s[from, to) between commas outside parentheses. */
	private static List<String> split(String s, int from, int to) {
		List<String> parts = new ArrayList<>();
		int start = from;
		for (int i = from; i < to; i = next(s, i))
			if (s.charAt(i) == ',') {
				parts.add(s.substring(start, i));
				start = i + 1;
			}
		parts.add(s.substring(start, to));
		return parts;
	}

	/** The index of the ) closing the ( at open, or the text's length. */
	private static int close(String s, int open) {
		int i = open + 1;
		while (i < s.length() && s.charAt(i) != ')')
			i = next(s, i);
		return i;
	}

	/** The index after the token at i: a quoted name or string, a comment or a parenthesis group. */
	private static int next(String s, int i) {
		int j = skip(s, i);
		if (j > i)
			return j;
		return s.charAt(i) == '(' ? Math.min(close(s, i) + 1, s.length()) : i + 1;
	}

	private static int skip(String s, int i) {
		char c = s.charAt(i);
		String end = c == '\'' ? "'" : c == '"' ? "\"" : c == '[' ? "]" : s.startsWith("--", i) ? "\n" : s.startsWith("/*", i) ? "*/" : null;
		if (end == null)
			return i;
		int j = s.indexOf(end, i + 1);
		return j < 0 ? s.length() : j + end.length();
	}
}
