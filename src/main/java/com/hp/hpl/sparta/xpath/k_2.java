package com.hp.hpl.sparta.xpath;

import xpath.visit.ExprNode;
import xpath.visit.FullVisitor;

/**
 * Node test by element name, so "a" selects child elements named a.
 */
public class k_2 extends ExprNode {

    private final String name;

    public k_2(String name) {
        this.name = name;
    }

    @Override
    public void accept(FullVisitor fullVisitor) {
        fullVisitor.visitTerm(this);
    }

    @Override
    public boolean isStringValue() {
        return false;
    }

    public String toString() {
        return name;
    }
}
