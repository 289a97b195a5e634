package com.vmware.o11n.model.workflow;

import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A vCenter Orchestrator workflow execution builder.
 */
public class WorkflowExecutionBuilder implements WorkflowInputBuilder<WorkflowExecutionBuilder> {

    private static Logger log = LoggerFactory.getLogger(WorkflowExecutionBuilder.class);
    private Workflow workflow;
    private ArrayList<WorkflowTokenAttribute> attributes;
    private IVSOFactory factory;
    private UserToken user;

    /**
     * Creates a WorkflowExecutionBuilder representation for the vCO workflow that has the given ID
     *
     * @param factoryClient the VMware vCenter Orchestrator factory client that holds web session information
     * @param workflowId    the workflow ID to create an execution for
     * @throws WorkflowExecutionBuilderException if failed to fetch information about the given workflow
     */
    public WorkflowExecutionBuilder(IVSOFactoryClient factoryClient, String workflowId) throws WorkflowExecutionBuilderException {
        // Takes the user from the factory client, so both constructors share one validation and
        // fetch path.
        this(factoryClient, factoryClient.getUserToken(), workflowId);
    }

    /**
     * Creates a WorkflowExecutionBuilder representation for the vCO workflow that has the given ID
     *
     * @param factory    the VMware vCenter Orchestrator factory client to use during the workflow fetching, inputs validation
     * @param user       the vCO user that this WorkflowExecutionBuilder instance will wrap
     * @param workflowId the workflow ID to create an execution for
     * @throws WorkflowExecutionBuilderException if failed to fetch information about the given workflow
     */
    public WorkflowExecutionBuilder(IVSOFactory factory, UserToken user, String workflowId) throws WorkflowExecutionBuilderException {
        // Checked before any remote call, so a missing factory or user fails fast without
        // contacting the server.
        if (factory == null) throw new IllegalArgumentException("workflowFactory parameter is null.");
        if (user == null) throw new IllegalArgumentException("user parameter is null.");
        this.factory = factory;
        this.user = user;

        try {
            this.workflow = factory.getWorkflowForId(workflowId);
            if (workflow == null) {
                // A null result from the server is reported as IllegalArgumentException, not as a
                // builder exception.
                throw new IllegalArgumentException("Cannot fetch a workflow for workflowId=" + workflowId);
            }
            // Loads the content here so the parameter list used by later addInput checks is
            // available.
            this.workflow.loadContent();
        } catch (RemoteException e) {
            throw new WorkflowExecutionBuilderException(e);
        } catch (DunesServerException e) {
            throw new WorkflowExecutionBuilderException(e);
        }
    }

    /**
     * Add a new input parameter to this WorkflowExecutionBuilder.
     *
     * @param name           the name of this workflow input
     * @param type           the type of this workflow input
     * @param defaultTypeVal the value
     * @return this WorkflowExecutionBuilder, so it can be chained with the execute() method
     * @throws WorkflowExecutionBuilderException if the workflow has no parameter with this name, if the parameter type is different then the
     *                                           vCenter Orchestrator workflow would expect, or if the value could not be set.
     */
    @Override
    public WorkflowExecutionBuilder addInput(String name, String type, Object defaultTypeVal) throws WorkflowExecutionBuilderException {
        // The list is created lazily, so build() with no inputs passes null to the execution.
        if (attributes == null) {
            attributes = new ArrayList<WorkflowTokenAttribute>();
        }
        Attribute attr = new Attribute(name, type);
        try {
            attr.setValue(defaultTypeVal);
        } catch (ConvertorException e) {
            throw new WorkflowExecutionBuilderException(e);
        }
        WorkflowTokenAttribute wta = new WorkflowTokenAttribute(attr);
        // Checked after the value is set, so a conversion failure is reported before a name or
        // type mismatch.
        assertAttributeExists(workflow.getParameters(), wta);
        attributes.add(wta);
        return this;
    }

    /**
     * Add an input parameter to this WorkflowExecutionBuilder using its the desired String value.
     * The string "__NULL__" (in any case) sets a null value.
     *
     * @param name        the name of this workflow input
     * @param type        the type of this workflow input
     * @param stringValue the value converted to a String.
     * @return this WorkflowExecutionBuilder, so it can be chained with the execute() method
     * @throws WorkflowExecutionBuilderException if the workflow has no parameter with this name, or if the parameter type is different then the
     *                                           vCenter Orchestrator workflow would expect.
     */
    @Override
    public WorkflowExecutionBuilder addInputUsingStringValue(String name, String type, String stringValue) throws WorkflowExecutionBuilderException {
        if (attributes == null) {
            attributes = new ArrayList<WorkflowTokenAttribute>();
        }
        Attribute attr = new Attribute(name, type);
        // The marker is compared without regard to case, so "__null__" also sets a null value.
        if ("__NULL__".equalsIgnoreCase(stringValue))
            attr.setValueAsString(null);
        else
            attr.setValueAsString(stringValue);

        WorkflowTokenAttribute wta = new WorkflowTokenAttribute(attr);
        assertAttributeExists(workflow.getParameters(), wta);
        attributes.add(wta);
        return this;
    }

    /**
     * Accepts an attribute only when the name matches and the type string matches exactly; the
     * first parameter with that name decides the result.
     */
    @SuppressWarnings("unchecked")
    private void assertAttributeExists(Collection<? extends IParameter> parameters, WorkflowTokenAttribute attribute)
            throws WorkflowExecutionBuilderException {
        if (parameters == null) throw new WorkflowExecutionBuilderException("The parameters collection is null.");

        for (IParameter p : parameters) {
            if (attribute.getName().equals(p.getName())) {
                if (attribute.getType().equals(p.getType())) {
                    return;
                } else {
                    throw new WorkflowExecutionBuilderException(String.format("Found an attribute with name '%s' but the type is '%s' instead of '%s'",
                            attribute.getName(), p.getType(), attribute.getType()));
                }
            }
        }
        throw new WorkflowExecutionBuilderException("Cannot find an attribute named " + attribute.getName());
    }

    /**
     * Create a {@link WorkflowExecutionImpl} out of this {@link WorkflowExecutionBuilder}
     *
     * @return {@link WorkflowExecution}
     * @throws WorkflowExecutionBuilderException if the WorkflowExecution cannot be built.
     */
    public WorkflowExecution build() throws WorkflowExecutionBuilderException {
        // Builds only; nothing runs on the server until execute() is called on the result.
        WorkflowExecutionImpl wflExecution = new WorkflowExecutionImpl(factory, workflow, attributes, user);
        return wflExecution;
    }
}
