/*
 * Base for expression nodes, which dispatch to a FullVisitor and report whether they yield a
 * string.
 */
package xpath.visit;

import com.hp.hpl.sparta.xpath.XPathException;

public abstract class ExprNode {

    public abstract void accept(FullVisitor fullVisitor) throws XPathException;

    public abstract boolean isStringValue();
}
