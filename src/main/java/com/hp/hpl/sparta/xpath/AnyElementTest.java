/*
 * Node test for "*". accept dispatches to visitAnyElement, and isStringValue is false because it
 * selects elements rather than text.
 */
package com.hp.hpl.sparta.xpath;

import xpath.visit.ExprNode;
import xpath.visit.FullVisitor;

/**
 * Node test "*": any child element.
 */
public class AnyElementTest extends ExprNode {

    @Override
    public void accept(FullVisitor fullVisitor) {
        fullVisitor.visitAnyElement(this);
    }

    @Override
    public boolean isStringValue() {
        return false;
    }

    public String toString() {
        return "*";
    }
}
