/*
 * Declares one callback for each XPath node test kind, covering any element, attribute, parent,
 * context node, text node and element name, so an implementation handles each kind in its own
 * method.
 */
package xpath.visit;

import com.hp.hpl.sparta.xpath.AnyElementTest;
import com.hp.hpl.sparta.xpath.AttributeTest;
import com.hp.hpl.sparta.xpath.ContextNodeTest;
import com.hp.hpl.sparta.xpath.ElementNameTest;
import com.hp.hpl.sparta.xpath.ParentTest;
import com.hp.hpl.sparta.xpath.TextNodeTest;
import com.hp.hpl.sparta.xpath.XPathException;

/**
 * Expression-side callbacks. Only visitParent is declared to throw XPathException.
 */
public interface AltVisitor {

    void visitAnyElement(AnyElementTest node);

    void visitAttributeTest(AttributeTest node);

    void visitParent(ParentTest node) throws XPathException;

    void visitContextNode(ContextNodeTest node);

    void visitTextNode(TextNodeTest node);

    void visitElementName(ElementNameTest node);
}
