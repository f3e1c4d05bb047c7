/*
 * Immutable predicate holding one string. accept calls visitTextNotEquals, and PathStep builds it
 * only after "text()" followed by "!" and "=". Value "hi" prints as [text()!='hi'].
 */
package com.hp.hpl.sparta.xpath;

import xpath.visit.PathNode;
import xpath.visit.PathVisitor;

/**
 * Predicate "[text()!='value']": the text differs from the string.
 */
public class TextNotEqualsPredicate extends PathNode {

    private final String value;

    public TextNotEqualsPredicate(String value) {
        this.value = value;
    }

    @Override
    public void accept(PathVisitor pathVisitor) throws XPathException {
        pathVisitor.visitTextNotEquals(this);
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("[text()!='").append(value).append("']");
        return stringBuffer.toString();
    }
}
