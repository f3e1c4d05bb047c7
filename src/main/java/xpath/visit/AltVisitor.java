package xpath.visit;

import com.hp.hpl.sparta.xpath.XPathException;
import com.hp.hpl.sparta.xpath.j_2;
import com.hp.hpl.sparta.xpath.k_2;
import com.hp.hpl.sparta.xpath.m;
import com.hp.hpl.sparta.xpath.s;
import com.hp.hpl.sparta.xpath.t;

/**
 * Expression-side callbacks. Only visitNumber is declared to throw XPathException.
 */
public interface AltVisitor {

    void visitAnd(com.hp.hpl.sparta.xpath.a_2 node);

    void visitAttributeTest(t node);

    void visitNumber(m node) throws XPathException;

    void visitOr(j_2 node);

    void visitPredicate(s node);

    void visitTerm(k_2 node);
}
