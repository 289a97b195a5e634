/*
 * Visitor over workflow model elements, adding workflow, item, attribute and script module
 * parameter overloads to PresentationVisitor.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;

public interface WorkflowVisitor extends PresentationVisitor
{
  void visit(Workflow workflow);
  void visit(WorkflowItem workflowItem);
  void visit(Attribute attribute);
  void visit(ScriptModuleParameter scriptModuleParameter);
}
