package com.lanvadex.ldap.client.search.filter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Filter object represents an LDAP search filter.
 */
public class Filter implements FilterClause {

    /** Logger object */
    private static final Logger logger = LogManager.getLogger(Filter.class);

    /**
     * List for holding the search filter clauses
     */
    protected Collection<FilterClause> clauses;
    /**
     * search filter operator: not, and or
     */
    protected Operator op;

    /**
     * Empty Filter constructor
     */
    public Filter() {
        // Defaults to AND so a filter holding a single clause prints as that clause alone, with no
        // operator.
        clauses = new ArrayList<FilterClause>();
        op = Operator.AND;
    }

    /**
     * Filter constructor that parses filterStr for search clauses
     *
     * @param filterStr
     *            the string representation of an LDAP search filter
     * @throws FilterParserException
     *             when unable to properly parse the filterStr
     */
    public Filter(String filterStr) throws FilterParserException {
        // Same default as the empty constructor; parsing overrides it only when the input starts
        // with an operator.
        clauses = new ArrayList<FilterClause>();
        op = Operator.AND;
        this.parse(filterStr);
    }

    /**
     * Set the LDAP filter operator to op
     *
     * @param op
     *            {@link Operator} to be set for this filter
     */
    public void setOperator(Operator op) {
        this.op = op;
    }

    /**
     * Adds clause to filter
     *
     * @param clause
     *            An LDAP search filter clause
     */
    public void addClause(FilterClause clause) {
        // A non-NOT filter with exactly one clause is replaced by that clause, so "(&(a=b))"
        // nested inside another filter stores "(a=b)" directly. NOT is kept because its operator
        // must still print.
        FilterClause c = clause;
        if (clause instanceof Filter) {
            Filter f = (Filter) clause;
            if (!f.op.equals(Operator.NOT) && f.clauses.size() == 1) {
                Iterator<FilterClause> it = f.clauses.iterator();
                c = it.next();
            }
        }
        clauses.add(c);
    }

    /**
     * Appends another filter with an operator
     *
     * @param f
     *            The other filter to append
     * @param op
     *            Operator for appending the filter
     * @return a {@link Filter} with the other filter appended
     */
    public Filter appendFilter(Filter f, Operator op) {
        // The result shares this filter and f (or their sole clauses) without copying them, so
        // later edits to either show through.
        Filter res = new Filter();
        if (f != null) {
            res.setOperator(op);
            res.addClause(this);
            res.addClause(f);
        } else {
            // With no other filter the same instance is returned, not a copy.
            res = this;
        }
        return res;
    }

    /**
     * Returns true if this filter is empty
     *
     * @return true if filter is empty; false otherwise
     */
    public boolean isEmpty() {
        return (clauses.size() == 0);
    }

    /**
     * Creates a copy of this {@link Filter}
     *
     * @return a copy of this {@link Filter}
     */
    public FilterClause createCopy() {
        // Deep copy: each clause is copied through its own createCopy, so changes to the copy
        // never reach this filter's clauses.
        Filter clone = new Filter();
        clone.op = op;
        clone.clauses = new ArrayList<FilterClause>();
        Iterator<FilterClause> it = clauses.iterator();
        while (it.hasNext()) {
            FilterClause clause = it.next();
            clone.clauses.add(clause.createCopy());
        }
        return clone;
    }

    /**
     * Returns the string representation of this {@link Filter}
     *
     * @return the string representation of this {@link Filter}
     */
    public String toString() {
        StringBuilder str = new StringBuilder();
        if (!clauses.isEmpty()) {
            // The operator is printed only for NOT or for two or more clauses, e.g.
            // "(&(a=b)(c=d))", while a single AND or OR clause prints as "(a=b)". An empty filter
            // prints as "".
            boolean showOp = op.equals(Operator.NOT) || (clauses.size() > 1);
            if (showOp) {
                str.append("(" + op);
            }

            Iterator<FilterClause> i = clauses.iterator();
            while (i.hasNext()) {
                str.append(i.next().toString());
            }

            if (showOp) {
                str.append(")");
            }
        }
        return str.toString();
    }

    /**
     * Parses filterStr to search filter clauses
     *
     * @param filterStr An LDAP search filter
     * @throws FilterParserException when parsing fails
     */
    private void parse(String filterStr) throws FilterParserException {
        // The parser fills this filter in place, setting its operator and clauses.
        FilterParser parser = new FilterParser(this);
        parser.parse(filterStr);
    }

    /**
     * This class implements {@link Filter}'s string parsing functionality.
     * It parses one bracketed filter, recursing into nested sub filters,
     * and expects the end of input afterwards.
     */
    class FilterParser {

        FilterTokenizer tokenizer = null;
        protected Token lookahead = null;
        protected Filter filter = null;

        /**
         * Parser constructor
         * @param f A {@link Filter} object
         */
        public FilterParser(Filter f) {
            filter = f;
        }

        /**
         * Parses an LDAP search filter query and adds the parsed filter components
         * to the filter
         * @param filterStr The LDAP search filter query string
         * @throws FilterParserException The exception is thrown when parsing fails
         */
        public void parse(String filterStr) throws FilterParserException {
            try {
                // Encoding or tokenizer failures surface as IOException and are rethrown below as
                // FilterParserException.
                ByteArrayInputStream is = new ByteArrayInputStream(filterStr.getBytes("UTF-8"));
                tokenizer = new FilterTokenizer(is);
                lookahead = getNextToken();
                parseFilter(this.filter);
                // Rejects any text left after the outer closing bracket.
                match(Token.EOF);
            } catch (IOException ioex) {
                throw new FilterParserException("Unable to parse filter for an unknown reason:" + ioex);
            }
        }

        /**
         * Parses an LDAP filter and extracts the filter components
         * @param f The filter to which the filter components are added
         * @throws IOException Thrown when parsing fails
         * @throws FilterParserException Thrown when there is an invalid or malformed LDAP filter
         */
        private void parseFilter(Filter f) throws IOException, FilterParserException {
            // Spaces are skipped after "(" and after ")", but not before "(".
            match(Token.LBRACKET);
            ignoreSpaces();
            parseFilterBody(f);
            match(Token.RBRACKET);
            ignoreSpaces();
        }

        /**
         * Parses the LDAP search filter query string into its basic components. It ignores the operators for
         * further classification, although it does validate they are valid. A filter is either one single clause or
         * an operator(AND,OR,NOT) and simple clause list.
         * @param f - The filter to which the filter components are added
         * @throws IOException Thrown when parsing fails
         * @throws FilterParserException Thrown when an invalid or malformed LDAP filter is parsed
         */
        private void parseFilterBody(Filter f) throws IOException, FilterParserException {
            // A body starts either with plain text, meaning a simple clause, or with an operator
            // followed by bracketed sub filters.
            switch (lookahead.getType()) {
                case Token.ANY:
                    parseSingleClause(f);
                    break;
                case Token.OP:
                    parseOpAndFilterList(f);
                    break;
                default:
                    throw new FilterParserException("Invalid filter: unexpected " + lookahead.getDescription() + " found");
            }
        }

        /**
         * Parses a single clause from the filter components.
         * @param f The filter to which the parsed clause is added
         * @throws IOException Thrown when parsing fails
         * @throws FilterParserException Thrown when a malformed query is parsed
         */
        private void parseSingleClause(Filter f) throws IOException, FilterParserException {
            // Collects text and spaces up to the next bracket, operator or end of input, so
            // "cn=John Smith" keeps its inner space. The stored text has no brackets; SingleClause
            // adds them back.
            StringBuilder sb = new StringBuilder();
            while ((lookahead.getType() == Token.ANY) || (lookahead.getType() == Token.WHITE_SPACE_CHAR)) {
                sb.append(lookahead.getText());
                lookahead = getNextToken();
            }
            SingleClause sc = new SingleClause(sb.toString());
            f.addClause(sc);
        }

        /**
         * Recursively parsing the filter components.
         * @param f The filter which holds the parsed components
         * @throws IOException Thrown when parsing fails
         * @throws FilterParserException Thrown when a malformed query is parsed
         */
        private void parseOpAndFilterList(Filter f) throws IOException,
                FilterParserException {
            Operator op = null;
            if (lookahead.getText().equals("!")) {
                op = Operator.NOT;
            } else if (lookahead.getText().equals("&")) {
                op = Operator.AND;
            } else if (lookahead.getText().equals("|")) {
                op = Operator.OR;
            } else {
                throw new FilterParserException("Invalid filter: unexpected operator " + lookahead.getText() + " found");
            }
            f.setOperator(op);
            match(Token.OP);
            ignoreSpaces();
            // Reads sub filters until ")". "(&)" gives an operator with no clauses. If the input
            // ends first, parseFilter fails on the missing "(", so the loop cannot run forever.
            while (lookahead.getType() != Token.RBRACKET) {
                Filter subFilter = new Filter();
                parseFilter(subFilter);
                // addClause flattens single-clause sub filters, so "(|(&(a=b))(c=d))" stores
                // "(a=b)" and "(c=d)".
                f.addClause(subFilter);
            }
            ignoreSpaces();
        }

        /**
         * Moves the parser to a new token if the lookahead is the same as the expected token.
         * @param expected The expected token
         * @throws FilterParserException Throw when the lookahead for the current token is different then the expected.
         * @throws IOException Thrown when parsing fails
         */
        private void match(int expected) throws FilterParserException, IOException {
            // The message names the expected token type, e.g. "Bad filter (R.BRACKET expected)".
            if (lookahead.getType() != expected) {
                throw new FilterParserException("Bad filter (" + Token.getDescriptionFor(expected) + " expected)");
            }
            lookahead = getNextToken();
        }

        /**
         * Moves the lookahead of the current position of the parser until a non space token shows up
         * @throws IOException Thrown if there are problems during parsing
         */
        private void ignoreSpaces() throws IOException {
            while (lookahead.getType() == Token.WHITE_SPACE_CHAR) {
                if (lookahead.getType() == Token.EOF) {
                    break;
                }
                lookahead = getNextToken();
            }
        }

        /**
         * Gets the token that follows the current position of the parser
         * @return A parsed LDAP search filter query token
         */
        private Token getNextToken() {
            Token t;

            try {
                t = tokenizer.next_token();
                // A null token or a tokenizer IOException both become EOF, so a broken input ends
                // in a "expected" parse error rather than a NullPointerException.
                if (t == null){
                    t = new Token(Token.EOF, "", 0, 0);
                }
            }
            catch (IOException ioex) {
                t = new Token(Token.EOF, "", 0, 0);
            }
            return t;
        }
    }

    /**
     * FilterParserException gets thrown when the parsing of
     * LDAP search filter fails
     */
    public class FilterParserException extends Exception {

        /** Serial id*/
        static final long serialVersionUID = 1L;

        /**
         * FilterParserException constructor that sets the exception message
         * @param msg The exception message.
         */
        public FilterParserException(String msg) {
            super(msg);
        }
    }

    /**
     * The input lacks its closing bracket: the clause text runs to EOF and match reports that
     * R.BRACKET was expected.
     */
    public static void main(String args[]) {
        try {
            Filter f = new Filter("(objectclass=user");
            System.out.println(f.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
