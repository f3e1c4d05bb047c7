package com.hp.hpl.sparta.xpath;

import xpath.visit.Tokenizer;

/**
 * A malformed XPath or a failure while reading one. pinyin4j's own sparta classes (same package,
 * in its jar) build this class too, so the constructors taking XPath and SimpleStreamTokenizer stay.
 */
public class XPathException extends Exception {

    public XPathException(XPath xpath, String msg) {
        super(xpath + " " + msg);
    }

    XPathException(XPath xpath, String where, SimpleStreamTokenizer tokenizer, String expected) {
        // Produces "<path> <where> got <token> instead of expected <what>".
        this(xpath, where + " got " + tokenizer + " instead of expected " + expected);
    }

    XPathException(XPath xpath, Exception cause) {
        // Keeps the cause for getCause and also appends its text to the message.
        super(xpath + " " + cause, cause);
    }

    XPathException(LocationPath xpath, String where, Tokenizer tokenizer, String expected) {
        // The path prints through LocationPath.toString, so the message shows its source text or
        // the rebuilt text.
        super(xpath + " " + where + " got " + tokenizer + " instead of expected " + expected);
    }

    XPathException(LocationPath xpath, Exception cause) {
        super(xpath + " " + cause, cause);
    }
}
