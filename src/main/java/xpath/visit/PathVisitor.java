/*
 * Lists the callbacks for path predicates and positional steps: attribute tests for existence,
 * equality, inequality, less-than and greater-than; text tests for existence, equality and
 * inequality; an index step; and the case with no predicate. Implementations handle each kind in
 * its own method.
 */
package xpath.visit;

import com.hp.hpl.sparta.xpath.AttrEqualsPredicate;
import com.hp.hpl.sparta.xpath.AttrExistsPredicate;
import com.hp.hpl.sparta.xpath.AttrGreaterPredicate;
import com.hp.hpl.sparta.xpath.AttrLessPredicate;
import com.hp.hpl.sparta.xpath.AttrNotEqualsPredicate;
import com.hp.hpl.sparta.xpath.NoPredicate;
import com.hp.hpl.sparta.xpath.TextEqualsPredicate;
import com.hp.hpl.sparta.xpath.TextExistsPredicate;
import com.hp.hpl.sparta.xpath.TextNotEqualsPredicate;
import com.hp.hpl.sparta.xpath.XPathException;

/**
 * One callback per path node kind. Every method except visitNoPredicate may throw XPathException, which
 * aborts the whole traversal.
 */
public interface PathVisitor {

    void visitTextNotEquals(TextNotEqualsPredicate node) throws XPathException;

    void visitAttrLess(AttrLessPredicate node) throws XPathException;

    void visitAttrEquals(AttrEqualsPredicate node) throws XPathException;

    void visitTextExists(TextExistsPredicate node) throws XPathException;

    /**
     * Called from IndexNode.accept.
     */
    void visitIndex(IndexNode indexNode) throws XPathException;

    void visitAttrGreater(AttrGreaterPredicate node) throws XPathException;

    void visitAttrExists(AttrExistsPredicate node) throws XPathException;

    void visitNoPredicate(NoPredicate node);

    void visitTextEquals(TextEqualsPredicate node) throws XPathException;

    void visitAttrNotEquals(AttrNotEqualsPredicate node) throws XPathException;
}
