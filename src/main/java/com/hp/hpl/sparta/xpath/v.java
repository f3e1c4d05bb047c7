package com.hp.hpl.sparta.xpath;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import xpath.visit.Tokenizer;

/**
 * Parsed XPath paths held as a stack of steps, plus whether the path is absolute and its text.
 */
public class v {
    /**
     * Shared cache of parsed paths keyed by source text, guarded by synchronizing on the table
     * itself.
     */
    private static Hashtable d = new Hashtable();
    private boolean b;
    private Stack a;
    private String c;

    private v(String path) throws XPathException {
        // The path is turned into bytes with the platform default charset and read back through a
        // reader, so the tokenizer sees a character stream.
        this(path, new InputStreamReader(new ByteArrayInputStream(path.getBytes())));
    }

    private v(String path, Reader r) throws XPathException {
        n s2;
        this.a = new Stack();
        try {
            this.c = path;
            Tokenizer parser = new Tokenizer(r);
            // Slash and dot are made ordinary characters so each comes back as its own token
            // instead of being part of a word.
            parser.setLiteralChar('/');
            parser.setLiteralChar('.');
            // Colon and underscore are made word characters so prefixed names and underscored
            // names stay one token.
            parser.setWordChars(':', ':');
            parser.setWordChars('_', '_');
            boolean hasDoubleSlash = false;
            // Token 47 is the slash character; a leading slash marks the path absolute, and a
            // second one right after sets the descendant flag for the first step.
            if (parser.nextToken() == 47) {
                this.b = true;
                if (parser.nextToken() == 47) {
                    parser.nextToken();
                    hasDoubleSlash = true;
                }
            } else {
                this.b = false;
            }
            Stack stack = this.a;
            n s1 = new n(this, hasDoubleSlash, parser);
            // Each step is pushed, then the loop continues only while the next token is a slash;
            // end of input returns, and anything else is rejected as trailing junk.
            while (true) {
                stack.push(s1);
                if (parser.tokenType == 47) {
                    if (parser.nextToken() == 47) {
                        parser.nextToken();
                        hasDoubleSlash = true;
                    } else {
                        hasDoubleSlash = false;
                    }
                    stack = this.a;
                    s2 = new n(this, hasDoubleSlash, parser);
                    s1 = s2;
                } else if (parser.tokenType == -1) {
                    return;
                } else {
                    throw new XPathException(this, "at end of XPATH expression", parser, "end of expression");
                }
            }
        } catch (IOException ex) {
            throw new XPathException(this, ex);
        }
    }

    /**
     * Builds from ready steps; the text is left null so toString rebuilds it on demand.
     */
    private v(boolean absolute, n[] steps) {
        this.a = new Stack();
        for (int i = 0; i < steps.length; i++) {
            this.a.addElement(steps[i]);
        }
        this.b = absolute;
        this.c = null;
    }

    private String a() {
        StringBuffer buf = new StringBuffer();
        Enumeration e = this.a.elements();
        boolean firstSlash = true;
        while (e.hasMoreElements()) {
            n s = (n) e.nextElement();
            // No slash goes before the first step of a relative path; every later step, and the
            // first of an absolute path, gets one, and a second if the step reports c().
            if (!firstSlash || this.b) {
                buf.append('/');
                if (s.c()) {
                    buf.append('/');
                }
            }
            buf.append(s.toString());
            firstSlash = false;
        }
        return buf.toString();
    }

    /**
     * Returns the cached instance for a path, parsing only on first use, so callers share one
     * object per distinct string.
     */
    public static v b(String path) throws XPathException {
        v result;
        synchronized (d) {
            result = (v) d.get(path);
            if (result == null) {
                result = new v(path);
                d.put(path, result);
            }
        }
        return result;
    }

    public Enumeration c() {
        return this.a.elements();
    }

    @Override
    public Object clone() {
        n[] s = new n[this.a.size()];
        Enumeration e = this.a.elements();
        for (int i = 0; i < s.length; i++) {
            s[i] = (n) e.nextElement();
        }
        // The copy shares the same step objects; only the stack holding them is new.
        v result = new v(this.b, s);
        return result;
    }

    public boolean d() {
        return this.b;
    }

    public boolean e() {
        // Looks at the last step; an empty stack throws EmptyStackException.
        return ((n) this.a.peek()).d();
    }

    @Override
    public String toString() {
        // The text is computed once and kept, so a cloned path rebuilds it the first time it is
        // asked for.
        if (this.c == null) {
            this.c = a();
        }
        return this.c;
    }
}
