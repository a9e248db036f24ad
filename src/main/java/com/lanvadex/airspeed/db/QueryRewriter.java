/*
 * Rewrites one SQL string into a target dialect by tokenizing it and copying the tokens into a
 * buffer, swapping keywords and types for the substitutes the setters configured; a null
 * substitute leaves that feature untouched. rewrite sets up the tokenizer and calls parseBlock,
 * which recurses at each opening parenthesis so every parenthesized block keeps its own flags.
 * Tokens are rejoined with single spaces, so the original layout is lost. Settings are only read
 * during rewrite, so a setter takes effect on the next call.
 */
package com.lanvadex.airspeed.db;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StreamTokenizer;
import java.io.StringReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A converter for queries coded for Airspeed to queries for various real databases.
 * On construction, the converter may be setup with various rewriting options necessary
 * for only certain queries.  Note that dialect differences of modest scale and effect need
 * not be handled by a QueryRewriter; any difference that can be coded into a given query
 * should be.
 */
public class QueryRewriter
{
    private static final Logger logger = LogManager.getLogger(QueryRewriter.class);

    private static final char TT_QUOTE = '\'';
    private static final char TT_OPENPAREN = '(';
    private static final char TT_CLOSEPAREN = ')';
    private static final char TT_DOT = '.';

    /**
     * Bit flags for what parseBlock has seen in the current block. FIRST_TOKEN suppresses the
     * leading space before a block's first output token.
     */
    private static final int PARSE_FIRST_TOKEN     = 1;
    private static final int PARSE_FIRST_SELECT    = 2;
    private static final int PARSE_SELECT          = 4;
    private static final int PARSE_FROM            = 8;
    private static final int PARSE_WHERE           = 16;
    private static final int PARSE_CREATE          = 32; 
    private static final int PARSE_UNITS           = 64;
    private static final int PARSE_SECONDS         = 128;
    private static final int PARSE_UNIQUE          = 256;

    /**
     * Masks that each clear one flag: -2 is ~1, -65 is ~64 and -257 is ~256.
     */
    private static final int PARSE_NOT_FIRST       = -2;
    private static final int PARSE_NOT_UNITS       = -65;
    private static final int PARSE_NOT_UNIQUE      = -257;

    private String m_missingFrom           = null;
    private String m_before_subselect      = null;
    private String m_after_subselect       = null;
    private String m_currentTimestamp      = null;
    private String m_top                   = null;
    private String m_coalesce              = null;
    private String m_nvarchar              = null;
    private String m_nchar                 = null;
    /**
     * A positive value enables clamping of NVARCHAR(n) sizes; zero or a negative value leaves them
     * alone.
     */
    private int    m_nvarcharLimit         = -1;  // disabled            
    private String m_ntext                 = null;
    private String m_datetime              = null;
    private String m_unitsSecond           = null;
    private String m_unique                = null;
    private String m_dbOwner               = null;
    
    public void setMissingFrom(String substitute) {
        m_missingFrom = substitute;
    }
    
    public void setSubselect(String before, String after) {
        m_before_subselect = before;
        m_after_subselect = after;
    }
    
    public void setCurrentTimestamp(String substitute) {
        m_currentTimestamp = substitute;
    }
    
    public void setTop(String substitute) {
        m_top = substitute;
    }
    
    public void setCoalesce(String substitute) {
        m_coalesce = substitute;
    }
    
    public void setNchar(String substitute) {
        m_nchar = substitute;
    }

    public void setNvarchar(String substitute) {
        m_nvarchar = substitute;
    }

    public void setNtext(String substitute) {
        m_ntext = substitute;
    }
    
    public void setNvarcharLimit(int max) {
        m_nvarcharLimit = max;
    }

    public void setDatetime(String substitute) {
        m_datetime = substitute;
    }

    public void setUnitsecond(String substitute) {
        m_unitsSecond = substitute;
    }

    public void setUnique(String substitute) {
        m_unique = substitute;
    }
    
    public void setDBOwner(String dbOwner) {
        m_dbOwner = dbOwner;
    }
    
    public String rewrite(final String sql) throws IOException {
        PushbackReader in = new PushbackReader(new StringReader(sql));
        StreamTokenizer st = new StreamTokenizer(in);
        StringBuffer result = new StringBuffer();
        
        // Digits, dots, underscores and @ are word characters, so numbers, dbo.table names and
        // @names arrive as single TT_WORD tokens. Characters 0 to 32 are dropped as whitespace,
        // and every other character that is not a quote comes through as its own one-character
        // token.
        st.resetSyntax();
        st.quoteChar(TT_QUOTE);
        st.eolIsSignificant(false);
        st.wordChars('a', 'z');
        st.wordChars('A', 'Z');
        st.wordChars('0', '9');
        st.wordChars('.', '.');
        st.wordChars('_', '_');
        st.wordChars('@', '@');
        st.whitespaceChars(0, 32);
        
        parseBlock(st, in, result);
        
        return result.toString();
    }
    
    /**
     * Consumes tokens until EOF or the ')' that closes this block, re-appending that ')'. Returns
     * true when a SELECT appeared at this level, not counting nested blocks.
     */
    private boolean parseBlock(StreamTokenizer st, PushbackReader in, StringBuffer converted)
        throws IOException
    {
        int flags = PARSE_FIRST_TOKEN;
        int sttype = 0;

        while (st.nextToken() != StreamTokenizer.TT_EOF) {
            String stval = st.sval;
            sttype = st.ttype;

            switch (sttype) {
            // The tokenizer strips the quotes and ends the text at a doubled quote '', so a quote
            // read right after the closing one carries the same literal on; the quotes are put back.
            case TT_QUOTE:
                if (0 == (flags & PARSE_FIRST_TOKEN))
                    converted.append(' ');
                converted.append(TT_QUOTE);
                converted.append(st.sval.replaceAll("'", "''"));
                int next;
                // The next raw character is read straight from the reader, which works because the
                // tokenizer reads nothing past a closing quote. For 'it''s', the first token is it
                // and a quote follows, so the next token s is appended after '' and the output is
                // 'it''s' again.
                while ((next = in.read()) == TT_QUOTE) {
                    in.unread(next);
                    st.nextToken();
                    converted.append("''").append(st.sval.replaceAll("'", "''"));
                }
                // At EOF read returns -1, which must not be pushed back.
                if (next >= 0)
                    in.unread(next);
                converted.append(TT_QUOTE);
                break;
                
            case StreamTokenizer.TT_WORD:
                // Words and quoted literals get one leading space, except the first token of a
                // block, so a '(' is followed directly by its first token.
                if (0 == (flags & PARSE_FIRST_TOKEN))
                    converted.append(' ');
                    
                // UNITS is held back until the next word. Before SECOND it is folded into the
                // seconds substitute (UNITS SECOND by default); before any other word it is
                // written back ahead of that word.
                if (stval.equalsIgnoreCase("SECOND")) {
                    if (0 != (flags | PARSE_UNITS)) {
                        stval = (m_unitsSecond != null) ? m_unitsSecond : "UNITS SECOND";
                        flags &= PARSE_NOT_UNITS;
                    }
                } else if (stval.equalsIgnoreCase("UNITS")) {
                    flags |= PARSE_UNITS;
                    continue;
                } else if (0 != (flags & PARSE_UNITS)) {
                    converted.append("UNITS");
                    if (0 == (flags & PARSE_FIRST_TOKEN))
                        converted.append(' ');
                    flags &= PARSE_NOT_UNITS;
                }

                // When a UNIQUE substitute is set, UNIQUE is held back. Before INDEX it becomes
                // the substitute, or is dropped when the substitute is empty; before any other
                // word or a '(' it is written back unchanged.
                if (stval.equalsIgnoreCase("UNIQUE") && null != m_unique) {
                    flags |= PARSE_UNIQUE;
                    continue;
                } else if (0 != (flags & PARSE_UNIQUE)) {
                    flags &= PARSE_NOT_UNIQUE;
                    if (stval.equalsIgnoreCase("INDEX")) {
                        if (m_unique.length() > 0)
                            converted.append(m_unique).append(' ');
                        converted.append("INDEX");
                        continue;
                    }
                    converted.append("UNIQUE ");
                }

                if (stval.equalsIgnoreCase("CURRENT_TIMESTAMP") && m_currentTimestamp != null) {
                    stval = m_currentTimestamp;
                } else if (stval.equalsIgnoreCase("TOP") && m_top != null) {
                    stval = m_top;
                } else if (stval.equalsIgnoreCase("COALESCE") && m_coalesce != null) {
                    stval = m_coalesce;
                } else if (stval.equalsIgnoreCase("CREATE")) {
                    flags |= PARSE_CREATE;
                } else if (stval.equalsIgnoreCase("SELECT")) {
                    flags |= PARSE_SELECT;
                    // If the select was the first token, then it is the first select in
                    // this parse context.
                    if (0 != (flags & PARSE_FIRST_TOKEN))
                        flags |= PARSE_FIRST_SELECT;
                } else if (stval.equalsIgnoreCase("FROM")) {
                    flags |= PARSE_FROM;
                } else if (stval.equalsIgnoreCase("WHERE")) {
                    flags |= PARSE_WHERE;
                    // A WHERE reached after SELECT but before any FROM gets the missing FROM
                    // clause inserted ahead of it: with FROM DUAL, SELECT 1 WHERE x becomes SELECT
                    // 1 FROM DUAL WHERE x. If the inserted clause itself contains WHERE, this
                    // WHERE is written as AND.
                    if (PARSE_SELECT == (flags & (PARSE_SELECT | PARSE_FROM))
                        && null != m_missingFrom) {
                        converted.append(m_missingFrom);
                        converted.append(' ');
                        
                        if (m_missingFrom.toUpperCase().indexOf(" WHERE ") >= 0) {
                            stval = "AND";
                       }
                    }
                } else if (stval.equalsIgnoreCase("NCHAR")) {
                    if (m_nchar != null) {
                        stval = m_nchar;
                    }
                } else if (stval.equalsIgnoreCase("NVARCHAR")) {
                    if (m_nvarchar != null) {
                        stval = m_nvarchar;
                    }
                    // With a limit set, NVARCHAR(n) is read ahead and emitted as one token with n
                    // clamped; the size arrives as TT_WORD because digits are word characters. A
                    // next token other than '(' is pushed back for the loop, and a non-integer
                    // size throws NumberFormatException.
                    if (m_nvarcharLimit > 0) {
                        if (st.nextToken() != TT_OPENPAREN) {
                            st.pushBack();
                        } else {
                            if (st.nextToken() != StreamTokenizer.TT_WORD) {
                                throw new IOException("expected TT_WORD, got " + st.ttype);
                            }
                            int limit = Integer.parseInt(st.sval);
                            if (st.nextToken() != TT_CLOSEPAREN) {
                                throw new IOException("expected TT_CLOSEPAREN, got" + st.ttype);
                            }
                            if (limit > m_nvarcharLimit) {
                                limit = m_nvarcharLimit;
                            }
                            stval += Character.toString(TT_OPENPAREN) + Integer.toString(limit) + Character.toString(TT_CLOSEPAREN);
                            sttype = StreamTokenizer.TT_WORD;
                        }
                    }
                } else if (stval.equalsIgnoreCase("NTEXT")) {
                    if (m_ntext != null) {
                        stval = m_ntext;
                    }
                } else if (stval.equalsIgnoreCase("DATETIME")) {
                    if (m_datetime != null) {
                        stval = m_datetime;
                    }
					
				// Check if this is a dbo prefix and turn it off as requested
                } else if (m_dbOwner != null && 
						  (stval.toUpperCase()).startsWith("DBO.")) 
				{
					if (m_dbOwner.length() > 0)
						stval = m_dbOwner + "." + stval.substring("dbo.".length());
					else
						stval = stval.substring("dbo.".length());
				}
				
                converted.append(stval);
                break;
                
            // Nothing is appended here: the '(' is written after the switch, and a held UNIQUE is
            // written back just before it. The case falls through into ')', which also appends
            // nothing, since each block writes its own closing paren at its end.
            case TT_OPENPAREN:
                if (0 != (flags & PARSE_UNIQUE)) {
                    converted.append("UNIQUE ");
                    flags &= PARSE_NOT_UNIQUE;
                }
            case TT_CLOSEPAREN:
                break;

            case TT_DOT:
                if (null != m_dbOwner) {
                    int l = converted.length();
                    if (l > 4) {
                        if (converted.substring(l-4, l).equalsIgnoreCase("dbo")) {
                            converted.setLength(l-3);
                            if (m_dbOwner.length() > 0)
                                converted.append(m_dbOwner).append('.');
                                }                            
                    }
                }
                break;
                
            // Operators, commas and ? placeholders are appended with no space before them, so a =
            // ? comes out as a=?.
            default:
                converted.append((char) sttype);
            }
                
            // The position of '(' is kept so a subselect prefix can be inserted before it. The
            // prefix is used only when the inner block held a SELECT and this level has seen FROM
            // but not SELECT. Under the Informix settings, DELETE FROM t WHERE id IN (SELECT id
            // FROM u) becomes DELETE FROM t WHERE id IN TABLE(MULTISET(SELECT id FROM u)).
            if (sttype == TT_OPENPAREN) {
                int start = converted.length();                
                converted.append(TT_OPENPAREN);
                boolean is_subselect = parseBlock(st, in, converted);
                if (is_subselect && PARSE_FROM == (flags & (PARSE_SELECT | PARSE_FROM)) 
                    && m_before_subselect != null)  
                {
                    converted.insert(start, " "+m_before_subselect);
                    if (m_after_subselect != null) {
                        converted.append(m_after_subselect);
                    }
                }
            }
            else if (sttype == TT_CLOSEPAREN) {
                break;
            }

            // Clears first-token state after each token handled here; the continue paths for a
            // held UNITS or UNIQUE skip this step.
            flags &= PARSE_NOT_FIRST;
        }
            
        // A block that saw SELECT but neither FROM nor WHERE gets the missing FROM appended before
        // its closing paren, so a nested (SELECT 1) becomes (SELECT 1 FROM DUAL) under the Oracle
        // setting.
        if (PARSE_SELECT == (flags & (PARSE_SELECT | PARSE_FROM | PARSE_WHERE)) && null != m_missingFrom) {
            converted.append(' ');
            converted.append(m_missingFrom);
        }
        // ttype is still ')' only when the loop stopped on one, so the paren is restored for
        // nested blocks, while at EOF nothing is added.
        if (st.ttype == TT_CLOSEPAREN) {
            converted.append(TT_CLOSEPAREN);
        }
        
        return 0 != (flags & PARSE_SELECT);
    }
}
