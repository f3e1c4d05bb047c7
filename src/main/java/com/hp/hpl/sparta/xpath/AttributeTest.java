package com.hp.hpl.sparta.xpath;

import xpath.visit.ExprNode;
import xpath.visit.FullVisitor;

/**
 * Node test "@name": the value of an attribute, a string value.
 */
public class AttributeTest extends ExprNode {

    private final String name;

    public AttributeTest(String name) {
        this.name = name;
    }

    @Override
    public void accept(FullVisitor fullVisitor) {
        fullVisitor.visitAttributeTest(this);
    }

    @Override
    public boolean isStringValue() {
        // True because the step yields attribute values; LocationPath.isStringValue reads this
        // from the last step.
        return true;
    }

    public String toString() {
        return "@" + name;
    }
}
