package com.lanvadex.ldap.client.search.filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Splits an LDAP search filter, read as UTF-8 from a stream, into {@link Token}s: brackets,
 * white space, operators and runs of other characters. '&amp;', '|' and '!' are operators only
 * right after an opening bracket; elsewhere (in a value) they are ordinary characters.
 */
class FilterTokenizer {

    private Reader in;
    /** Character read ahead, -2 when none */
    private int next = -2;
    /** Position of the next character in the input */
    private int pos = 0;
    /** Type of the last token other than white space */
    private int last = Token.EOF;

    FilterTokenizer(InputStream is) {
        in = new InputStreamReader(is, StandardCharsets.UTF_8);
    }

    private int peek() throws IOException {
        if (next == -2) {
            // Reads at most one character ahead. A -1 at the end of input is kept, so later peeks
            // return -1 without reading again.
            next = in.read();
        }
        return next;
    }

    private char read() throws IOException {
        char c = (char) peek();
        next = -2;
        // pos counts decoded chars, not input bytes.
        pos++;
        return c;
    }

    private static boolean isSpace(int c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    /**
     * Returns the next token of the input
     *
     * @return the next token, or null at the end of the input
     * @throws IOException when the input cannot be read
     */
    Token next_token() throws IOException {
        int c = peek();
        if (c == -1) {
            return null;
        }
        int begin = pos;
        int type;
        StringBuilder text = new StringBuilder().append(read());
        if (c == '(') {
            type = Token.LBRACKET;
        } else if (c == ')') {
            type = Token.RBRACKET;
        } else if (isSpace(c)) {
            type = Token.WHITE_SPACE_CHAR;
        } else if ((c == '&' || c == '|' || c == '!') && last == Token.LBRACKET) {
            type = Token.OP;
        } else {
            type = Token.ANY;
            // A run stops at a bracket, white space or the end of input, so a value holding spaces
            // comes back as several ANY tokens.
            while (peek() != -1 && peek() != '(' && peek() != ')' && !isSpace(peek())) {
                text.append(read());
            }
        }
        // White space does not change last, so "( &" still yields an operator.
        if (type != Token.WHITE_SPACE_CHAR) {
            last = type;
        }
        // begin and pos are the token's start and end-exclusive offsets.
        return new Token(type, text.toString(), begin, pos);
    }
}
