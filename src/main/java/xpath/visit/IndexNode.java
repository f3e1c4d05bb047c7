/*
 * Path node for a positional step such as [2]; accept hands it to visitIndex, and toString prints
 * the index back in brackets.
 */
package xpath.visit;

import com.hp.hpl.sparta.xpath.XPathException;

public class IndexNode extends PathNode {

    private final int index;

    public IndexNode(int i) {
        index = i;
    }

    @Override
    public void accept(PathVisitor pathVisitor) throws XPathException {
        pathVisitor.visitIndex(this);
    }

    public int getIndex() {
        return index;
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("[").append(index).append("]");
        return stringBuffer.toString();
    }
}
