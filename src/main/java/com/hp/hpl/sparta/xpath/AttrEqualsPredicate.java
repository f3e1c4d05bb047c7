/*
 * Immutable predicate pairing an attribute name with a string. accept hands it to visitAttrEquals,
 * which may throw XPathException. toString rebuilds the source form, so name "id" and value "7"
 * print as [@id='7'].
 */
package com.hp.hpl.sparta.xpath;

import xpath.visit.PathNode;
import xpath.visit.PathVisitor;

/**
 * Predicate "[@name='value']": the attribute equals the string.
 */
public class AttrEqualsPredicate extends PathNode {

    private final String attrName;

    private final String value;

    public AttrEqualsPredicate(String attrName, String value) {
        this.attrName = attrName;
        this.value = value;
    }

    @Override
    public void accept(PathVisitor pathVisitor) throws XPathException {
        pathVisitor.visitAttrEquals(this);
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("[@").append(attrName).append("='").append(value).append("']");
        return stringBuffer.toString();
    }
}
