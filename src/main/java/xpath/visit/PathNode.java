/*
 * Base for path step nodes, each dispatching itself to a PathVisitor.
 */
package xpath.visit;

import com.hp.hpl.sparta.xpath.XPathException;

public abstract class PathNode {

    public abstract void accept(PathVisitor pathVisitor) throws XPathException;
}
