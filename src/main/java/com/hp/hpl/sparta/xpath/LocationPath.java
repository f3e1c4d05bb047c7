/*
 * Parses a slash-separated location path into a stack of PathStep objects and keeps one parsed
 * instance per path string in a static cache. get() is the public entry point: under the cache
 * lock it returns the stored instance or runs the parsing constructor, which reads tokens and
 * hands the tokenizer to PathStep for each step. The source text is kept for toString. Clones
 * carry the same steps without text and rebuild it from the steps on first use.
 */
package com.hp.hpl.sparta.xpath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import xpath.visit.Tokenizer;

public class LocationPath {
    private static Hashtable cache = new Hashtable();
    private boolean absolute;
    private Stack steps;
    private String text;

    private LocationPath(String path) throws XPathException {
        // The string is turned into bytes and back into characters with the platform default
        // charset, so the tokenizer reads the same text that is stored in text.
        this(path, new InputStreamReader(new ByteArrayInputStream(path.getBytes())));
    }

    private LocationPath(String path, Reader reader) throws XPathException {
        this.steps = new Stack();
        try {
            this.text = path;
            Tokenizer parser = new Tokenizer(reader);
            parser.setLiteralChar('/');
            parser.setLiteralChar('.');
            parser.setWordChars(':', ':');
            parser.setWordChars('_', '_');
            boolean hasDoubleSlash = false;
            // A leading slash marks the path absolute, and a
            // second one right after sets the descendant flag for the first step.
            if (parser.nextToken() == '/') {
                this.absolute = true;
                if (parser.nextToken() == '/') {
                    parser.nextToken();
                    hasDoubleSlash = true;
                }
            } else {
                this.absolute = false;
            }
            // The loop below reads parser.tokenType right after each PathStep is built, so
            // PathStep must leave the tokenizer on the token that follows its step.
            PathStep step = new PathStep(this, hasDoubleSlash, parser);
            // Example: "/a//b" sets absolute and builds a with the flag false. It then sees '/'
            // followed by '/', skips both and builds b with the flag true, and the next EOF
            // returns.
            while (true) {
                this.steps.push(step);
                if (parser.tokenType == '/') {
                    if (parser.nextToken() == '/') {
                        parser.nextToken();
                        hasDoubleSlash = true;
                    } else {
                        hasDoubleSlash = false;
                    }
                    step = new PathStep(this, hasDoubleSlash, parser);
                } else if (parser.tokenType == StreamTokenizer.TT_EOF) {
                    return;
                } else {
                    throw new XPathException(this, "at end of XPATH expression", parser, "end of expression");
                }
            }
        } catch (IOException ex) {
            // A read error from the tokenizer surfaces as XPathException, so callers handle a
            // single exception type.
            throw new XPathException(this, ex);
        }
    }

    /**
     * Used by clone: the same PathStep objects go into a new stack in order, and text stays null
     * so toString rebuilds it.
     */
    private LocationPath(boolean absolute, PathStep[] steps) {
        this.steps = new Stack();
        for (int i = 0; i < steps.length; i++) {
            this.steps.addElement(steps[i]);
        }
        this.absolute = absolute;
        this.text = null;
    }

    private String buildText() {
        StringBuffer buf = new StringBuffer();
        Enumeration e = this.steps.elements();
        boolean firstSlash = true;
        while (e.hasMoreElements()) {
            PathStep step = (PathStep) e.nextElement();
            // No slash goes before the first step of a relative path; every later step, and the
            // first of an absolute path, gets one, and a second if the step reports isMultiLevel().
            if (!firstSlash || this.absolute) {
                buf.append('/');
                if (step.isMultiLevel()) {
                    buf.append('/');
                }
            }
            buf.append(step.toString());
            firstSlash = false;
        }
        return buf.toString();
    }

    /**
     * A failed parse throws before put, so nothing is cached for that string and the next call
     * parses it again.
     */
    public static LocationPath get(String path) throws XPathException {
        LocationPath result;
        synchronized (cache) {
            result = (LocationPath) cache.get(path);
            if (result == null) {
                result = new LocationPath(path);
                cache.put(path, result);
            }
        }
        return result;
    }

    public Enumeration getSteps() {
        // Stack enumerates from the bottom, so steps come out first to last.
        return this.steps.elements();
    }

    @Override
    public Object clone() {
        PathStep[] steps = new PathStep[this.steps.size()];
        Enumeration e = this.steps.elements();
        for (int i = 0; i < steps.length; i++) {
            steps[i] = (PathStep) e.nextElement();
        }
        return new LocationPath(this.absolute, steps);
    }

    public boolean isAbsolute() {
        return this.absolute;
    }

    public boolean isStringValue() {
        // Only the last step decides. peek never meets an empty stack, because the parser pushes a
        // step before any return and clone copies every step.
        return ((PathStep) this.steps.peek()).isStringValue();
    }

    @Override
    public String toString() {
        if (this.text == null) {
            this.text = buildText();
        }
        return this.text;
    }
}
