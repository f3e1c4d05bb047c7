/*
 * Combines both callback sets so one visitor handles expression and path nodes.
 */
package xpath.visit;

public interface FullVisitor extends AltVisitor, PathVisitor {
}
