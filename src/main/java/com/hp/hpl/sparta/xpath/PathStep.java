/*
 * Parses one location step from a Tokenizer into an immutable node test and predicate, plus the
 * multiLevel flag the caller passes in. The constructor picks the node test by switching on the
 * current token. It then looks one token ahead for "[" and, if found, calls readPredicate, which
 * uses readString and readNumber for the right-hand sides of comparisons. Each helper leaves the
 * tokenizer one token past what it consumed, so the caller can go on from tokenType. Malformed
 * input throws XPathException naming the place and the token expected, and IOException from the
 * tokenizer passes through.
 */
package com.hp.hpl.sparta.xpath;

import java.io.IOException;
import java.io.StreamTokenizer;

import xpath.visit.ExprNode;
import xpath.visit.IndexNode;
import xpath.visit.PathNode;
import xpath.visit.Tokenizer;

/**
 * One step of a path: a node test and a predicate, read from the tokenizer starting at its current
 * token and leaving it on the token after the step.
 */
public class PathStep {
    /**
     * Set by the caller and never parsed here; isMultiLevel only reports it.
     */
    private final boolean multiLevel;
    private final ExprNode nodeTest;
    private final PathNode predicate;

    PathStep(LocationPath path, boolean multiLevel, Tokenizer tokenizer) throws XPathException, IOException {
        this.multiLevel = multiLevel;
        switch (tokenizer.tokenType) {
            case '.':
                // Looks one token ahead. ".." gives a parent test, while a lone "." pushes the
                // peeked token back so the predicate check below still sees it.
                if (tokenizer.nextToken() == '.') {
                    this.nodeTest = new ParentTest();
                } else {
                    tokenizer.pushBack();
                    this.nodeTest = new ContextNodeTest();
                }
                break;
            case '*':
                this.nodeTest = new AnyElementTest();
                break;
            case '@':
                // "@" must be followed by a word, so "@lang" gives AttributeTest("lang") while
                // "@5" throws.
                if (tokenizer.nextToken() != StreamTokenizer.TT_WORD) {
                    throw new XPathException(path, "after @ in node test", tokenizer, "name");
                }
                this.nodeTest = new AttributeTest(tokenizer.stringValue);
                break;
            case StreamTokenizer.TT_WORD:
                // "text()" becomes TextNodeTest. "text[1]" becomes an element test named text with
                // an index predicate, because the "[" is pushed back.
                if (tokenizer.stringValue.equals("text")) {
                    if (tokenizer.nextToken() != '(') {
                        // A word "text" without "(" is an element name.
                        tokenizer.pushBack();
                        this.nodeTest = new ElementNameTest("text");
                        break;
                    }
                    if (tokenizer.nextToken() != ')') {
                        throw new XPathException(path, "after text(", tokenizer, ")");
                    }
                    this.nodeTest = new TextNodeTest();
                } else {
                    this.nodeTest = new ElementNameTest(tokenizer.stringValue);
                }
                break;
            default:
                throw new XPathException(path, "at beginning of step", tokenizer, "'.' or '*' or name");
        }
        // Each case above leaves the current token on the last token of the node test, so this
        // call reads the token after it. If that token is not "[", it stays current for the caller
        // and the step gets NoPredicate.
        if (tokenizer.nextToken() == '[') {
            // Steps past "[" so readPredicate starts on the predicate's first token.
            tokenizer.nextToken();
            this.predicate = readPredicate(path, tokenizer);
            // readPredicate leaves the tokenizer on the token after the predicate, which must be
            // "]". For "[2]", the index is read, "]" is checked here, and the next call moves past
            // it.
            if (tokenizer.tokenType != ']') {
                throw new XPathException(path, "after predicate", tokenizer, "]");
            }
            tokenizer.nextToken();
        } else {
            this.predicate = new NoPredicate();
        }
    }

    /**
     * Reads what stands between the brackets, leaving the tokenizer on the token after it.
     */
    private static PathNode readPredicate(LocationPath path, Tokenizer tokenizer) throws XPathException, IOException {
        switch (tokenizer.tokenType) {
            case StreamTokenizer.TT_NUMBER: {
                // A bare number such as "[2]" becomes an index node.
                IndexNode index = new IndexNode(tokenizer.numberValue);
                tokenizer.nextToken();
                return index;
            }
            case '@': {
                if (tokenizer.nextToken() != StreamTokenizer.TT_WORD) {
                    throw new XPathException(path, "after @ in predicate", tokenizer, "name");
                }
                String attrName = tokenizer.stringValue;
                // The token after the attribute name picks the comparison. Any other token, such
                // as "]", means an existence test, and it stays current for the bracket check.
                switch (tokenizer.nextToken()) {
                    case '=':
                        return new AttrEqualsPredicate(attrName, readString(path, tokenizer));
                    case '!':
                        // "!" on its own is rejected; it must form "!=".
                        if (tokenizer.nextToken() != '=') {
                            throw new XPathException(path, "after !", tokenizer, "=");
                        }
                        return new AttrNotEqualsPredicate(attrName, readString(path, tokenizer));
                    case '<':
                        return new AttrLessPredicate(attrName, readNumber(path, tokenizer));
                    case '>':
                        return new AttrGreaterPredicate(attrName, readNumber(path, tokenizer));
                    default:
                        return new AttrExistsPredicate(attrName);
                }
            }
            case StreamTokenizer.TT_WORD: {
                if (!tokenizer.stringValue.equals("text")) {
                    throw new XPathException(path, "at beginning of predicate", tokenizer, "text()");
                }
                // Short-circuit order matters here. If the first token is not "(", the check
                // throws without reading on; otherwise the second read must be ")".
                if (tokenizer.nextToken() != '(' || tokenizer.nextToken() != ')') {
                    throw new XPathException(path, "after text", tokenizer, "()");
                }
                // text() accepts only = and !=. Any other token ends the predicate as an existence
                // test and remains current.
                switch (tokenizer.nextToken()) {
                    case '=':
                        return new TextEqualsPredicate(readString(path, tokenizer));
                    case '!':
                        if (tokenizer.nextToken() != '=') {
                            throw new XPathException(path, "after !", tokenizer, "=");
                        }
                        return new TextNotEqualsPredicate(readString(path, tokenizer));
                    default:
                        return new TextExistsPredicate();
                }
            }
            default:
                throw new XPathException(path, "at beginning of predicate", tokenizer, "number or @ or text()");
        }
    }

    /**
     * Reads the quoted string after a comparison sign and steps past it.
     */
    private static String readString(LocationPath path, Tokenizer tokenizer) throws XPathException, IOException {
        int type = tokenizer.nextToken();
        // The value may be in single or double quotes.
        if (type != '\'' && type != '"') {
            throw new XPathException(path, "right hand side of comparison", tokenizer, "quoted string");
        }
        String value = tokenizer.stringValue;
        // Steps past the string so the caller sees the token after it, normally "]".
        tokenizer.nextToken();
        return value;
    }

    /**
     * Reads the number after a less-than or greater-than sign and steps past it.
     */
    private static int readNumber(LocationPath path, Tokenizer tokenizer) throws XPathException, IOException {
        if (tokenizer.nextToken() != StreamTokenizer.TT_NUMBER) {
            throw new XPathException(path, "right hand side of comparison", tokenizer, "number");
        }
        int value = tokenizer.numberValue;
        tokenizer.nextToken();
        return value;
    }

    public boolean isMultiLevel() {
        return this.multiLevel;
    }

    /**
     * A step yields strings only when its node test does: true for the attribute and text() tests,
     * false for the element, "*", "." and ".." tests.
     */
    public boolean isStringValue() {
        return this.nodeTest.isStringValue();
    }

    public String toString() {
        return this.nodeTest.toString() + this.predicate.toString();
    }
}
