package com.hp.hpl.sparta.xpath;

import xpath.visit.ExprNode;
import xpath.visit.FullVisitor;

/**
 * Node test by element name, so "a" selects child elements named a.
 */
public class ElementNameTest extends ExprNode {

    private final String name;

    public ElementNameTest(String name) {
        this.name = name;
    }

    @Override
    public void accept(FullVisitor fullVisitor) {
        fullVisitor.visitElementName(this);
    }

    @Override
    public boolean isStringValue() {
        // Selects elements, so it is not a string value; the name "text" also lands here when no
        // "(" follows it.
        return false;
    }

    public String toString() {
        return name;
    }
}
