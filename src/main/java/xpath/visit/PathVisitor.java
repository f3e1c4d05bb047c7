package xpath.visit;

import com.hp.hpl.sparta.xpath.XPathException;
import com.hp.hpl.sparta.xpath.h_2;
import com.hp.hpl.sparta.xpath.p;
import com.hp.hpl.sparta.xpath.q;
import com.hp.hpl.sparta.xpath.r;
import com.hp.hpl.sparta.xpath.u;

/**
 * One callback per path node kind. Every method except visitStep may throw XPathException, which
 * aborts the whole traversal.
 */
public interface PathVisitor {

    void visitAbsolutePath(com.hp.hpl.sparta.xpath.c_2 node) throws XPathException;

    void visitBinary(p node) throws XPathException;

    void visitComparison(q node) throws XPathException;

    void visitFunction(com.hp.hpl.sparta.xpath.g node) throws XPathException;

    void visitIndex(IndexNode indexNode) throws XPathException;

    void visitLocationPath(com.hp.hpl.sparta.xpath.d_2 node) throws XPathException;

    void visitNameTest(com.hp.hpl.sparta.xpath.f_2 node) throws XPathException;

    void visitStep(u node);

    void visitStringLiteral(h_2 node) throws XPathException;

    void visitUnion(r node) throws XPathException;
}
