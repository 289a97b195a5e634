package ch.dunes.model.presentation;

import ch.dunes.model.IParameter;
import ch.dunes.util.CollectionCopyHelper;

import java.util.Collection;
import java.util.List;

/**
 * Presentation of a list of parameters (workflow inputs or the answers of an input item); each
 * parameter has a {@link PresentationParameter} somewhere in the tree.
 */
public class ParameterPresentation extends Presentation {

	/**
	 * Binds the presentation to the parameters: every presentation parameter gets the parameter of
	 * its name, a parameter without one is added at the end of the root, and presentation
	 * parameters whose parameter is no longer in the list are removed.
	 */
	public void synchronizeWithParameterList(Collection<? extends IParameter> parameters) {
		clearScriptModuleParameters();
		if (parameters != null) {
			for (IParameter parameter : parameters) {
				PresentationParameter pp = getPresentationParameterNamed(parameter.getName());
				if (pp == null) {
					pp = new PresentationParameter();
					pp.setParameterName(parameter.getName());
					addElement(pp);
				}
				pp.setParameter(parameter);
			}
		}
		removeEmptyParameters();
	}

	/**
	 * Searches the whole tree, depth first; returns null when no presentation parameter has the
	 * name.
	 */
	public PresentationParameter getPresentationParameterNamed(String name) {
		return findParameterNamed(getElements(), name);
	}

	private static PresentationParameter findParameterNamed(List<PresentationElement> elements, String name) {
		if (elements == null) {
			return null;
		}
		for (PresentationElement element : elements) {
			if (element instanceof PresentationParameter) {
				if (((PresentationParameter) element).isParameterNamed(name)) {
					return (PresentationParameter) element;
				}
			} else if (element instanceof PresentationGroup) {
				PresentationParameter found = findParameterNamed(((PresentationGroup) element).getElements(), name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Subelements and qualifiers are copied; the parameters they refer to are shared.
	 */
	@Override
	public Object clone() {
		ParameterPresentation clone = new ParameterPresentation();
		clone.setTitle(getTitle());
		clone.setDescription(getDescription());
		clone.setElements(CollectionCopyHelper.deepCopy(getElements()));
		clone.copyQualifierFrom(this);
		return clone;
	}
}
