// Part of the database-driver stand-in, for this project (see README and SQLServerDataSource):
// rewrites the T-SQL that H2 2.3 (MODE=MSSQLServer) refuses, before H2 sees it.
//   GETUTCDATE()                  -> CAST(CURRENT_TIMESTAMP AT TIME ZONE 'UTC' AS TIMESTAMP)
//   DATEPART(unit, x)             -> EXTRACT(unit FROM x), dw as DOW, qq as QUARTER
//   a.date_x + ?, GETUTCDATE() - ? -> .. + CAST(? AS FLOAT), days (H2 takes no untyped ? there)
//   x & n, x & ?                  -> BITAND(x, ..)
//   ? AS name_id                  -> CAST(? AS BIGINT) AS name_id (H2 refuses an untyped ? there in a
//                                    derived table)
//   WITH t AS (SELECT ? AS c .. UNION ALL SELECT DATEADD(..)) -> CAST(? AS DATETIME) AS c (H2 types the
//                                    anchor of a date series as a string)
//   DATEADD(u, n, ?)              -> DATEADD(u, n, CAST(? AS DATETIME)) (H2 takes no untyped ? there)
//   , name = ROW_NUMBER() OVER (..) -> , ROW_NUMBER() OVER (..) AS name (H2 reads a comparison)
//   < =, > =                      -> <=, >=
//   @@SPID                        -> SESSION_ID()
//   SERVERPROPERTY('ProductVersion') -> '11.0', the version of the SQL Server this stands in for
//   WITH (HOLDLOCK TABLOCKX), a table hint list of two or more (H2 takes one hint) -> dropped
//   AS 'name', a quoted column alias (letters, digits, _ and -) -> AS "name"
//   DISTINCT TOP n                -> TOP n DISTINCT
//   (SELECT TOP 1 x.* FROM (sub) x) -> (sub FETCH FIRST 1 ROWS ONLY): H2 lets no outer reference
//                                    into a derived table
//   (SELECT SUM(c) FROM (SELECT e AS c FROM ..) x) -> (SELECT SUM(e) OVER () FROM .. FETCH FIRST 1
//                                    ROWS ONLY), the same (SUM, MIN, MAX, AVG) without a derived table
//   BINARY_CHECKSUM(x)            -> ORA_HASH(x)
//   .. UNION .. ORDER BY t.col    -> ORDER BY col (H2 orders a UNION by its result's column names only), for a UNION of the outer query
//   DATEADD(u, DATEDIFF(u, 0, x), 0) -> DATE_TRUNC(u, x)
//   (a.date_x - b.date_y)         -> DATEADD(MILLISECOND, DATEDIFF(..), 1900-01-01), the datetime
//                                    SQL Server gives (H2 gives an interval); GETUTCDATE() as well;
//                                    before < or >, CAST(.. AS FLOAT) (days) instead
//   DELETE [FROM] a FROM t a JOIN .. -> DELETE FROM t WHERE _ROWID_ IN (SELECT a._ROWID_ FROM t a JOIN ..)
//   UPDATE a SET .. FROM t a JOIN .. -> MERGE INTO t a USING (SELECT DISTINCT a._ROWID_, the other
//                                    tables' columns the SET reads, FROM t a JOIN ..) ON _ROWID_
//   DECLARE @v type; SET @v = ?;  -> dropped; each later @v becomes CAST(? AS type) with that ?
//   WITH name AS (.. FROM name ..) -> WITH RECURSIVE name(c1, ..), the columns named by the first
//                                    SELECT in it; OPTION (MAXRECURSION n) and leading ; dropped
//   IF [NOT] EXISTS (sub) A [ELSE B] -> A and B each under its condition: INSERT .. VALUES (v) as
//                                    INSERT .. SELECT v WHERE cond, UPDATE/DELETE with AND cond in
//                                    WHERE; DROP TABLE t as DROP TABLE IF EXISTS t
//   SET ROWCOUNT n, SET ANSI_WARNINGS OFF and the other session options H2 lacks, as statements
//                                 -> dropped (an empty statement stays)
//   CONVERT(type, x, style)       -> CAST(FORMATDATETIME(x, pattern) AS type) for a character type
//                                    and a known date style, else CONVERT(type, x)
//   X CROSS|OUTER APPLY (sub) a   -> H2 has no LATERAL, so each a.col outside sub becomes (sub)
//                                    itself (one column) or ((sub)).Cn (n-th column of the row
//                                    sub gives), or, for a sub without FROM, the item's own
//                                    expression; CROSS APPLY keeps X's rows only where sub has a
//                                    row (JOIN (VALUES (0)) a ON EXISTS (sub)), OUTER APPLY is
//                                    dropped. An APPLY sub must so give at most one row.
// Copying sub copies its ? markers: params() maps each ? of the new text to the original one.
package macromedia.jdbcx.sqlserver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SqlRewriter {

	private static final String HINTS = "\\bWITH\\s*\\(\\s*[a-z]+(?:(?:\\s*,\\s*|\\s+)[a-z]+)+\\s*\\)", QUOTED_ALIAS = "\\bAS\\s+'([\\w-]+)'",
			SET_OPTION = "(\\A|;)\\s*SET\\s+(?:ROWCOUNT|LANGUAGE|STATISTICS\\s+\\w+|NOCOUNT|XACT_ABORT|DEADLOCK_PRIORITY|DATEFIRST|DATEFORMAT"
					+ "|TEXTSIZE|QUOTED_IDENTIFIER|CONCAT_NULL_YIELDS_NULL|NUMERIC_ROUNDABORT|ANSI_\\w+|ARITH\\w+)\\s+[-\\w@]+";
	private static final String DATE = "(?:(?:\\w+\\.)?date_\\w+|GETUTCDATE\\s*\\(\\s*\\))", DATE_DIFFERENCE = "\\(\\s*(" + DATE + ")\\s*-\\s*(" + DATE + ")\\s*\\)",
			DATE_PARAM = "(" + DATE + "\\s*[-+]\\s*)(\\?(?:/\\*\\d+\\*/)?)", BIT_AND = "([\\w.]+)\\s*&\\s*(\\d+\\b|\\?(?:/\\*\\d+\\*/)?)",
			PARAM_ID = "\\?(/\\*\\d+\\*/)?\\s+AS\\s+(\\w+_id)\\b", SPACED = "([<>])\\s+=",
			DATE_ARG = "(\\bDATEADD\\s*\\(\\s*\\w+\\s*,(?:[^(),]|\\([^()]*\\))+,\\s*)\\?(/\\*\\d+\\*/)?\\s*\\)", NUMBERED = "(,|\\bSELECT)\\s*(\\w+)\\s*=\\s*(ROW_NUMBER\\s*\\(\\s*\\)\\s*OVER\\s*\\([^()]*\\))";
	private static final String UNION_ORDER = "(\\bUNION\\b(?:(?!\\bUNION\\b).)*\\bORDER\\s+BY\\s+)([^()]*\\b\\w+\\.\\w+[^()]*)\\z";
	private static final Pattern TOP_ONE = Pattern.compile("\\((?i)\\s*SELECT\\s+TOP\\s+1\\s+(\\w+)\\.\\*\\s+FROM\\s*\\(");
	private static final Pattern AGGREGATE_OF = Pattern.compile("\\((?i)\\s*SELECT\\s+(SUM|MIN|MAX|AVG)\\s*\\(\\s*(\\w+)\\s*\\)\\s+FROM\\s*\\(\\s*SELECT\\s+(?!DISTINCT\\b|TOP\\b)");
	private static final Pattern NEEDED = Pattern.compile("(?i)\\b(APPLY|CONVERT|GETUTCDATE|DATEPART|SERVERPROPERTY|BINARY_CHECKSUM|DECLARE|MAXRECURSION)\\b|@@SPID|\\A\\s*(IF|WITH|;|DELETE\\s+(FROM\\s+)?\\w+\\s+FROM|UPDATE\\s+\\w+\\s+SET)\\b|"
			+ "DATEDIFF\\s*\\(\\s*\\w+\\s*,\\s*0\\b|" + DATE_DIFFERENCE + "|" + DATE_PARAM + "|" + BIT_AND + "|" + PARAM_ID + "|" + SPACED + "|" + DATE_ARG + "|" + NUMBERED + "|\\bDISTINCT\\s+TOP\\b|" + TOP_ONE.pattern() + "|" + AGGREGATE_OF.pattern() + "|"
			+ HINTS + "|" + QUOTED_ALIAS + "|" + SET_OPTION + "|(?s)" + UNION_ORDER);
	private static final Pattern APPLY = Pattern.compile("(?i)\\b(OUTER|CROSS)\\s+APPLY\\s*\\(");
	private static final Pattern ALIAS = Pattern.compile("(?i)\\G\\s*(?:AS\\s+)?\\[?(\\w+)\\]?");
	private static final Pattern SELECT = Pattern.compile("(?is)^\\s*SELECT\\s+(DISTINCT\\s+)?(TOP\\s*(\\(\\s*\\d+\\s*\\)|\\d+)\\s+)?");
	private static final Pattern NAME = Pattern.compile("(?is)(?:.*\\bAS\\s+)?\\[?(\\w+)\\]?\\s*$");
	private static final Pattern FROM = Pattern.compile("(?i)\\WFROM\\b");
	private static final Pattern ITEM_BEFORE = Pattern.compile("(?i)(,|\\bSELECT|\\bDISTINCT|\\bTOP\\s*\\d+)\\s*$");
	private static final Pattern ITEM_AFTER = Pattern.compile("(?i)\\s*(,|FROM\\b)");
	private static final Pattern IF = Pattern.compile("(?is)^\\s*IF\\s+(NOT\\s+)?EXISTS\\s*\\(");
	private static final Pattern ELSE = Pattern.compile("(?i)(?<!\\w)ELSE\\b"), WHERE = Pattern.compile("(?i)(?<!\\w)WHERE\\b");
	private static final Pattern VALUES = Pattern.compile("(?is)\\s*(INSERT\\s+INTO\\s+[^(]+(?:\\([^)]*\\))?)\\s*VALUES\\s*\\((.*)\\)[\\s;]*");
	private static final Pattern DROP = Pattern.compile("(?is)\\s*DROP\\s+TABLE\\s+([\\w.]+)[\\s;]*");
	private static final Pattern DECLARE = Pattern.compile("(?i)\\bDECLARE\\s+(@[^;]*);");
	private static final Pattern VAR = Pattern.compile("(?i)(@\\w+)\\s+(?:AS\\s+)?(\\w+(?:\\s*\\([\\d,\\s]*\\))?)");
	private static final Pattern SET_VAR = Pattern.compile("(?i)\\bSET\\s+(@\\w+)\\s*=\\s*(\\?/\\*\\d+\\*/)\\s*;?");
	private static final Pattern WITH = Pattern.compile("(?i)\\s*WITH\\s+");
	private static final Pattern CTE = Pattern.compile("(?i)\\G\\s*,?\\s*(\\w+)\\s*(\\([^)]*\\))?\\s*AS\\s*\\(");
	private static final Pattern ITEMS_END = Pattern.compile("(?i)(?<!\\w)(FROM|WHERE|UNION|GROUP|ORDER)\\b");
	private static final Pattern MARK = Pattern.compile("\\?/\\*(\\d+)\\*/");
	private static final Pattern DATEPART = Pattern.compile("(?i)\\bDATEPART\\s*\\(\\s*(\\w+)\\s*,");
	private static final Map<String, String> UNITS = Map.of("dw", "DOW", "weekday", "DOW", "qq", "QUARTER", "q", "QUARTER");
	private static final Pattern UPDATE_FROM = Pattern.compile("(?is)\\A\\s*UPDATE\\s+(\\w+)\\s+SET\\s+(.*?)\\s+FROM\\s+([\\w.]+)\\s+(?:AS\\s+)?\\1\\b(.*?)[\\s;]*\\z");
	private static final Pattern COLUMN = Pattern.compile("(?i)'(?:[^']|'')*'|(?<![\\w.])([a-z_]\\w*)\\.(\\w+)\\b");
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
		String s = DATEPART.matcher(b).replaceAll(u -> "EXTRACT(" + UNITS.getOrDefault(u.group(1).toLowerCase(), u.group(1)) + " FROM ")
				.replaceAll("(?i)\\bDATEADD\\s*\\(\\s*(\\w+)\\s*,\\s*DATEDIFF\\s*\\(\\s*\\1\\s*,\\s*0\\s*,([^()]+)\\)\\s*,\\s*0\\s*\\)", "DATE_TRUNC($1,$2)")
				.replaceAll("(?i)" + DATE_DIFFERENCE + "(?=\\s*[<>])", "CAST($1 - $2 AS FLOAT)")
				.replaceAll("(?i)" + DATE_DIFFERENCE, "DATEADD(MILLISECOND, DATEDIFF(MILLISECOND, $2, $1), TIMESTAMP '1900-01-01 00:00:00')")
				.replaceAll("(?i)" + DATE_PARAM, "$1CAST($2 AS FLOAT)").replaceAll(BIT_AND, "BITAND($1, CAST($2 AS BIGINT))")
				.replaceAll("(?i)" + PARAM_ID, "CAST(?$1 AS BIGINT) AS $2").replaceAll(SPACED, "$1=")
				.replaceAll("(?i)(\\bAS\\s*\\(\\s*SELECT\\s+)\\?(/\\*\\d+\\*/)?(\\s+AS\\s+\\w+)(?=[^()]*\\bUNION\\s+ALL\\s+SELECT\\s+DATEADD\\s*\\()", "$1CAST(?$2 AS DATETIME)$3")
				.replaceAll("(?i)" + DATE_ARG, "$1CAST(?$2 AS DATETIME))").replaceAll("(?i)" + NUMBERED, "$1 $3 AS $2")
				.replaceAll("(?i)\\bGETUTCDATE\\s*\\(\\s*\\)", "CAST(CURRENT_TIMESTAMP AT TIME ZONE 'UTC' AS TIMESTAMP)")
				.replaceAll("(?is)\\A\\s*DELETE\\s+(?:FROM\\s+)?(\\w+)\\s+FROM\\s+([\\w.]+)\\s+(?:AS\\s+)?\\1\\b(.*?)[\\s;]*\\z", "DELETE FROM $2 WHERE _ROWID_ IN (SELECT $1._ROWID_ FROM $2 $1$3)")
				.replaceAll("(?i)\\bBINARY_CHECKSUM\\s*\\(", "ORA_HASH(").replaceAll("(?i)@@SPID\\b", "SESSION_ID()").replaceAll("(?i)\\bSERVERPROPERTY\\s*\\(\\s*'ProductVersion'\\s*\\)", "'11.0'")
				.replaceAll("(?i)" + HINTS, "").replaceAll("(?i)" + QUOTED_ALIAS, "AS \"$1\"").replaceAll("(?i)" + SET_OPTION, "$1");
		// only a UNION of the outer query (not one in a subquery the ORDER BY follows)
		s = Pattern.compile("(?is)" + UNION_ORDER).matcher(s).replaceAll(u -> Matcher.quoteReplacement(u.group(1).chars().map(c -> c == '(' ? 1 : c == ')' ? -1 : 0).sum() < 0
				? u.group() : u.group(1) + u.group(2).replaceAll("\\b\\w+\\.(\\w+)", "$1")));
		s = recursive(variables(s.replaceAll("(?i)\\A[\\s;]+|\\bOPTION\\s*\\(\\s*MAXRECURSION\\s+\\d+\\s*\\)", "")));
		s = apply(convert(aggregateOf(topOne(s)))).replaceAll("(?i)\\bDISTINCT\\s+(TOP\\s*(\\(\\s*\\d+\\s*\\)|\\d+))", "$1 DISTINCT");
		s = updateFrom(ifExists(s));
		List<Integer> order = new ArrayList<>();
		Matcher m = MARK.matcher(s);
		while (m.find())
			order.add(Integer.valueOf(m.group(1)));
		boolean same = order.size() == n;
		for (int i = 0; same && i < n; i++)
			same = order.get(i) == i + 1;
		return new SqlRewriter(m.replaceAll("?"), same ? null : order.stream().mapToInt(Integer::intValue).toArray());
	}

	/** DECLARE @v type; SET @v = ?; .. @v ..: each @v becomes CAST(? AS type), with the ? of its SET. */
	private static String variables(String s) {
		Map<String, String> types = new HashMap<>(), values = new HashMap<>();
		for (Matcher d = DECLARE.matcher(s); d.find();)
			for (Matcher v = VAR.matcher(d.group(1)); v.find();)
				types.put(v.group(1).toLowerCase(), v.group(2));
		if (types.isEmpty())
			return s;
		Matcher m = SET_VAR.matcher(DECLARE.matcher(s).replaceAll(""));
		StringBuilder b = new StringBuilder();
		while (m.find()) {
			values.put(m.group(1).toLowerCase(), "CAST(" + m.group(2) + " AS " + types.get(m.group(1).toLowerCase()) + ")");
			m.appendReplacement(b, "");
		}
		m = Pattern.compile("@\\w+").matcher(m.appendTail(b).toString());
		b = new StringBuilder();
		while (m.find())
			m.appendReplacement(b, Matcher.quoteReplacement(values.getOrDefault(m.group().toLowerCase(), m.group())));
		return m.appendTail(b).toString();
	}

	/** WITH name AS (.. FROM name ..): H2 takes it as WITH RECURSIVE, each name with its columns. */
	private static String recursive(String s) {
		Matcher w = WITH.matcher(s);
		boolean rec = false;
		for (int pass = 0; pass < 2 && w.lookingAt(); pass++) {
			Matcher c = CTE.matcher(s);
			for (int at = w.end(); at < s.length() && c.find(at);) {
				int close = close(s, c.end() - 1);
				String body = s.substring(c.end(), close), cols = "";
				at = close + 1;
				rec |= Pattern.compile("(?i)\\b(FROM|JOIN)\\s+" + c.group(1) + "\\b").matcher(body).find();
				if (pass == 0 || c.group(2) != null)
					continue;
				// the columns the first SELECT names
				Matcher sel = SELECT.matcher(body);
				int start = sel.find() ? sel.end() : 0;
				List<String> items = split(body, start, find(body, start, ITEMS_END));
				for (int i = 0; i < items.size(); i++) {
					Matcher nm = NAME.matcher(items.get(i));
					cols += (i == 0 ? "(" : ", ") + (nm.find() ? nm.group(1) : "C" + (i + 1));
				}
				s = s.substring(0, c.end(1)) + cols + ")" + s.substring(c.end(1));
				at += cols.length() + 1;
				c = CTE.matcher(s);
			}
			if (!rec)
				return s;
		}
		return rec ? s.substring(0, w.end()) + "RECURSIVE " + s.substring(w.end()) : s;
	}

	/** IF [NOT] EXISTS (sub) A [ELSE B], as one statement: A, then B, each under its condition. */
	private static String ifExists(String s) {
		Matcher m = IF.matcher(s);
		int close = m.find() ? close(s, m.end() - 1) : s.length();
		if (close >= s.length())
			return s;
		int at = find(s, close + 1, ELSE);
		String cond = (m.group(1) == null ? "" : "NOT ") + "EXISTS " + s.substring(m.end() - 1, close + 1);
		String a = when(s.substring(close + 1, at), cond);
		return at < s.length() ? a + ";\n" + when(s.substring(at + 4), "NOT (" + cond + ")") : a;
	}

	/** st (INSERT .. VALUES, UPDATE, DELETE; DROP TABLE, whose condition is taken to test the table) run only where cond holds. */
	private static String when(String st, String cond) {
		Matcher m = VALUES.matcher(st);
		if (m.matches())
			return m.group(1) + " SELECT " + m.group(2) + " WHERE " + cond;
		if ((m = DROP.matcher(st)).matches())
			return "DROP TABLE IF EXISTS " + m.group(1);
		st = st.replaceFirst("[\\s;]+$", "");
		int where = find(st, 0, WHERE);
		return where < st.length() ? st.substring(0, where) + "WHERE (" + st.substring(where + 5) + ") AND " + cond : st + " WHERE " + cond;
	}

	/** The index of the first p outside quotes, comments and parentheses in s from from, or s's length. */
	private static int find(String s, int from, Pattern p) {
		Matcher m = p.matcher(s).useTransparentBounds(true);
		while (from < s.length() && !m.region(from, s.length()).lookingAt())
			from = next(s, from);
		return from;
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

	/** (SELECT TOP 1 x.* FROM (sub) x): H2 lets no outer reference into a derived table -> (sub FETCH FIRST 1 ROWS ONLY). */
	private static String topOne(String s) {
		for (Matcher m = TOP_ONE.matcher(s); m.find(); m = TOP_ONE.matcher(s)) {
			int close = close(s, m.end() - 1);
			Matcher t = Pattern.compile("(?i)\\G\\s*(?:AS\\s+)?" + m.group(1) + "\\s*\\)").matcher(s);
			if (close >= s.length() || !t.find(close + 1))
				return s;
			s = s.substring(0, m.start() + 1) + s.substring(m.end(), close) + " FETCH FIRST 1 ROWS ONLY" + s.substring(t.end() - 1);
		}
		return s;
	}

	/** (SELECT SUM(c) FROM (SELECT e AS c FROM ..) x) -> (SELECT SUM(e) OVER () FROM .. FETCH FIRST 1 ROWS ONLY): the same value, with no derived table. */
	private static String aggregateOf(String s) {
		for (Matcher m = AGGREGATE_OF.matcher(s); m.find(); m = AGGREGATE_OF.matcher(s)) {
			int open = s.lastIndexOf('(', m.end() - 1), close = close(s, open), from = find(s, m.end(), FROM);
			Matcher item = Pattern.compile("(?is)(.*?)\\s+AS\\s+" + m.group(2) + "\\s*").matcher(s).region(m.end(), from);
			Matcher t = Pattern.compile("(?i)\\G\\s*(?:AS\\s+)?\\w+\\s*\\)").matcher(s);
			if (close >= s.length() || from >= close || !item.matches() || !t.find(close + 1))
				return s;
			s = s.substring(0, m.start()) + "(SELECT " + m.group(1) + "(" + item.group(1) + ") OVER ()" + s.substring(from, close) + " FETCH FIRST 1 ROWS ONLY" + s.substring(t.end() - 1);
		}
		return s;
	}

	/** UPDATE a SET .. FROM t a ..: MERGE INTO t a USING the rows of a the FROM gives, each with the other tables' columns the SET reads. */
	private static String updateFrom(String s) {
		Matcher m = UPDATE_FROM.matcher(s);
		if (!m.matches())
			return s;
		String a = m.group(1), cols = "";
		Matcher c = COLUMN.matcher(m.group(2));
		StringBuilder set = new StringBuilder();
		while (c.find()) {
			String col = c.group(1) + "__" + c.group(2);
			if (c.group(1) == null || c.group(1).equalsIgnoreCase(a))
				continue;
			if (!(cols + ",").contains(" AS " + col + ","))
				cols += ", " + c.group() + " AS " + col;
			c.appendReplacement(set, "M__." + col);
		}
		return "MERGE INTO " + m.group(3) + " " + a + " USING (SELECT DISTINCT " + a + "._ROWID_ AS ROWID__" + cols + " FROM " + m.group(3) + " " + a
				+ m.group(4) + ") M__ ON " + a + "._ROWID_ = M__.ROWID__ WHEN MATCHED THEN UPDATE SET " + c.appendTail(set);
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
			List<String> cols = new ArrayList<>(), vals = new ArrayList<>(), items = split(sub, start, from);
			for (String item : items) {
				Matcher nm = NAME.matcher(item);
				cols.add(nm.find() ? nm.group(1).toLowerCase() : "");
				// a sub without FROM gives its items' own values
				vals.add(from < sub.length() ? items.size() == 1 ? "(" + sub + ")" : "((" + sub + ")).C" + cols.size()
						: "(" + item.replaceFirst("(?is)\\s+AS\\s+\\[?\\w+\\]?\\s*$", "") + ")");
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
			s = s.substring(0, scope + 1) + refs(s.substring(scope + 1, m.start()), ref, cols, vals, true) + join
					+ refs(s.substring(a.end(), end), ref, cols, vals, false) + s.substring(end);
		}
		return s;
	}

	/** Replaces the references in part; a whole select item (head only) keeps its column name. */
	private static String refs(String part, Pattern ref, List<String> cols, List<String> vals, boolean head) {
		Matcher r = ref.matcher(part);
		StringBuilder b = new StringBuilder();
		while (r.find()) {
			int k = cols.indexOf(r.group(1).toLowerCase());
			String v = k < 0 ? r.group() : vals.get(k);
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
