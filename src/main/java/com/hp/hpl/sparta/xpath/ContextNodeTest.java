/*
 * Node test for "." that calls visitContextNode. PathStep builds it when a "." is not followed by
 * a second ".".
 */
package com.hp.hpl.sparta.xpath;

import xpath.visit.ExprNode;
import xpath.visit.FullVisitor;

/**
 * Node test ".": the context node itself.
 */
public class ContextNodeTest extends ExprNode {

    @Override
    public void accept(FullVisitor fullVisitor) {
        fullVisitor.visitContextNode(this);
    }

    @Override
    public boolean isStringValue() {
        return false;
    }

    public String toString() {
        return ".";
    }
}
