/*
 * Splits characters from a Reader into word, integer, quoted-string, single-character and
 * end-of-input tokens, using a 256-entry table that gives each character its class. It reads one
 * character ahead: the first character of the next token is read while the current one is being
 * ended, its class kept in lookahead and its text already in textBuffer. After nextToken,
 * tokenType holds the kind and stringValue or numberValue the value; pushBack makes the next call
 * return the same token again.
 */
package xpath.visit;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;

public class Tokenizer {

    private final Reader reader;

    /**
     * Text of the token being built, which already starts with the look-ahead character.
     */
    private final StringBuffer textBuffer = new StringBuffer();

    /**
     * Class of the character read ahead; it becomes tokenType on the next call.
     */
    private int lookahead;

    private boolean pushedBack = false;

    private final int charTable[] = new int[256];

    /**
     * The open quote while inside a quoted string, 0 outside; inside quotes every character takes
     * the quote's class.
     */
    private char quoteChar = '\0';

    /**
     * Kind of the last token: TT_WORD, TT_NUMBER or TT_EOF, a quote character, or the character
     * itself for any other single character.
     */
    public int tokenType = Integer.MIN_VALUE;

    public int numberValue = Integer.MIN_VALUE;

    public String stringValue = "";

    /**
     * Builds the class table, then reads the first character into lookahead with one priming call
     * whose result is dropped.
     */
    public Tokenizer(Reader reader) throws IOException {
        this.reader = reader;
        char c = '\0';
        // TT_WORD marks word characters, TT_NUMBER digits, -5 whitespace; others map to themselves
        do {
            if (c >= charTable.length)
                break;
            if ('A' <= c && c <= 'Z' || 'a' <= c && c <= 'z' || c == '-')
                charTable[c] = StreamTokenizer.TT_WORD;
            else
            if ('0' <= c && c <= '9')
                charTable[c] = StreamTokenizer.TT_NUMBER;
            else
            if (c >= 0 && c <= ' ')
                charTable[c] = -5;
            else
                charTable[c] = c;
            c++;
        } while (true);
        // This priming call starts from lookahead 0, so it ends after one character and returns 0;
        // the caller's first nextToken returns the real first token.
        nextToken();
    }

    /**
     * Example with input "ab 12": after the constructor, calls return TT_WORD with stringValue
     * "ab", then TT_NUMBER with numberValue 12, then TT_EOF on every later call.
     */
    public int nextToken() throws IOException {
        if (pushedBack) {
            pushedBack = false;
            return tokenType;
        }
        // The token's class was fixed when its first character was read on the previous call.
        tokenType = lookahead;
        boolean atBoundary;
        do {
            boolean skippedSpace = false;
            int ch;
            int charType;
            // Skips whitespace outside quotes. skippedSpace records that some was skipped, which always
            // ends the current token.
            do {
                ch = reader.read();
                if (ch == -1) {
                    if (quoteChar != 0)
                        throw new IOException("Unterminated quote");
                    charType = StreamTokenizer.TT_EOF;
                } else {
                    // Characters past the table, such as Greek or Chinese letters, are word
                    // characters.
                    charType = ch < charTable.length ? charTable[ch] : StreamTokenizer.TT_WORD;
                }
                if (quoteChar == 0 && charType == -5)
                    atBoundary = true;
                else
                    atBoundary = false;
                if (skippedSpace || atBoundary)
                    skippedSpace = true;
                else
                    skippedSpace = false;
            } while (atBoundary);
            // A quote opens a string, and only the same quote closes it; the other quote kind
            // inside is plain text.
            if (charType == '\'' || charType == '"')
                if (quoteChar == 0)
                    quoteChar = (char)charType;
                else
                if (quoteChar == charType)
                    quoteChar = 0;
            if (quoteChar != 0)
                charType = quoteChar;
            // Skipped whitespace always ends a token; a single-character or EOF token ends after
            // one character; word, number and quoted tokens end when the class changes. Example:
            // "//" gives two '/' tokens, while "abc-d" is one word, since '-' is a word character.
            if (skippedSpace)
                atBoundary = true;
            else
            if (tokenType >= StreamTokenizer.TT_EOF && tokenType != '\'' && tokenType != '"')
                atBoundary = true;
            else
                atBoundary = tokenType != charType;
            if (atBoundary) {
                switch (tokenType) {
                case StreamTokenizer.TT_WORD: 
                    stringValue = textBuffer.toString();
                    textBuffer.setLength(0);
                    break;

                case StreamTokenizer.TT_NUMBER: 
                    // A run of digits too long for an int makes parseInt throw
                    // NumberFormatException.
                    numberValue = Integer.parseInt(textBuffer.toString());
                    textBuffer.setLength(0);
                    break;

                case '\'':
                case '"':
                    // Drops the opening and closing quotes; for 'a b' this leaves a b.
                    stringValue = textBuffer.toString().substring(1, textBuffer.length() - 1);
                    textBuffer.setLength(0);
                    break;
                }
                if (charType != -5)
                    if (charType == -6)
                        lookahead = ch;
                    else
                        lookahead = charType;
            }
            switch (charType) {
            case StreamTokenizer.TT_WORD: 
            case StreamTokenizer.TT_NUMBER: 
            case '"':
            case '\'':
                // The character is stored even at a boundary, because it starts the next token;
                // single-character tokens keep no text.
                textBuffer.append((char)ch);
                break;
            }
        } while (!atBoundary);
        return tokenType;
    }

    /**
     * Makes c a token on its own from the next character read on; c must be below 256.
     */
    public void setLiteralChar(char c) {
        charTable[c] = c;
    }

    /**
     * Values are left as they are, so the repeated token keeps its stringValue or numberValue.
     */
    public void pushBack() {
        pushedBack = true;
    }

    /**
     * Marks low through high as word characters; like setLiteralChar, this does not reclassify the
     * character already held in lookahead.
     */
    public void setWordChars(char low, char high) {
        for (char c = low; c <= high; c++)
            charTable[c] = StreamTokenizer.TT_WORD;

    }

    /**
     * Single-quoted tokens print in single quotes, words and double-quoted tokens in double
     * quotes, numbers as digits, EOF as (EOF), and any other token as its character in single
     * quotes.
     */
    public String toString() {
        StringBuffer stringbuffer;
        switch (tokenType) {
        case '\'':
            stringbuffer = new StringBuffer();
            stringbuffer.append("'").append(stringValue).append("'");
            return stringbuffer.toString();

        case StreamTokenizer.TT_WORD:
        case '"':
            StringBuffer stringbuffer1 = new StringBuffer();
            stringbuffer1.append("\"").append(stringValue).append("\"");
            return stringbuffer1.toString();

        case StreamTokenizer.TT_NUMBER:
            return Integer.toString(numberValue);

        case StreamTokenizer.TT_EOF:
            return "(EOF)";
        }
        stringbuffer = new StringBuffer();
        stringbuffer.append("'").append((char)tokenType).append("'");
        return stringbuffer.toString();
    }
}
