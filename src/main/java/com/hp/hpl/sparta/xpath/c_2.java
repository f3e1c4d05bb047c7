package com.hp.hpl.sparta.xpath;

import xpath.visit.PathNode;
import xpath.visit.PathVisitor;

/**
 * Predicate "[text()!='value']": the text differs from the string.
 */
public class c_2 extends PathNode {

    private final String value;

    public c_2(String value) {
        this.value = value;
    }

    @Override
    public void accept(PathVisitor pathVisitor) throws XPathException {
        pathVisitor.visitAbsolutePath(this);
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("[text()!='").append(value).append("']");
        return stringBuffer.toString();
    }
}
