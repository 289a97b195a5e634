package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.presentation.PresentationStep;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.Type;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.model.type.qualifier.TQLinkedEnumeration;
import ch.dunes.model.type.qualifier.TQVisibleEditor;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.TransitionType;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowItemInput;
import ch.dunes.model.workflow.WorkflowTokenAttribute;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.springframework.util.StringUtils;

/**
 * The <code>ErrorWorkflowInput</code> class is used to generate a {@link WorkflowItemInput} instance when a workflow
 * fails due to an exception.
 */
public class ErrorWorkflowInput extends WorkflowItemInput {
    private static final long serialVersionUID = 1L;

    /**
     * Other code detects an error input by this parameter name, so renaming it stops both
     * isErrorWorkflowInput and getTransitionFromAnswer from recognising an answer.
     */
    public static final String ACTION_ATTRIBUTE_NAME = "__System_Action";
    public static final String ACTION_ATTRIBUTE_DESCRIPTION = "Choose action to continue";
    /**
     * Export name given to the timeout binding; the presentation also compares token names against
     * it to make that field read-only.
     */
    public static final String TIMEOUT_DATE_ATTRIBUTE_NAME = "resume.fail.timeout.date";

    private static final String ERROR_INPUT_NAME = "Workflow Error System Handler";
    private static final String ERROR_INPUT_DISPLAY_NAME = "Workflow Error System Handler";
    private static final String FIRST_STEP_TITLE = "Error in workflow";
    private static final String FIRST_STEP_DESCRIPTION = "Workflow execution has stopped on error";
    private static final String SECOND_STEP_TITLE = "Parameters";
    private static final String SECOND_STEP_DESCRIPTION = "Modify the parameters for resume";
    private static final String BUSINESS_STATUS = "Default System Error Handling for item: {0}";

    /**
     * Possible actions on a failed workflow.
     */
    public enum ExceptionHandlerAction {
        /**
         * The display text, not the constant name, is what gets stored as the attribute value and
         * matched when the answer comes back.
         */
        CANCEL("Cancel"),
        RESUME("Resume");

        private final String text;

        private ExceptionHandlerAction(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    /**
     * Creates a <code>ErrorWorkflowInput</code> instance given a Collection of
     * {@link WorkflowTokenAttribute}.
     *
     * @param attributes
     *            a <code>Collection</code> of <code>WorkflowTokenAttribute</code>
     * @return a <code>WorkflowItemInput</code> instance with the given
     *         <code>WorkflowTokenAttributes</code>
     */
    public static ErrorWorkflowInput createStandartWorkflowInput(Collection<WorkflowTokenAttribute> attributes) {
        return createStandartWorkflowInput(attributes, false, null);
    }

    /**
     * Creates a <code>ErrorWorkflowInput</code> instance given a Collection of
     * {@link WorkflowTokenAttribute}.
     *
     * @param attributes
     *            a <code>Collection</code> of <code>WorkflowTokenAttribute</code>
     * @param includePresentation
     *            if the parameters should be editable
     * @param exceptionElement
     *            name of element that made this input to appear
     * @return a <code>WorkflowItemInput</code> instance with the given
     *         <code>WorkflowTokenAttributes</code>
     */
    public static ErrorWorkflowInput createStandartWorkflowInput(Collection<WorkflowTokenAttribute> attributes,
            boolean includePresentation,
            String exceptionElement) {
        ErrorWorkflowInput errorWorkflowInput = new ErrorWorkflowInput();
        errorWorkflowInput.setName(ERROR_INPUT_NAME);
        errorWorkflowInput.setDisplayName(ERROR_INPUT_DISPLAY_NAME);
        // Default inputs must exist before the timeout binding can be fetched and renamed on the
        // next line.
        errorWorkflowInput.createDefaultInputs();
        errorWorkflowInput.getTimeoutDateBindingElement()
                .setExportName(TIMEOUT_DATE_ATTRIBUTE_NAME);

        if (includePresentation) {
            errorWorkflowInput.setPresentation(createParameterPresentation(attributes));
        }

        if (StringUtils.hasText(exceptionElement)) {
            // Only set when an element name has text, so "Default System Error Handling for item:
            // X" never shows an empty or null X.
            errorWorkflowInput.setBusinessStatusChange(MessageFormat.format(BUSINESS_STATUS, exceptionElement));
        }

        // add out binding for all given attributes plus the system action attribute
        Collection<WorkflowTokenAttribute> wftAtt = new ArrayList<WorkflowTokenAttribute>(attributes);
        // The action attribute is bound too, so the user's choice comes back in the answer read by
        // getTransitionFromAnswer.
        wftAtt.add(createSystemAttribute());
        for (WorkflowTokenAttribute workflowTokenAttribute : wftAtt) {
            errorWorkflowInput.addOutBinding(new BindingElement(workflowTokenAttribute.getName(), workflowTokenAttribute
                    .getName(), workflowTokenAttribute.getType()));
        }

        return errorWorkflowInput;
    }

    /**
     * Builds two steps: the first asks for the action, the second lists the workflow attributes
     * for editing before resume.
     */
    private static ParameterPresentation createParameterPresentation(Collection<WorkflowTokenAttribute> attributes) {
        ParameterPresentation presentation = new ParameterPresentation();
        PresentationStep step = new PresentationStep();
        step.setTitle(FIRST_STEP_TITLE);
        step.setDescription(FIRST_STEP_DESCRIPTION);
        step.addElement(createSystemParameter(createSystemAttribute()));
        presentation.addElement(step);

        step = new PresentationStep();
        step.setTitle(SECOND_STEP_TITLE);
        step.setDescription(SECOND_STEP_DESCRIPTION);
        // show the step only when the chosen action is not cancel
        step.addTypeQualifierValue(TypeQualifierValue.createOgnlTypeQualifierValue(new TQVisibleEditor(), "Boolean",
                "#" + ErrorWorkflowInput.ACTION_ATTRIBUTE_NAME + " != \""
                        + ErrorWorkflowInput.ExceptionHandlerAction.CANCEL.toString() + "\" "));

        // add other parameters edit
        Iterator<WorkflowTokenAttribute> attrIt = attributes.iterator();
        while (attrIt.hasNext()) {
            WorkflowTokenAttribute token = (attrIt.next());
            PresentationParameter parameter = new PresentationParameter();
            parameter.setParameterName(token.getName());
            parameter.setParameter(token.toAttribute());
            // if this is a timeout date leave it not editable
            if (ErrorWorkflowInput.TIMEOUT_DATE_ATTRIBUTE_NAME.equals(token.getName())) {
                parameter.addTypeQualifierValue(TypeQualifierValue.createStaticTypeQualifierValue(new TQVisibleEditor(),
                        false));
            }
            step.addElement(parameter);
        }
        presentation.addElement(step);
        return presentation;
    }

    private static WorkflowTokenAttribute createSystemAttribute() {
        // Defaults to Cancel, so an unanswered choice means failing rather than resuming.
        WorkflowTokenAttribute att = new WorkflowTokenAttribute(ACTION_ATTRIBUTE_NAME, "string",
                ExceptionHandlerAction.CANCEL.toString());
        return att;
    }

    private static PresentationParameter createSystemParameter(WorkflowTokenAttribute token) {
        PresentationParameter parameter = new PresentationParameter();
        parameter.setParameterName(token.getName());
        parameter.setParameter(token.toAttribute());
        parameter.setDescription(ACTION_ATTRIBUTE_DESCRIPTION);
        TQLinkedEnumeration tq = new TQLinkedEnumeration();
        // Cancel comes first so it is the first listed option as well as the default value.
        String[] values = { ExceptionHandlerAction.CANCEL.toString(), ExceptionHandlerAction.RESUME.toString() };
        StringBuffer stringBuffer = new StringBuffer();
        String arrayString = Type.createArrayType("string");
        try {
            // Serialises the two choices as a string array so the enumeration qualifier can hold
            // them as a static value.
            TypeConverter.getSharedConverter().toString(stringBuffer, arrayString, values, new ConvertorContext());
        } catch (UnsupportedTypeException e) {
            throw new RuntimeException("Error...", e);
        } catch (ConvertorException e) {
            throw new RuntimeException("Error...", e);
        }
        TypeQualifierValue typeQvalue = TypeQualifierValue.createStaticTypeQualifierValue(tq, arrayString,
                stringBuffer.toString());
        parameter.addTypeQualifierValue(typeQvalue);
        return parameter;
    }

    /**
     * Return if a <code>WorkflowInput</code> is an ErrorWorkflowInput by checking if one its
     * <code>ScriptModuleParameter</code> name match {@link #ACTION_ATTRIBUTE_NAME}.
     *
     * @param workflowInput
     *            the input to check
     * @return <code>true</code> if it is an <code>ErrorWorkflowInput</code>, <code>false</code> otherwise
     *
     */
    public static boolean isErrorWorkflowInput(WorkflowInput workflowInput) {
        // Throws a NullPointerException if any parameter has a null name.
        Collection<ScriptModuleParameter> parameters = workflowInput.getParameters();
        Iterator<ScriptModuleParameter> parIt = parameters.iterator();
        while (parIt.hasNext()) {
            if (parIt.next().getName().equals(ACTION_ATTRIBUTE_NAME)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the {@link TransitionType} coresponding the answer input.
     *
     * @param answer
     *            the attributes answered by the user
     * @return the <code>TranstionType</code> from the UserAnswer
     *
     */
    public static TransitionType getTransitionFromAnswer(Collection<WorkflowTokenAttribute> answer) {
        Iterator<WorkflowTokenAttribute> it = answer.iterator();
        while (it.hasNext()) {
            WorkflowTokenAttribute attribure = it.next();
            if (attribure.getName().equals(ACTION_ATTRIBUTE_NAME)) {
                if (attribure.getValue().equals(ExceptionHandlerAction.CANCEL.toString())) {
                    return TransitionType.failFromException;
                } else if (attribure.getValue().equals(ExceptionHandlerAction.RESUME.toString())) {
                    return TransitionType.resumeFromException;
                }
            }
        }
        return null;
    }
}
