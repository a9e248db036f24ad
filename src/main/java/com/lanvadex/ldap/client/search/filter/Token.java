package com.lanvadex.ldap.client.search.filter;

/**
 * Represents a single token of an LDAP search filter.
 *
 */
class Token {

    /** End of file */
    public static final int EOF = -1;

    /** Left bracket '(' character */
    public static final int LBRACKET = 0;
    /** Right bracket ')' character */
    public static final int RBRACKET = 1;
    /** LDAP operator */
    public static final int OP = 3;
    /** White space character ' ' */
    public static final int WHITE_SPACE_CHAR = 4;
    /** Any non space character */
    public static final int ANY = 5;

    /** Internal map for token descriptions */
    private static final String[] map = new String[] {
        "L.BRACKET",
        "R.BRACKET",
        null,
        "OPERATOR",
        "WHITE SPACE CHAR",
        "NON SPACE CHARACTER" };

    /** Integer storing the token type */
    private int type;
    /** String storing the token text */
    private String text;
    /** Character position where the token starts in the input stream */
    private int charBegin;
    /** Character position where the token ends in the input stream */
    private int charEnd;

    /**
     * Instantiates a Token with type, text,
     * starting character, and ending character
     * @param index The type index to be assigned for this token
     * @param text The token text
     * @param charBegin The character position where the token starts
     * @param charEnd The character position where the token ends
     */
    Token(int index, String text, int charBegin, int charEnd) {
        this.type = index;
        this.text = new String(text);
        this.charBegin = charBegin;
        this.charEnd = charEnd;
    }

    /**
     * Returns the string representation of this {@link Token}
     *
     * @return the string representation of this {@link Token}
     */
    public String toString() {
        // The type prints as its numeric code, not its description.
        return "Token #" + type + ": " + text;
    }

    /**
     * Get the type of the token
     * @return The type of the token
     */
    public int getType() {
        return this.type;
    }

    /**
     * Get the text representation for the token
     * @return String representing this token
     */
    public String getText() {
        return this.text;
    }

    /**
     * Get the token description for the current token.
     * @return The description for the current token.
     */
    public String getDescription() {
        return getDescriptionFor(type);
    }

    /**
     * Get the token description for the given type.
     * @param code Token type for which we want to get the description
     * @return Token description
     */
    public static String getDescriptionFor(int code) {
        // EOF is -1 and has no slot in map, so it must be handled before indexing.
        if (code == EOF) return "EOF";
        // Token type codes are indexes into map. Slot 2 is null because no type uses code 2, and a
        // code above 5 throws ArrayIndexOutOfBoundsException. New types need a matching map entry.
        return map[code];
    }
}
