/*
 * Immutable predicate pairing an attribute name with an int bound, and accept routes it to
 * visitAttrLess. PathStep fills the bound through readNumber after a "<". Name "n" with value 3
 * prints as [@n<3].
 */
package com.hp.hpl.sparta.xpath;

import xpath.visit.PathNode;
import xpath.visit.PathVisitor;

/**
 * Predicate "[@name<number]": the attribute is a number below the given one.
 */
public class AttrLessPredicate extends PathNode {

    private final String attrName;

    private final int value;

    public AttrLessPredicate(String attrName, int value) {
        this.attrName = attrName;
        this.value = value;
    }

    @Override
    public void accept(PathVisitor pathVisitor) throws XPathException {
        pathVisitor.visitAttrLess(this);
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("[@").append(attrName).append("<").append(value).append("]");
        return stringBuffer.toString();
    }
}
