/*
 * Stateless predicate that PathStep builds for a bare text() in brackets; accept calls
 * visitTextExists.
 */
package com.hp.hpl.sparta.xpath;

import xpath.visit.PathNode;
import xpath.visit.PathVisitor;

/**
 * Predicate "[text()]": the node has text.
 */
public class TextExistsPredicate extends PathNode {

    @Override
    public void accept(PathVisitor pathVisitor) throws XPathException {
        pathVisitor.visitTextExists(this);
    }

    public String toString() {
        return "[text()]";
    }
}
