/*
 * Builds a workflow's reference-type string from its parameter presentation. The workflow content
 * is loaded first, the presentation is synchronized with the parameter list, and then the
 * presentation tree is walked recursively. The walk collects the type of each parameter that
 * carries a caller-parameter qualifier. Each distinct type is wrapped in parentheses and
 * concatenated, so types A and B give "(A)(B)". Without a presentation or any such parameter, the
 * reference types are set to null.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQCallerParameter;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class ReferenceTypesHelper {

  private ReferenceTypesHelper() {
    // nothing to do here
  }

  public static void computeReferenceTypes(Workflow workflow) {
    workflow.loadContent();
    ParameterPresentation pres = workflow.getPresentation();
    Vector<String> types = new Vector<String>();
    if (pres != null) {
      pres.synchronizeWithParameterList(workflow.getParameters());
      fillReferenceTypes(types, pres);
    }

    // Stays null rather than empty when no types were collected.
    String referenceTypes = null;
    if (types.size() > 0) {
      StringBuffer buffer = new StringBuffer();
      for (String type : types) {
        buffer.append("(" + type + ")");
      }
      referenceTypes = buffer.toString();
    }
    workflow.setReferenceTypes(referenceTypes);
  }

  private static void fillReferenceTypes(Vector<String> all, PresentationElement element) {
    if (element instanceof PresentationParameter) {
      PresentationParameter pp = (PresentationParameter) element;

      Collection<TypeQualifierValue> tqvs = pp.getTypeQualifierValues();
      for (TypeQualifierValue value : tqvs) {
        if (value.getTypeQualifier() instanceof TQCallerParameter) {
          String type = pp.getParameter().getType();
          // Duplicates are skipped, so first occurrence fixes the output order.
          if (!all.contains(type)) {
            all.add(type);
            // Stops scanning this parameter's remaining qualifiers once its type is recorded.
            return;
          }
        }
      }
    } else if (element instanceof PresentationGroup) {
      PresentationGroup pg = (PresentationGroup) element;

      if (pg.getElementCount() > 0) {
        List<PresentationElement> elements = pg.getElements();
        for (PresentationElement element2 : elements) {
          // Groups may nest, so recursion reaches parameters at any depth.
          fillReferenceTypes(all, element2);
        }
      }
    }
  }
}
