package com.hp.hpl.sparta.xpath;

import xpath.visit.PathNode;
import xpath.visit.PathVisitor;

/**
 * No predicate: the step keeps every node its test selects, so toString is empty.
 */
public class u extends PathNode {

    @Override
    public void accept(PathVisitor pathVisitor) {
        pathVisitor.visitStep(this);
    }

    public String toString() {
        return "";
    }
}
