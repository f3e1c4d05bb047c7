package com.hp.hpl.sparta.xpath;

import xpath.visit.ExprNode;
import xpath.visit.FullVisitor;

/**
 * Node test ".": the context node itself.
 */
public class j_2 extends ExprNode {

    @Override
    public void accept(FullVisitor fullVisitor) {
        fullVisitor.visitOr(this);
    }

    @Override
    public boolean isStringValue() {
        return false;
    }

    public String toString() {
        return ".";
    }
}
