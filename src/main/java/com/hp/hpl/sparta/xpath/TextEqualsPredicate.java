/*
 * Immutable predicate holding one string. accept calls visitTextEquals, and PathStep builds it for
 * text()='...'. Value "hi" prints as [text()='hi'].
 */
package com.hp.hpl.sparta.xpath;

import xpath.visit.PathNode;
import xpath.visit.PathVisitor;

/**
 * Predicate "[text()='value']": the text equals the string.
 */
public class TextEqualsPredicate extends PathNode {

    private final String value;

    public TextEqualsPredicate(String value) {
        this.value = value;
    }

    @Override
    public void accept(PathVisitor pathVisitor) throws XPathException {
        pathVisitor.visitTextEquals(this);
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("[text()='").append(value).append("']");
        return stringBuffer.toString();
    }
}
