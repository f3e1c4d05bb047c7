package com.hp.hpl.sparta.xpath;

import xpath.visit.ExprNode;
import xpath.visit.FullVisitor;

/**
 * Node test "..": the parent, which the root lacks, so its visit may throw.
 */
public class ParentTest extends ExprNode {

    @Override
    public void accept(FullVisitor fullVisitor) throws XPathException {
        fullVisitor.visitParent(this);
    }

    @Override
    public boolean isStringValue() {
        return false;
    }

    public String toString() {
        return "..";
    }
}
