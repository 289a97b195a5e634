/*
 * Builds and moves the attribute values of a workflow token. A run's attribute list is assembled
 * from the workflow's local attributes, its in-parameters, its out-parameters and token-scoped
 * values. In-bindings turn the holder's attributes into activity inputs and out-bindings write
 * activity results back into the holder's current stack. Exception messages are written into bound
 * attributes, and sensitive values and the running password are blanked. Most name lookups go
 * through LocalWorkflowTokenAttributeMap, which leaves out TOKEN-scope attributes, so token-scoped
 * values are carried separately. Names such as "var.field" are resolved through
 * CompositeTypeFieldAttribute, which reads or rewrites one field inside a composite string value.
 */
package ch.dunes.workflow.engine.mbean.helper;

import ch.dunes.model.Attribute;
import ch.dunes.model.IArgument;
import ch.dunes.model.IArgument.Scope;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.IConfigurationElementFactory;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.type.ArrayConvertor;
import ch.dunes.model.type.CompositeTypeConvertor;
import ch.dunes.model.type.CompositeTypeDefinition;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.CredentialConverter;
import ch.dunes.model.type.Type;
import ch.dunes.model.type.Type.TypeValueHolder;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeConverter.NotConvertingObjectConvertor;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.IWorkflowFactory;
import ch.dunes.model.workflow.IWorkflowTokenAttributeStackHolder;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemSubElement;
import ch.dunes.model.workflow.WorkflowItemSwitch;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.WorkflowTokenAttributeStack;
import ch.dunes.model.workflow.WorkflowTokenHelper;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;
import ch.dunes.workflow.engine.mbean.runner.ActivityResult;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Helper class to map out-binding to outputs argument and input-binding
 * to inputs argument in activity.
 *
 */
public class WorkflowTokenStackHelper {

    /**
     * Written over the token's running password by cleanupWorkflowToken(WorkflowToken,
     * IWorkflowFactory).
     */
    public static final String BLANK_PASSWORD = "******";
    private static Logger log = LoggerFactory.getLogger(WorkflowTokenStackHelper.class.getName());

    /**
     * Builds the result in a fixed order: local attributes, in-parameters (missing values get type
     * defaults), out-parameters (missing values stay null), then copies of the TOKEN-scope entries
     * of params. Parameter values are matched to params by name, but TOKEN-scope params never
     * supply them because the lookup map skips them. A name declared both as an in- and an
     * out-parameter produces two attributes.
     */
    public static Collection<WorkflowTokenAttribute> createWorkflowTokenAttributes(Workflow workflow, Collection<? extends WorkflowTokenAttribute> params) {
        Collection<WorkflowTokenAttribute> retTokenAttributes = new ArrayList<WorkflowTokenAttribute>();
        // First create the local attributes from local attr list
        workflow.loadContent();
        Collection<Attribute> attributes = workflow.getAttributes();
        if (attributes != null && attributes.size() > 0) {
            for (Attribute att : attributes) {
                // For a configuration-linked attribute, the value is the string value stored under
                // the attribute's key in the referenced configuration element.
                if (att.isUsingConfigurationElement()) {
                    try {
                        // The attribute is added before the lookup, so a missing element, a
                        // missing key or a failed fetch still leaves it in the result, only
                        // without a value.
                        WorkflowTokenAttribute tokenAttribute = new WorkflowTokenAttribute(att.getName(), att.getType());
                        retTokenAttributes.add(tokenAttribute);
                        ConfigurationElement elm = ((IConfigurationElementFactory) workflow.getFactory()).getConfigurationElementForId(att.getConfigurationElementId());
                        if (elm != null) {
                            Attribute linkedAtt = elm.getAttributeWithKey(att.getConfigurationElementKey());
                            if (linkedAtt != null) {
                                tokenAttribute.setStringValue(linkedAtt.getStringValue());
                            } else {
                                log.warn("Cannot find configuration key : " + att.getConfigurationElementKey());
                            }
                        } else {
                            log.warn("Cannot find configuration element with id : " + att.getConfigurationElementId());
                        }
                    } catch (RemoteException ex) {
                        log.warn("Linked attribute cannot be fetched");
                    } catch (DunesServerException ex) {
                        log.warn("Linked attribute cannot be fetched");
                    }
                } else {
                    // Attributes that are not configuration-linked are copied through the
                    // WorkflowTokenAttribute(Attribute) constructor.
                    retTokenAttributes.add(new WorkflowTokenAttribute(att));
                }
            }
        }
        // One map is built from params and serves both the in- and the out-parameter steps.
        LocalWorkflowTokenAttributeMap inputParams = new LocalWorkflowTokenAttributeMap(params);
        // then create the attributes for the IN parameters
        Collection<WorkflowTokenAttribute> inParameters = createWorkflowTokenAttributesForParameters(workflow.getParameters(), inputParams);
        if (inParameters != null && inParameters.size() > 0) {
            retTokenAttributes.addAll(inParameters);
        }
        // Then create the attributes for the OUT parameters
        Collection<WorkflowTokenAttribute> outParameters = createWorkflowTokenAttributesForParameters(workflow.getOutParameters(), inputParams, false);
        if (outParameters != null && outParameters.size() > 0) {
            retTokenAttributes.addAll(outParameters);
        }
        // and add all the TOKEN attributes
        retTokenAttributes.addAll(createTokenScopeAttributesForParameters(params));
        return retTokenAttributes;

    }

    /**
     * Returns fresh copies (name, type, value, TOKEN scope) of the TOKEN-scope entries in params,
     * in their order. A null params gives an empty list.
     */
    private static Collection<? extends WorkflowTokenAttribute> createTokenScopeAttributesForParameters(Collection<? extends WorkflowTokenAttribute> params) {
        ArrayList<WorkflowTokenAttribute> retCol = new ArrayList<WorkflowTokenAttribute>();
        if (params == null) {
            return retCol;
        }
        for (WorkflowTokenAttribute param : params) {
            if (param.getScope().equals(Scope.TOKEN)) {
                WorkflowTokenAttribute att = new WorkflowTokenAttribute(param.getName(), param.getType());
                att.setScope(Scope.TOKEN);
                att.setValue(param.getValue());
                retCol.add(att);
            }
        }
        return retCol;
    }

    /**
     * Same as the in-parameter step of createWorkflowTokenAttributes: one attribute per declared
     * parameter, valued from the same-named non-TOKEN entry of tokenStack, or else from the type's
     * default.
     */
    public static Collection<WorkflowTokenAttribute> createInParameters(Collection<ScriptModuleParameter> wfInParameters, Collection<? extends WorkflowTokenAttribute> tokenStack) {
        return createWorkflowTokenAttributesForParameters(wfInParameters, new LocalWorkflowTokenAttributeMap(tokenStack));
    }

    /**
     * Prepares a nested workflow's inputs in place. For each bound in-binding, the caller's
     * attribute named by the export name gives its value and type to the existing attribute in
     * dstAttributes named by the bind name. Then copies of every TOKEN-scope attribute of the
     * caller's stack are appended to dstAttributes.
     */
    public static void populateNestedWorkflowInputs(WorkflowItemSubElement item, Collection<WorkflowTokenAttribute> dstAttributes, Collection<WorkflowTokenAttribute> currentAttributeStack) {
        // Go through all the bindings and find the exportName and bindName
        Collection<BindingElement> inBinding = item.getInBinding();
        if (inBinding != null && inBinding.size() > 0) {
            // Both maps skip TOKEN-scope entries, so a TOKEN attribute can be neither a binding
            // source nor a binding target.
            LocalWorkflowTokenAttributeMap holderAttrs = new LocalWorkflowTokenAttributeMap(currentAttributeStack);
            LocalWorkflowTokenAttributeMap attrs = new LocalWorkflowTokenAttributeMap(dstAttributes);

            for (BindingElement bindingElement : inBinding) {
                log.debug("----InBinding '" + bindingElement.getBindName() + "' [expName: '" + bindingElement.getExportName() + "']");
                String expName = bindingElement.getExportName();
                String bindName = bindingElement.getBindName();
                // Bindings with no export name, or marked explicitly not bound, leave the
                // destination untouched.
                if (expName != null && !bindingElement.isExplicitlyNotBound()) {
                    WorkflowTokenAttribute srcAtt = holderAttrs.get(expName);
                    if (srcAtt != null) {
                        WorkflowTokenAttribute dstAtt = attrs.get(bindName);
                        if (dstAtt != null) {
                            String value = srcAtt.getValue();
                            String type = srcAtt.getType();
                            dstAtt.setValue(value);
                            // The destination takes the source's type as well, so its declared
                            // type is replaced.
                            dstAtt.setType(type);
                        } else {
                            log.debug("----No destination attribute found for name '" + bindName + "'");
                        }
                    } else {
                        log.debug("----No source attribute found for name '" + expName + "'");
                    }
                }
            }
        } else {
            log.debug("----No bindings, nothing to do");
        }

        // Copy all the tokenScope attributes
        Collection<WorkflowTokenAttribute> tokenAttributes = WorkflowTokenStackHelper.filterTokenScopeAttributes(currentAttributeStack);
        for (WorkflowTokenAttribute globalAttribute : tokenAttributes) {
            WorkflowTokenAttribute att = new WorkflowTokenAttribute(globalAttribute.name, globalAttribute.type, globalAttribute.value);
            att.setScope(Scope.TOKEN);
            dstAttributes.add(att);
        }

    }

    /**
     * Mirrors the in-binding: the activity attribute named by the bind name is the source, and the
     * export name names the holder attribute to write. The export name may be a "var.field"
     * reference into a composite. storeAttributes runs only when the item has out-bindings.
     */
    public static void populateOutBindings(WorkflowItem item, Collection<? extends WorkflowTokenAttribute> srcAttributes,
                                           WorkflowCache srcCache, IWorkflowTokenAttributeStackHolder attHolder, WorkflowHandler wfHandler) {
        // Go through all the bindings and find the exportName and bindName
        Collection<BindingElement> outBinding = item.getOutBinding();
        if (outBinding != null && outBinding.size() > 0) {
            LocalWorkflowTokenAttributeMap holderAttrs = new LocalWorkflowTokenAttributeMap(attHolder.getCurrentAttributeStack());
            LocalWorkflowTokenAttributeMap srcAttrs = new LocalWorkflowTokenAttributeMap(srcAttributes);

            for (BindingElement bindingElement : outBinding) {
                log.debug("----OutBinding '" + bindingElement.getBindName() + "' [expName: '" + bindingElement.getExportName() + "']");
                String expName = bindingElement.getExportName();
                String bindName = bindingElement.getBindName();
                // Only the bind name is checked here. A null export name makes getAttribute return
                // null, so applyAttribute just logs it.
                if (bindName != null && !bindingElement.isExplicitlyNotBound()) {
                    WorkflowTokenAttribute srcAtt = srcAttrs.get(bindName);
                    if (srcAtt != null) {
                        applyAttribute(srcCache, wfHandler, holderAttrs, srcAtt, expName);
                    } else {
                        log.debug("----No source attribute found for name '" + bindName + "'");
                    }
                }
            }
            attHolder.storeAttributes();
        }
    }

    /**
     * Resolves the destination by name, which may produce a composite-field view. It first moves
     * the source's cached object onto the destination, then writes the string value. When exactly
     * one side is typed Any, the value is unwrapped from or wrapped into the typed string form.
     * When both or neither side is Any, the value is copied as-is.
     */
    private static void applyAttribute(WorkflowCache sourceCache, WorkflowHandler wfHandler,
            LocalWorkflowTokenAttributeMap holderAttributes, WorkflowTokenAttribute sourceAttribute, String attributeName) {
        IArgument dstAtt = getAttribute(attributeName, holderAttributes.values());
        if (dstAtt != null) {
            String value = sourceAttribute.getValue();
            wfHandler.setAttributeToCache(dstAtt, sourceCache.get(sourceAttribute));
            if (Type.isAny(sourceAttribute.getType()) && !Type.isAny(dstAtt.getType())) {
                // If the value does not parse as a typed string, valueHolder is null and the raw
                // value is written unchanged.
                Type.TypeValueHolder valueHolder = Type.fromTypedStringRepresentation(value);
                if (null != valueHolder) {
                    value = valueHolder.value;
                }
            } else if (!Type.isAny(sourceAttribute.getType()) && Type.isAny(dstAtt.getType())) {
                value = Type.toTypedStringRepresentation(sourceAttribute.getType(), value);
            }
            dstAtt.setStringValue(value);
        } else {
            log.debug("----No destination attribute found for name '" + attributeName + "'");
        }
    }

    /**
     * Writes each non-null source attribute into the holder attribute of the same name, with the
     * same Any conversions as the out-bindings. storeAttributes is called even when nothing
     * matched.
     */
    public static void populateTokenAttributes(Collection<? extends WorkflowTokenAttribute> srcAttributes,
            WorkflowCache srcCache, IWorkflowTokenAttributeStackHolder attHolder, WorkflowHandler wfHandler) {
        LocalWorkflowTokenAttributeMap holderAttrs = new LocalWorkflowTokenAttributeMap(attHolder.getCurrentAttributeStack());

        for (WorkflowTokenAttribute srcAtt : srcAttributes) {
            if (srcAtt != null) {
                applyAttribute(srcCache, wfHandler, holderAttrs, srcAtt, srcAtt.getName());
            }
        }
        attHolder.storeAttributes();
    }

    /**
     * Returns the first match in iteration order. An exact name match counts only for LOCAL scope,
     * so TOKEN attributes are never returned by exact name. Otherwise an attribute whose name plus
     * "." prefixes the wanted name yields a field view; "order.total" against attribute "order"
     * gives field "total". Creating that view throws IllegalArgumentException if "order" is not
     * composite or lacks the field.
     */
    private static IArgument getAttribute(String name, Collection<WorkflowTokenAttribute> atts) {
        if (null != name) {
            for (WorkflowTokenAttribute att : atts) {
                if (name.equals(att.getName()) && att.getScope().equals(Scope.LOCAL)) {
                    return att;
                } else if (name.startsWith(att.getName().concat("."))) {
                    return new CompositeTypeFieldAttribute(att, name.substring(att.getName().length() + 1));
                }
            }
        }
        return null;
    }

    /**
     * Uses type default values for parameters left without a value.
     */
    private static Collection<WorkflowTokenAttribute> createWorkflowTokenAttributesForParameters(Collection<ScriptModuleParameter> scriptModuleParameters, LocalWorkflowTokenAttributeMap inputParams) {
        return createWorkflowTokenAttributesForParameters(scriptModuleParameters, inputParams, true);
    }

    /**
     * Each declared parameter yields an attribute of its declared type. A same-named input
     * attribute supplies the value. A declared type of "Any" takes the input's type, and an input
     * typed "Any" forces "Any" onto a concrete declaration. Example: declared "Any", input
     * ("string", "x") gives ("string", "x"). Declared "number", input typed "Any" gives type
     * "Any".
     */
    private static Collection<WorkflowTokenAttribute> createWorkflowTokenAttributesForParameters(Collection<ScriptModuleParameter> scriptModuleParameters, LocalWorkflowTokenAttributeMap inputParams, boolean useDefaultValues) {
        ArrayList<WorkflowTokenAttribute> retCol = new ArrayList<WorkflowTokenAttribute>();
        if (scriptModuleParameters != null && scriptModuleParameters.size() > 0) {
            for (ScriptModuleParameter param : scriptModuleParameters) {
                String paramName = param.getName();
                WorkflowTokenAttribute newAtt = new WorkflowTokenAttribute(paramName, param.getType());
                WorkflowTokenAttribute att = inputParams.get(paramName);
                if (null != att) {
                    if ("Any".equalsIgnoreCase(param.getType())) {
                        newAtt.setType(att.getType());
                    }
                    newAtt.setValue(att.getValue());
                    if ("Any".equalsIgnoreCase(att.getType())) {
                        newAtt.setType(att.getType());
                    }
                }
                // The default is looked up for the final type, after any change from the input
                // attribute.
                if (useDefaultValues && newAtt.getValue() == null) {
                    //try a default value.
                    newAtt.setValue(TypeConverter.getSharedConverter().getDefaultValueAsString(newAtt.getType()));
                }
                retCol.add(newAtt);
            }
        }
        return retCol;
    }

    /**
     * Scans every attribute without stopping. A later same-named attribute with a non-null value
     * replaces an earlier result, and if its conversion fails the result becomes null with a
     * warning. A null collection or no match gives null.
     */
    public static UserToken findCredentialForName(String credentialName, Collection<WorkflowTokenAttribute> tokenAttributes) {
        UserToken retUserToken = null;
        if (tokenAttributes != null) {
            displayAttributeStack(tokenAttributes);
            for (WorkflowTokenAttribute tokenAtt : tokenAttributes) {
                if (tokenAtt.getName().equals(credentialName)) {
                    String attValue = tokenAtt.getValue();
                    if (attValue != null) {
                        CredentialConverter converter = new CredentialConverter();
                        try {
                            retUserToken = (UserToken) converter.toObject(attValue, null, new ConvertorContext());
                        } catch (Exception ex) {
                            retUserToken = null;
                            log.warn("Unable to convert credential", ex);
                        }
                    }
                }
            }
        }
        return retUserToken;
    }

    /**
     * Writes the activity's exception message into bound attributes and persists after each write.
     * In the default error handler, the workflow's error-handler binding is set first. The item's
     * own exception binding is then set unless it names that same attribute. Only the first
     * attribute with a matching name is changed.
     */
    public static void populateExceptionBinding(WorkflowItem item, WorkflowToken workflowToken, ActivityResult result, WorkflowHandler wfHandler) {
        Collection<WorkflowTokenAttribute> attributes = workflowToken.getCurrentAttributeStack();
        // With no exception the message is null, so the bound attribute is set to null.
        String exception = result.getException() != null ? result.getException().getMessage() : null;
        if (workflowToken.isInDefaultErrorHandler() && attributes != null) {
            String errorHandlerExceptionBindingName = null;
            try {
                Workflow currentWorkflow = workflowToken.getCurrentWorkflow();
                currentWorkflow.loadContent();
                errorHandlerExceptionBindingName = currentWorkflow.getDefaultErrorHandlerExceptionBindingName();
            } catch (Exception e) {
                // Any failure loading the workflow or reading its binding name is rethrown
                // unchecked, so no binding is written.
                throw new RuntimeException(e);
            }
            if (errorHandlerExceptionBindingName != null) {
                for (WorkflowTokenAttribute att : attributes) {
                    if (att.getName().equals(errorHandlerExceptionBindingName)) {
                        wfHandler.clearAttributeFromCache(att);
                        att.setValue(exception);
                        workflowToken.storeAttributes();
                        break;
                    }
                }
            }
            //Check if the current workflow item must also be updated.
            if (item.getExceptionBindingName() != null
                && item.getExceptionBindingName().equals(errorHandlerExceptionBindingName)) {
                // The item's binding names the attribute already set above, so the second pass
                // would repeat the same write.
                return;
            }
        }
        // Reached outside the default error handler, and also inside it when the handler's binding
        // is null or names a different attribute.
        if (item.getExceptionBindingName() != null && attributes != null) {
            for (WorkflowTokenAttribute att : attributes) {
                if (att.getName().equals(item.getExceptionBindingName())) {
                    wfHandler.clearAttributeFromCache(att);
                    att.setValue(exception);
                    workflowToken.storeAttributes();
                    break;
                }
            }
        }
    }

    /**
     * Returns at once unless debug logging is on, which skips building one string per attribute.
     */
    public static void displayAttributeStack(Collection<WorkflowTokenAttribute> stack) {
        if (!log.isDebugEnabled()) {
            return;
        }
        log.debug("---------------------Stack-----------------------");
        if (stack != null && stack.size() > 0) {
            for (WorkflowTokenAttribute attr : stack) {
                log.debug("--Attribute '" + attr.getName() + "'='" + attr.getValue() + "'");
            }
        }
        log.debug("---------------------End Stack-------------------");
    }

    /**
     * Yields one input per in-binding, in binding order, named by the binding's local name.
     * Unbound or unresolved bindings give a null-valued LOCAL input with the binding's declared
     * type. Resolved ones take the source's type, scope, cached object and string value. If attrs
     * is empty the result is empty even when bindings exist.
     */
    public static Collection<ExecutionWorkflowTokenAttribute> populateInputBinding(
            WorkflowItem item, Collection<WorkflowTokenAttribute> attrs, WorkflowCache srcCache, WorkflowHandler handler) {
        if (item.getInBinding() == null || attrs.isEmpty()) {
            return new ArrayList<ExecutionWorkflowTokenAttribute>();
        }
        ArrayList<ExecutionWorkflowTokenAttribute> inputs = new ArrayList<ExecutionWorkflowTokenAttribute>();
        Collection<BindingElement> bindings = item.getInBinding();
        // Switch items can reference a composite field in a binding's local name; those get an
        // extra input holding the whole variable.
        boolean isSwitch = item instanceof WorkflowItemSwitch;
        for (BindingElement bindingElement : bindings) {
            String expName = bindingElement.getExportName();
            if (expName == null || bindingElement.isExplicitlyNotBound()) {
                log.debug("----Binding element is isExplicitlyNotBound '" + expName + "'");
                ExecutionWorkflowTokenAttribute input = new ExecutionWorkflowTokenAttribute(bindingElement.getLocalName(),
                        bindingElement.getType(), bindingElement.isIterator(), Scope.LOCAL);
                input.setValue(null);
                inputs.add(input);
            } else {
                // The whole-variable input is added before the binding's own input. Two bindings
                // referencing fields of the same variable add that variable twice.
                if (isSwitch && Type.isCompositeTypeFieldReference(bindingElement.getLocalName())) {
                    addCompositeVariableInput(attrs, srcCache, handler, inputs, bindingElement.getLocalName());
                }
                // A "var.field" export name resolves to a field view, so the input holds only that
                // field's value and type.
                IArgument att = getAttribute(expName, attrs);
                if (null != att) {
                    ExecutionWorkflowTokenAttribute input = new ExecutionWorkflowTokenAttribute(bindingElement.getLocalName(),
                            att.getType(), bindingElement.isIterator(), att.getScope());
                    handler.setAttributeToCache(input, srcCache.get(att));
                    String sValue = att.getStringValue();
                    input.setValue(sValue);
                    inputs.add(input);
                } else {
                    log.debug("----No destination attribute found for name '" + expName + "'");
                    ExecutionWorkflowTokenAttribute input = new ExecutionWorkflowTokenAttribute(bindingElement.getLocalName(), bindingElement.getType(), bindingElement.isIterator(), Scope.LOCAL);
                    input.setValue(null);
                    inputs.add(input);
                }
            }
        }
        return inputs;
    }

    /**
     * Adds an input named after the variable part of the reference, with the variable's type,
     * LOCAL scope and no iterator flag. Nothing is added when no LOCAL attribute or composite
     * prefix matches.
     */
    private static void addCompositeVariableInput(Collection<WorkflowTokenAttribute> attrs, WorkflowCache srcCache, WorkflowHandler handler, ArrayList<ExecutionWorkflowTokenAttribute> inputs, String fieldReference) {
        String varRef = Type.varReferenceFromCompositeTypeFieldReference(fieldReference);
        IArgument att = getAttribute(varRef, attrs);
        if (att != null) {
            ExecutionWorkflowTokenAttribute input = new ExecutionWorkflowTokenAttribute(varRef, att.getType(), false,
                    Scope.LOCAL);
            handler.setAttributeToCache(input, srcCache.get(att));
            String sValue = att.getStringValue();
            input.setValue(sValue);
            inputs.add(input);
        }
    }

    /**
     * Yields one output per out-binding, in order, named by the local name with the binding's type
     * and LOCAL scope. The value is the current value of the non-TOKEN attribute named by the
     * export name, or the field value of a composite reference. When nothing matches, the value is
     * null.
     */
    public static Collection<ExecutionWorkflowTokenAttribute> createOutputVariables(WorkflowItem item, Collection<WorkflowTokenAttribute> attrList) {
        if (item.getOutBinding() == null || attrList.isEmpty()) {
            return new ArrayList<ExecutionWorkflowTokenAttribute>();
        }
        // Built from attrList without TOKEN-scope entries, so token attributes never seed an
        // output.
        LocalWorkflowTokenAttributeMap attrMap = new LocalWorkflowTokenAttributeMap(attrList);

        ArrayList<ExecutionWorkflowTokenAttribute> outputs = new ArrayList<ExecutionWorkflowTokenAttribute>();
        Collection<BindingElement> bindings = item.getOutBinding();
        for (BindingElement bindingElement : bindings) {
            String expName = bindingElement.getExportName();
            ExecutionWorkflowTokenAttribute output = new ExecutionWorkflowTokenAttribute(
                    bindingElement.getLocalName(), bindingElement.getType(), bindingElement.isIterator(), Scope.LOCAL);
            output.setValue(null);
            if (expName == null || bindingElement.isExplicitlyNotBound()) {
                output.setValue(null);
            } else {
                WorkflowTokenAttribute att = attrMap.get(expName);
                if (att != null) {
                    output.setValue(att.getValue());
                } else if (Type.isCompositeTypeFieldReference(expName)) {
                    WorkflowTokenAttribute compsiteAttr = attrMap.get(Type.varReferenceFromCompositeTypeFieldReference(expName));
                    if (compsiteAttr != null) {
                        String fieldName = Type.fieldNameFromCompositeTypeFieldReference(expName);
                        CompositeTypeFieldAttribute fieldAttribute = new CompositeTypeFieldAttribute(compsiteAttr,
                                fieldName);
                        output.setValue(fieldAttribute.getStringValue());
                    }
                }
            }
            outputs.add(output);
        }
        return outputs;
    }

    /**
     * Name-keyed view of a non-TOKEN attribute collection. A later attribute with the same name
     * replaces an earlier one. A null collection gives an empty map. values() returns the map's
     * own values in no defined order.
     */
    private static class LocalWorkflowTokenAttributeMap {

        private final Map<String, WorkflowTokenAttribute> paramsMap = new HashMap<String, WorkflowTokenAttribute>();

        public LocalWorkflowTokenAttributeMap(Collection<? extends WorkflowTokenAttribute> params) {
            if (params == null) {
                return;
            }
            for (WorkflowTokenAttribute att : params) {
                if (att.getScope().equals(Scope.TOKEN)) {
                    continue;
                }
                paramsMap.put(att.name, att);
            }
        }

        public WorkflowTokenAttribute get(String paramName) {
            return paramsMap.get(paramName);
        }

        public Collection<WorkflowTokenAttribute> values() {
            return paramsMap.values();
        }
    }

    /**
     * IArgument view onto one field of a composite attribute, or of every element of an array of
     * composites. Every read parses the underlying attribute's whole string value, and every write
     * re-serializes it. The name is "attribute.field" and the scope is always LOCAL. setName and
     * setType throw, and setScope does nothing.
     */
    public static class CompositeTypeFieldAttribute implements IArgument {

        private final WorkflowTokenAttribute attribute;
        private final String fieldName;
        private final CompositeTypeDefinition compositeType;
        private final CompositeTypeConvertor compositeTypeConvertor;
        private final ArrayConvertor arrayConvertor;
        private final boolean isArray;

        /**
         * For an array attribute the element type must be composite. Either a non-composite type
         * or an unknown field name throws IllegalArgumentException before any converter is built.
         */
        public CompositeTypeFieldAttribute(WorkflowTokenAttribute attribute, String fieldName) {
            isArray = Type.isArray(attribute.getType());
            String type = isArray ? Type.getElementType(attribute.getType()) : attribute.getType();
            if (!Type.isCompositeType(type)) {
                throw new IllegalArgumentException();
            }
            this.attribute = attribute;
            this.fieldName = fieldName;
            compositeType = CompositeTypeDefinition.newInstance(type);
            if (compositeType.getField(fieldName) == null) {
                throw new IllegalArgumentException();
            }
            // Given the casts below, parsed composite fields and array elements come back as
            // TypeValueHolder entries of type and string value.
            compositeTypeConvertor = new CompositeTypeConvertor(compositeType, new NotConvertingObjectConvertor());
            arrayConvertor = new ArrayConvertor(new NotConvertingObjectConvertor(), null);
        }

        @Override
        public Scope getScope() {
            return Scope.LOCAL;
        }

        public void setScope(Scope scope) {
        }

        public void setName(String name) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getName() {
            return attribute.getName() + "." + fieldName;
        }

        public void setType(String type) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getType() {
            // For an array attribute the type is an array of the field type.
            String fieldType = getFieldType();
            return isArray ? Type.createArrayType(fieldType) : fieldType;
        }

        private String getFieldType() {
            return compositeType.getFieldType(fieldName);
        }

        /**
         * Array case: the new value is parsed as an array, and element i updates the field of the
         * current composite at index i. Non-array case: only the field entry of the single
         * composite is replaced or removed. Conversion failures are rethrown unchecked with the
         * current value in the message.
         */
        @Override
        public void setStringValue(String value) {
            try {
                if (isArray) {
                    Object[] objArray = (Object[]) arrayConvertor.toObject(value, null, null);
                    Object[] currentValues = (Object[]) arrayConvertor.toObject(attribute.getStringValue(), null, null);
                    List<TypeValueHolder> fieldArray = new ArrayList<TypeValueHolder>();
                    StringBuffer buffer = new StringBuffer();
                    // The result has as many elements as the new value. If the current array holds
                    // 3 composites and the new value 2 entries, the result holds 2 updated
                    // composites and the third is dropped. With 4 new entries, the fourth
                    // composite contains only this field.
                    for (int i = 0; i < objArray.length; i++) {
                        TypeValueHolder typeValue = (TypeValueHolder) objArray[i];
                        Map<String,TypeValueHolder> compositeValue = null;
                        // If the current array is missing or has no element at this index, the
                        // element starts from an empty composite.
                        if (currentValues == null || i >= currentValues.length) {
                            compositeValue = new HashMap<String,TypeValueHolder>();
                        }else {
                            compositeValue = (Map<String,TypeValueHolder>) compositeTypeConvertor.toObject(((TypeValueHolder) currentValues[i]).value, null, null);
                        }
                        // Each new element must fit the field's declared type before it is stored.
                        validateType(getFieldType(), typeValue.type);
                        compositeValue.put(fieldName, typeValue);
                        compositeTypeConvertor.toString(buffer, compositeValue, new ConvertorContext());
                        fieldArray.add(new TypeValueHolder(compositeType.toString(), buffer.toString()));
                        // The buffer is emptied so each composite is serialized alone before it is
                        // reused for the whole array.
                        buffer.setLength(0);
                    }
                    arrayConvertor.toString(buffer, fieldArray, new ConvertorContext());
                    attribute.setStringValue(buffer.toString());
                } else {
                    attribute.setStringValue(setSingleStringValue(attribute.getStringValue(), value));
                }
            } catch (ConvertorException e) {
                throw new RuntimeException(String.format("Workflow attribute contains invalid composite value: %s (%s)",
                        attribute.getStringValue(), e.getMessage()));
            }
        }

        /**
         * Array case: every element must be of the composite type, and the result is an array of
         * that field's values typed with the field type. A missing array gives null. Non-array
         * case: the plain field value.
         */
        @Override
        public String getStringValue() {
            try {
                if (isArray) {
                    Object[] array = (Object[]) arrayConvertor.toObject(attribute.getStringValue(), null, null);
                    if (array == null) {
                        return null;
                    }
                    List<TypeValueHolder> fieldArray = new ArrayList<TypeValueHolder>();
                    for (int i = 0; i < array.length; i++) {
                        TypeValueHolder arrayElement = (TypeValueHolder) array[i];
                        validateType(compositeType.toString(), arrayElement.type);
                        fieldArray.add(new TypeValueHolder(getFieldType(), getSingleStringValue(arrayElement.value)));
                    }
                    StringBuffer buf = new StringBuffer();
                    arrayConvertor.toString(buf, fieldArray, new ConvertorContext());
                    return buf.toString();
                }
                return getSingleStringValue(attribute.getStringValue());
            } catch (ConvertorException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Throws ConvertorException when Type.isAssignableFrom(actual, expected) is false. The
         * public accessors turn that into a RuntimeException.
         */
        private void validateType(String expected, String actual) throws ConvertorException {
            if (!Type.isAssignableFrom(actual, expected)) {
                throw new ConvertorException(String.format("Workflow attribute %s contains value of unexpected type: %s (expected: %s)",
                        attribute.getName(), actual, expected));
            }
        }

        /**
         * Returns null when the composite string parses to nothing or has no entry for the field.
         * Otherwise the stored field type is checked against the declared field type before the
         * value is returned.
         */
        private String getSingleStringValue(String value) throws ConvertorException {
            Map<String, TypeValueHolder> compositeValue = (Map<String, TypeValueHolder>) compositeTypeConvertor.toObject(value, null, null);
            Map<String, TypeValueHolder> map = compositeValue;
            if (map == null) {
                return null;
            }
            TypeValueHolder fieldValue = map.get(fieldName);
            if (fieldValue == null) {
                return null;
            }
            validateType(getFieldType(), fieldValue.type);
            return map.get(fieldName).value;
        }

        /**
         * A null new value removes the field, and a composite that parses to nothing starts from
         * an empty map. The new entry is tagged with the declared field type without checking the
         * value.
         */
        private String setSingleStringValue(String currentCompositeValue, String newFieldValue) throws ConvertorException {
            Map<String, TypeValueHolder> compositeValue = (Map<String, TypeValueHolder>) compositeTypeConvertor.toObject(currentCompositeValue, null, null);
            Map<String, TypeValueHolder> map = compositeValue;
            if (map == null) {
                map = new HashMap<String, TypeValueHolder>();
            }
            if (newFieldValue != null) {
                map.put(fieldName, new TypeValueHolder(getFieldType(), newFieldValue));
            } else {
                map.remove(fieldName);
            }
            StringBuffer buf = new StringBuffer();
            compositeTypeConvertor.toString(buf, map, new ConvertorContext());
            return buf.toString();
        }
    }

    /**
     * Clean sensitive values from the attributes of the attribute stack,
     * except for the workflow output parameters.
     *
     * @param workflow the workflow
     * @param stack the attributeStack
     */
    public static void cleanupWorkflowToken(Workflow workflow, WorkflowTokenAttributeStack stack) {
        // Values of the workflow's output parameters stay as they are. A failure on one attribute
        // is logged and the loop goes on with the next.
        Set<String> outputParameters = getWorkflowOutputParameterNames(workflow);
        for (WorkflowTokenAttribute attr : stack.getWorkflowAttributes()) {
            if (outputParameters.contains(attr.getName())) {
                continue;
            }
            try {
                WorkflowTokenHelper.cleanSensitiveValues(attr);
            } catch (ConvertorException e) {
                log.warn(String.format("Value for attribute '%s' is invalid and cannot be cleaned up.", attr.getName()), e);
            } catch (RuntimeException e) {
                log.error(String.format("Internal error while cleaning up attribute '%s'.", attr.getName()), e);
            }
        }
    }

    /**
     * Returns an empty set when the workflow declares no out-parameters.
     */
    private static Set<String> getWorkflowOutputParameterNames(Workflow workflow) {
        Set<String> names = new HashSet<String>();
        if (workflow.getOutParameters() == null) {
            return names;
        }
        for (ScriptModuleParameter param : workflow.getOutParameters()) {
            names.add(param.getName());
        }
        return names;
    }

    /**
     * Clean sensitive values from all attribute stacks of the workflow token
     * and blank its running password.
     *
     * @param token the token
     * @param factory the workflow factory
     */
    public static void cleanupWorkflowToken(WorkflowToken token, IWorkflowFactory factory) {
        // Set before the try block, so the password is blanked even if cleaning the stacks fails.
        token.setRunningPassword(BLANK_PASSWORD);
        try {
            // Execution-stack ids and attribute stacks are paired by position, and the loop stops
            // at the shorter sequence. Any exception ends the loop and skips storeAttributes; it
            // is only logged.
            Iterator<?> idIterator = token.getExecutionStack().getStackAsIdList().iterator();
            Iterator<?> stackIterator = token.getAttributeStacks().iterator();
            while (idIterator.hasNext() && stackIterator.hasNext()) {
                String workflowId = (String) idIterator.next();
                Workflow wf = factory.getWorkflowForId(workflowId);
                if (wf == null) {
                    log.warn(String.format("Cannot load workflow '%s', no cleaning for its attribute stack",
                            workflowId));
                    // The unmatched stack is still consumed so later ids stay paired with their
                    // own stacks.
                    stackIterator.next();
                    continue;
                }
                wf.loadContent();
                WorkflowTokenAttributeStack stack = (WorkflowTokenAttributeStack) stackIterator.next();
                cleanupWorkflowToken(wf, stack);
            }
            // Persist the cleaned attribute stacks.
            token.storeAttributes();
        } catch (Exception e) {
            log.warn(String.format("Failed to clean sensitive values from workflow token '%s'", token.getId()), e);
        }
    }

    /**
     * Returns the TOKEN-scope attributes themselves, not copies, in input order.
     */
    public static Collection<WorkflowTokenAttribute> filterTokenScopeAttributes(Collection<? extends WorkflowTokenAttribute> params) {
        ArrayList<WorkflowTokenAttribute> result = new ArrayList<WorkflowTokenAttribute>();
        for (WorkflowTokenAttribute att : params) {
            if (att.getScope().equals(Scope.TOKEN)) {
                result.add(att);
            }
        }
        return result;
    }

    /**
     * With more than one attribute stack, returns a new list of the root stack's TOKEN-scope
     * attributes followed by the current stack. With one stack, returns the token's current stack
     * itself. With no stack list, returns an empty list.
     */
    public static Collection<WorkflowTokenAttribute> getCurrentAttributes(WorkflowToken workflowToken) {
        List<WorkflowTokenAttributeStack> attrStacks=workflowToken.getAttributeStacks();
        if(attrStacks==null) {
            return new ArrayList<WorkflowTokenAttribute>();
        }
        if(attrStacks.size()>1) {
            //We are inside a nested workflow, we need to copy the token scope attributes
            //from the first (root) workflow to the current workflow stack.
            ArrayList<WorkflowTokenAttribute> result = new  ArrayList<WorkflowTokenAttribute>();
            Collection<WorkflowTokenAttribute> attributes = attrStacks.get(0).getWorkflowAttributes();
            result.addAll(WorkflowTokenStackHelper.filterTokenScopeAttributes(attributes));
            result.addAll(workflowToken.getCurrentAttributeStack());
            return result;
        }else {
            return workflowToken.getCurrentAttributeStack();
        }
    }

    /**
     * Copy all the attributes scoped by token to a new ExecutionWorkflowTokenAttribute list,
     * filled with the string values of the copied attributes.
     *
     * @return an arrayList of ExecutionWorkflowTokenAttribute containing token scoped attributes
     */
    public static Collection<? extends ExecutionWorkflowTokenAttribute> populateTokenScopeInputs(Collection<WorkflowTokenAttribute> attrList, WorkflowCache cache, WorkflowHandler handler) {
        ArrayList<ExecutionWorkflowTokenAttribute> inputs = new ArrayList<ExecutionWorkflowTokenAttribute>();
        // Each token-scoped input gets the attribute's cached object first and then its string
        // value, with no iterator flag.
        for (WorkflowTokenAttribute attribute : attrList) {
            if (attribute.getScope().equals(Scope.TOKEN)) {
                ExecutionWorkflowTokenAttribute input = new ExecutionWorkflowTokenAttribute(attribute.getName(), attribute.getType(), false, Scope.TOKEN);
                handler.setAttributeToCache(input, cache.get(attribute));
                String sValue = attribute.getStringValue();
                input.setValue(sValue);
                inputs.add(input);
            }
        }
        return inputs;
    }

    /**
     * For each binding whose export name matches a non-TOKEN attribute, adds a new execution
     * attribute with that attribute's own name, type and value (not the binding's local name).
     * Bindings without a match are skipped, and two bindings exporting the same name add two
     * entries.
     */
    public static Collection<ExecutionWorkflowTokenAttribute> filterByBindings(Collection<WorkflowTokenAttribute> attributes, Collection<BindingElement> bindings) {
        LocalWorkflowTokenAttributeMap holderAttrs = new LocalWorkflowTokenAttributeMap(attributes);
        Collection<ExecutionWorkflowTokenAttribute> filtered =new ArrayList<ExecutionWorkflowTokenAttribute>();
        for (BindingElement binding : bindings) {
            WorkflowTokenAttribute attr = holderAttrs.get(binding.getExportName());
            if(attr!=null) {
                filtered.add(new ExecutionWorkflowTokenAttribute(attr.name,attr.type,attr.value));
            }
        }
        return filtered;
    }


    /**
     * Create a collection of attribute and update the value with the one contained in the tokenStack
     * @param wfAttributes collection of attribute built from the workflow definition
     * @param tokenStack   attributes stack that may contain some values to be updated
     * @return a collection of WorkflowTokenAttribute with updated values
     */
    public static Collection<WorkflowTokenAttribute> createAttributes(Collection<ch.dunes.model.Attribute> wfAttributes, Collection<? extends WorkflowTokenAttribute> tokenStack) {
        // An empty or null definition gives Collections.emptyList(), which cannot be modified.
        if (wfAttributes == null || wfAttributes.isEmpty()) {
            return Collections.emptyList();
        }
        LocalWorkflowTokenAttributeMap attrMap = new LocalWorkflowTokenAttributeMap(tokenStack);
        List<WorkflowTokenAttribute> retCol = new ArrayList<WorkflowTokenAttribute>();

        for(Attribute param: wfAttributes) {
            String paramName=param.getName();
            WorkflowTokenAttribute newAtt= new WorkflowTokenAttribute(paramName, param.getType());
            WorkflowTokenAttribute att = attrMap.get(paramName);
            // Unlike the parameter builder, definition attributes with no value in tokenStack are
            // left out instead of getting a default.
            if(att==null) {
                continue;
            }
            // Same type rule as for parameters: a declared "Any" takes the stacked type, and a
            // stacked "Any" overrides a concrete declaration.
            if ("Any".equalsIgnoreCase(param.getType())) {
                newAtt.setType(att.getType());
            }
            newAtt.setValue(att.getValue());
            if ("Any".equalsIgnoreCase(att.getType())) {
                newAtt.setType(att.getType());
            }
            retCol.add(newAtt);
        }
        return retCol;

    }

    /**
     * Yields one parameter per binding that has a bind name and is not explicitly unbound, named
     * by the bind name with the binding's type. The first constructor argument is 0 for every
     * entry, and null bindings give an empty list.
     */
    public static Collection<ScriptModuleParameter> createScriptModuleParametersForBinding(Collection<BindingElement> bindings) {
        ArrayList<ScriptModuleParameter> retCol = new ArrayList<ScriptModuleParameter>();
        if (bindings == null) {
            return retCol;
        }
        for (BindingElement bindingElement : bindings) {
            String bindName = bindingElement.getBindName();
            if (bindName != null && !bindingElement.isExplicitlyNotBound()) {
                ScriptModuleParameter param = new ScriptModuleParameter(0, bindName, bindingElement.getType());
                retCol.add(param);
            }
        }

        return retCol;
    }
}
