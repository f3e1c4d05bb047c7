/*
 * Immutable predicate holding only an attribute name, and accept passes it to visitAttrExists.
 * PathStep builds it when "@name" is followed by none of =, !, < or >. For name "lang", toString
 * gives [@lang].
 */
package com.hp.hpl.sparta.xpath;

import xpath.visit.PathNode;
import xpath.visit.PathVisitor;

/**
 * Predicate "[@name]": the node has an attribute of that name.
 */
public class AttrExistsPredicate extends PathNode {

    private final String attrName;

    public AttrExistsPredicate(String attrName) {
        this.attrName = attrName;
    }

    @Override
    public void accept(PathVisitor pathVisitor) throws XPathException {
        pathVisitor.visitAttrExists(this);
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("[@").append(attrName).append("]");
        return stringBuffer.toString();
    }
}
