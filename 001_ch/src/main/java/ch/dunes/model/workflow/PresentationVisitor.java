/*
 * Declares one visit overload per presentation element type: parameters, type qualifier values,
 * parameter presentations, groups and steps; Java picks the overload from the argument's
 * compile-time type.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.presentation.PresentationStep;
import ch.dunes.model.type.TypeQualifierValue;

public interface PresentationVisitor {

    public abstract void visit(PresentationParameter presentation);

    public abstract void visit(TypeQualifierValue presentation);

    public abstract void visit(ParameterPresentation presentation);

    public abstract void visit(PresentationGroup presentation);
    
    /**
     * Like the other overloads it returns nothing, so an implementation must keep any result in
     * its own fields.
     */
    public abstract void visit(PresentationStep sp);

}
