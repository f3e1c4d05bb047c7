package com.hp.hpl.sparta.xpath;

import xpath.visit.PathNode;
import xpath.visit.PathVisitor;

/**
 * No predicate: the step keeps every node its test selects, so toString is empty.
 */
public class NoPredicate extends PathNode {

    @Override
    public void accept(PathVisitor pathVisitor) {
        pathVisitor.visitNoPredicate(this);
    }

    public String toString() {
        return "";
    }
}
