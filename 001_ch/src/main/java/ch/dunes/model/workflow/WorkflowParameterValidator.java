/*
 * Checks the values given for a workflow's input parameters against its presentation before the
 * workflow starts. validateInputParameters() loads the workflow content and brings the
 * presentation in line with the parameter list. It then builds a name-to-Attribute map from the
 * in-parameters and attributes and walks the presentation tree recursively. Visibility qualifiers
 * are evaluated against that map, hidden elements are skipped with everything below them, and each
 * visible parameter validates the value converted from its matching in-parameter. All problems
 * collect in one Vector, and the static validateWorkflowInputs methods build a fresh validator per
 * call.
 */
package ch.dunes.model.workflow;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.Attribute;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IParameter;
import ch.dunes.model.presentation.LinkedPresentationParameterHelper;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.ParameterValidationProblem;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationGroup;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.DynamicLinkedParameter;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQCallerParameter;
import ch.dunes.model.type.qualifier.TQEditableEditor;
import ch.dunes.model.type.qualifier.TQNotVisibleEditor;
import ch.dunes.model.type.qualifier.TQVisibleEditor;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class WorkflowParameterValidator {
	private Workflow workflow;
	/**
	 * Supplies the values that get validated and the entries of getEnteredInputValues.
	 */
	private Collection<WorkflowTokenAttribute> inParameters;
	/**
	 * Only feeds the expression map used by qualifiers, never the validated values.
	 */
	private Collection<WorkflowTokenAttribute> attributes;
	/**
	 * Null when the three-argument constructor is used; getFactory then falls back to the
	 * workflow's factory.
	 */
	private IObjectFactory factory;
	

	public WorkflowParameterValidator(Workflow workflow, Collection<WorkflowTokenAttribute> inParameters,
			Collection<WorkflowTokenAttribute> attributes) {
		super();
		this.workflow = workflow;
		this.inParameters = inParameters;
		this.attributes = attributes;
	}
	
	public WorkflowParameterValidator(Workflow workflow, Collection<WorkflowTokenAttribute> inParameters,
			Collection<WorkflowTokenAttribute> attributes, IObjectFactory factory) {
		super();
		this.workflow = workflow;
		this.factory = factory;
		this.inParameters = inParameters;
		this.attributes = attributes;
	}
	
	public Collection<ParameterValidationProblem> validateInputParameters(){
		// Content must be loaded before the presentation and parameter list are read below.
		workflow.loadContent();
		
		Vector<ParameterValidationProblem> problems = new Vector<ParameterValidationProblem>();
		
		workflow.getPresentation().synchronizeWithParameterList(workflow.getParameters());
		
		// Hashtable rejects null keys and values, so a null name or a null toAttribute result
		// throws NullPointerException here.
		Map<String, Object> ognlMap = new Hashtable<String, Object>();
		
		for (WorkflowTokenAttribute tokenAtt : inParameters) {
			ognlMap.put(tokenAtt.getName(), tokenAtt.toAttribute());
		}
		
		// Attributes go in after in-parameters, so an attribute named "host" replaces an
		// in-parameter named "host" in the map.
		for (WorkflowTokenAttribute tokenAtt : attributes) {
			ognlMap.put(tokenAtt.getName(), tokenAtt.toAttribute());
		}
		
		validateInputParameters(problems, workflow.getPresentation(), getFactory(), ognlMap);
		
		return problems;
	}
	
	public void validateInputParameters(Vector<ParameterValidationProblem> errors, PresentationElement elm, IObjectFactory factory, Map<String, Object> ognlMap) {
		TypeQualifierValue[] qualifiers = elm.getTypeQualifierValuesAsArray();
		// Determine whether the parameter should be shown
		boolean showEditor = true;
		boolean editorEditable = true;
		// Qualifiers are applied in order, so a later visibility qualifier overrides an earlier
		// one.
		for (int i = 0; i < qualifiers.length; i++) {
			TypeQualifierValue qual = qualifiers[i];
			if (qual.getTypeQualifier() instanceof TQVisibleEditor) {
				try {
					Object ret = qual.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
					// A null or non-Boolean result throws inside the try and lands in the catch,
					// which hides the editor; a failing not-visible qualifier instead shows it.
					showEditor = (Boolean) ret;
				} catch (Exception ex) {
					showEditor = false;
				}
			} else if (qual.getTypeQualifier() instanceof TQNotVisibleEditor) {
				try {
					Object ret = qual.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
					showEditor = !((Boolean) ret).booleanValue();
				} catch (Exception ex) {
					showEditor = true;
				}
			} else if (qual.getTypeQualifier() instanceof TQEditableEditor) {
				try {
					Object ret = qual.getValue(factory, ognlMap, false, new ConvertorContext(ConvertorContext.Mode.Remote));
					editorEditable = !((Boolean) ret).booleanValue();
				} catch (Exception ex) {
					editorEditable = true;
				}
			}
		}
		
		// A hidden element is skipped with its whole subtree, so no problems are reported for
		// parameters under it.
		if(showEditor){
			if(elm instanceof PresentationParameter){
				String pName = ((PresentationParameter)elm).getParameterName();
				// The value comes only from inParameters, matched case-insensitively, and is null
				// when nothing matches or converts.
				Object value = findParameterValue(pName, inParameters, factory, ognlMap);
				Collection<ParameterValidationProblem> parameterProblems = ((PresentationParameter)elm).validate(value, factory, ognlMap);
				if(parameterProblems != null)
					errors.addAll(parameterProblems);
			} else if(elm instanceof PresentationGroup){
				List<PresentationElement> elements = ((PresentationGroup)elm).getElements();
				if (elements != null) {
					// Holds the list's monitor for the whole recursive walk, so other code locking
					// the same list waits until it ends.
					synchronized (elements) {
						for(PresentationElement element : elements){
							validateInputParameters(errors, element, factory, ognlMap);
						}
					}
				}
			}
		}
	}

	/**
	 * A failed conversion is ignored and the loop goes on, so a later attribute with the same name
	 * can still supply the value.
	 */
	private Object findParameterValue(String parameterName, Collection<WorkflowTokenAttribute> attributes, IObjectFactory factory, Map<String, Object> ognlMap) {
		for (WorkflowTokenAttribute att : attributes) {
			if (att.getName().equalsIgnoreCase(parameterName))
				try {
					return TypeConverter.getSharedConverter().toObject(att.getType(), att.getStringValue(), factory);
				} catch (Exception e) {
					IgnoredException.ignore(e);
				}
		}
		return null;
	}
	
	private PresentationParameter findPresentationParameter(IParameter parameter){
		ParameterPresentation presentation = workflow.getPresentation();
		return presentation.getPresentationParameterNamed(parameter.getName());
	}
	
	/**
	 * Validates <code>Workflow</code> input parameters before workflow is started.
	 * Returns a collection of <code>ParameterValidationProblem</code>.
	 * @param wf workflow to validate
	 * @param inParameters input parameters
	 * @param attributes workflow attributes
	 * @return collection of <code>ParameterValidationProblem</code>
	 */
	public static Collection<ParameterValidationProblem> validateWorkflowInputs(Workflow wf, Collection<WorkflowTokenAttribute> inParameters, Collection<WorkflowTokenAttribute> attributes){
		WorkflowParameterValidator validator = new WorkflowParameterValidator(wf, inParameters, attributes);
		return validator.validateInputParameters();
	}
	
	/**
	 * Validates <code>Workflow</code> input parameters before workflow is started.
	 * Returns a collection of <code>ParameterValidationProblem</code>.
	 * @param wf workflow to validate
	 * @param inParameters input parameters
	 * @param attributes workflow attributes
	 * @param factory object factory used for conversion
	 * @return collection of <code>ParameterValidationProblem</code>
	 */
	public static Collection<ParameterValidationProblem> validateWorkflowInputs(Workflow wf, Collection<WorkflowTokenAttribute> inParameters, Collection<WorkflowTokenAttribute> attributes, IObjectFactory factory){
		WorkflowParameterValidator validator = new WorkflowParameterValidator(wf, inParameters, attributes, factory);
		return validator.validateInputParameters();
	}


	/**
	 * For a DynamicLinkedParameter, returns the linked values resolved against the entered inputs;
	 * if that throws a RuntimeException it falls through to the caller check and then returns
	 * currentValue unchanged.
	 */
	public Object getTypeQualifierDelegateValue(TypeQualifierValue tqValue, Object currentValue) {
		// The value contains a parameter definition
		if (currentValue instanceof DynamicLinkedParameter) {
			try {
				DynamicLinkedParameter dlp = (DynamicLinkedParameter) currentValue;
				if (dlp == null)
					return null;
				Object ret = LinkedPresentationParameterHelper.getLinkedValueAsArray(dlp, getFactory(), getEnteredInputValues());
				return ret;
			} catch (RuntimeException e) {
				IgnoredException.ignore(e);
			}
		}
		
		//Tag :caller replacement
		if (tqValue.getTypeQualifier() instanceof TQCallerParameter) {
			String name = ":caller";
			// Built from inParameters only, so ":caller" is replaced only when an in-parameter
			// carries that name.
			Hashtable<String, Attribute> atts = getEnteredInputValues(); 
			Attribute att = atts.get(name);
			if (att != null) {
				try {
					return att.getValue(getFactory());
				} catch (ConvertorException e) {
					IgnoredException.ignore(e);
				}
			}
			return currentValue;
		}

		return currentValue;
	}
	
	
	private IObjectFactory getFactory(){
		return factory != null ? factory : workflow.getFactory();
	}
	
	/**
	 * Builds a new table on each call; null inParameters gives an empty table, and a later
	 * duplicate name replaces the earlier entry.
	 */
	public Hashtable<String, Attribute> getEnteredInputValues() {
		Hashtable<String, Attribute> result = new Hashtable<String, Attribute>();
		if (inParameters != null)
			for (WorkflowTokenAttribute att : inParameters) {
				Attribute attrib = new Attribute(att.getName(), att.getType(), att.getValue());
				result.put(attrib.getName(), attrib);
			}
		return result;
	}
	
}
