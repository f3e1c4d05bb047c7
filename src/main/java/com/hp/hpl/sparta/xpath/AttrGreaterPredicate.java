/*
 * Immutable predicate pairing an attribute name with an int bound, and accept routes it to
 * visitAttrGreater. PathStep takes the bound from readNumber, so it is the tokenizer's number.
 * Name "n" with value 3 prints as [@n>3].
 */
package com.hp.hpl.sparta.xpath;

import xpath.visit.PathNode;
import xpath.visit.PathVisitor;

/**
 * Predicate "[@name>number]": the attribute is a number above the given one.
 */
public class AttrGreaterPredicate extends PathNode {

    private final String attrName;

    private final int value;

    public AttrGreaterPredicate(String attrName, int value) {
        this.attrName = attrName;
        this.value = value;
    }

    @Override
    public void accept(PathVisitor pathVisitor) throws XPathException {
        pathVisitor.visitAttrGreater(this);
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("[@").append(attrName).append(">").append(value).append("]");
        return stringBuffer.toString();
    }
}
