package xpath.visit;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits XPath text into tokens and runs one token ahead. Each nextToken returns the token whose
 * first character was read on the previous call, then scans the next one.
 */
public class Tokenizer {

    private final Reader reader;

    private final StringBuffer textBuffer = new StringBuffer();

    private int lookahead;

    private boolean pushedBack = false;

    private final int charTable[] = new int[256];

    private char quoteChar = '\0';

    /**
     * Starts at Integer.MIN_VALUE until the first real token is returned.
     */
    public int tokenType = 0x80000000;

    public int numberValue = 0x80000000;

    public String stringValue = "";

    public Tokenizer(Reader reader1) throws IOException {
        reader = reader1;
        char c = '\0';
        // -3 marks word characters, -2 digits, -5 whitespace; others map to themselves
        do {
            // The char counter stops at 256 so it never indexes past the table.
            if (c >= charTable.length)
                break;
            if ('A' <= c && c <= 'Z' || 'a' <= c && c <= 'z' || c == '-')
                charTable[c] = -3;
            else
            if ('0' <= c && c <= '9')
                charTable[c] = -2;
            else
            if (c >= 0 && c <= ' ')
                charTable[c] = -5;
            else
                charTable[c] = c;
            c++;
        } while (true);
        // Primes lookahead with the first token, so the caller's first nextToken returns it.
        nextToken();
    }

    public int nextToken() throws IOException {
        if (pushedBack) {
            pushedBack = false;
            return tokenType;
        }
        // The type returned is the class recorded when this token's first character was read.
        tokenType = lookahead;
        boolean flag;
        do {
            boolean flag1 = false;
            int i;
            int j;
            // Skips whitespace outside quotes. flag1 records that some was skipped, which always
            // ends the current token.
            do {
                i = reader.read();
                // End of input inside a quote throws. Otherwise -1 becomes the end-of-input token.
                if (i == -1) {
                    if (quoteChar != 0)
                        throw new IOException("Unterminated quote");
                    j = -1;
                } else {
                    // Characters past the table, such as Greek or Chinese letters, are word
                    // characters.
                    j = i < charTable.length ? charTable[i] : -3;
                }
                if (quoteChar == 0 && j == -5)
                    flag = true;
                else
                    flag = false;
                if (flag1 || flag)
                    flag1 = true;
                else
                    flag1 = false;
            } while (flag);
            // A quote character toggles quote mode, and only the same character closes it. So in
            // 'a"b' the double quote stays part of the text.
            if (j == 39 || j == 34)
                if (quoteChar == 0)
                    quoteChar = (char)j;
                else
                if (quoteChar == j)
                    quoteChar = 0;
            // Inside quotes every character classifies as the quote. The whole literal, both
            // quotes included, therefore forms one token.
            if (quoteChar != 0)
                j = quoteChar;
            // A token ends when whitespace was skipped, when the current token is end-of-input or
            // a single punctuation character, or when the character class changes. For example,
            // "ab12" gives a word, then a number.
            if (flag1)
                flag = true;
            else
            if (tokenType >= -1 && tokenType != 39 && tokenType != 34)
                flag = true;
            else
                flag = tokenType != j;
            if (flag) {
                switch (tokenType) {
                case -3: 
                    stringValue = textBuffer.toString();
                    textBuffer.setLength(0);
                    break;

                case -2: 
                    // A digit run beyond int range, such as 3000000000, throws
                    // NumberFormatException.
                    numberValue = Integer.parseInt(textBuffer.toString());
                    textBuffer.setLength(0);
                    break;

                case 39: // '\''
                case 34: // '"'
                    // Strips the surrounding quotes, so 'abc' yields abc.
                    stringValue = textBuffer.toString().substring(1, textBuffer.length() - 1);
                    textBuffer.setLength(0);
                    break;
                }
                if (j != -5)
                    if (j == -6)
                        lookahead = i;
                    else
                        lookahead = j;
            }
            // Punctuation is not buffered. Its value is the token type itself.
            switch (j) {
            case -3: 
            case -2: 
            case 34: // '"'
            case 39: // '\''
                textBuffer.append((char)i);
                break;
            }
        } while (!flag);
        return tokenType;
    }

    /**
     * The argument must be below 256, since it indexes charTable directly.
     */
    public void setLiteralChar(char c) {
        charTable[c] = c;
    }

    /**
     * Pushback is one level deep. The next nextToken returns the current tokenType again without
     * reading.
     */
    public void pushBack() {
        pushedBack = true;
    }

    public void setWordChars(char c, char c1) {
        for (char c2 = c; c2 <= c1; c2++)
            charTable[c2] = -3;

    }

    /**
     * Word tokens print double-quoted, the same as double-quoted strings.
     */
    public String toString() {
        StringBuffer stringbuffer;
        switch (tokenType) {
        case 39: // '\''
            stringbuffer = new StringBuffer();
            stringbuffer.append("'").append(stringValue).append("'");
            return stringbuffer.toString();

        case -3:
        case 34: // '"'
            StringBuffer stringbuffer1 = new StringBuffer();
            stringbuffer1.append("\"").append(stringValue).append("\"");
            return stringbuffer1.toString();

        case -2:
            return Integer.toString(numberValue);

        case -1:
            return "(EOF)";
        }
        stringbuffer = new StringBuffer();
        stringbuffer.append("'").append((char)tokenType).append("'");
        return stringbuffer.toString();
    }
}
