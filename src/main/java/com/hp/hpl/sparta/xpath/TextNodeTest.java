package com.hp.hpl.sparta.xpath;

import xpath.visit.ExprNode;
import xpath.visit.FullVisitor;

/**
 * Node test "text()": the text of an element, a string value.
 */
public class TextNodeTest extends ExprNode {

    @Override
    public void accept(FullVisitor fullVisitor) {
        fullVisitor.visitTextNode(this);
    }

    @Override
    public boolean isStringValue() {
        return true;
    }

    public String toString() {
        return "text()";
    }
}
