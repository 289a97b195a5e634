/*
 * Declares a visitor over policy elements with four visit overloads, chosen by the argument's
 * compile-time type.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.Attribute;

public interface PolicyVisitor {

    public void visit(Attribute attr);

    public void visit(PolicyItem item);

    public void visit(PolicyGeneric item);

    public void visit(PolicyEventDescriptor item);

}
