/*
 * Immutable predicate pairing an attribute name with a string, and accept routes it to
 * visitAttrNotEquals. PathStep builds it only after reading "!" and then "=", and toString prints
 * them back together, for example [@id!='7'].
 */
package com.hp.hpl.sparta.xpath;

import xpath.visit.PathNode;
import xpath.visit.PathVisitor;

/**
 * Predicate "[@name!='value']": the attribute differs from the string.
 */
public class AttrNotEqualsPredicate extends PathNode {

    private final String attrName;

    private final String value;

    public AttrNotEqualsPredicate(String attrName, String value) {
        this.attrName = attrName;
        this.value = value;
    }

    @Override
    public void accept(PathVisitor pathVisitor) throws XPathException {
        pathVisitor.visitAttrNotEquals(this);
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("[@").append(attrName).append("!='").append(value).append("']");
        return stringBuffer.toString();
    }
}
