/*
 * Models a waiting item that asks for user input. createDefaultInputs adds four in bindings: three
 * set who may answer (a security group, an array of users, an array of groups) and one sets an
 * optional timeout date. The lookup methods find those bindings again by bind name. The parameter
 * presentation is created lazily and can be synchronized with the out binding.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.type.Type;
import ch.dunes.util.CollectionCopyHelper;

import java.util.Iterator;

/**
 * Workflow input item
 */
public class WorkflowItemInput extends WorkflowItemWaiting {

    private static final long serialVersionUID = 1L;
    /**
     * Bind names of the four default in bindings; the lookups match on getBindName, so renaming
     * one here changes which binding they find.
     */
    public static final String LDAP_ELEMENT_BINDING_NAME = "security.group";
    public static final String ASSIGNEES_BINDING_NAME = "security.assignees";
    public static final String ASSIGNEE_GROUPS_BINDING_NAME = "security.assignee.groups";
    public static final String TIMEOUT_DATE_BINDING_NAME = "timeout.date";

    private ParameterPresentation m_presentation;

    public BindingElement getLdapGroupBindingElement() {
        return getBindingElement(LDAP_ELEMENT_BINDING_NAME);
    }

    public BindingElement getAssigneesBindingElement() {
        return getBindingElement(ASSIGNEES_BINDING_NAME);
    }

    public BindingElement getAssigneeGroupsBindingElement() {
        return getBindingElement(ASSIGNEE_GROUPS_BINDING_NAME);
    }

    /**
     * Linear scan returning the first binding whose bind name equals the given one, or null when
     * none matches or the in binding is null.
     */
    private BindingElement getBindingElement(String name) {
        if (getInBinding() != null) {
            Iterator<BindingElement> iter = getInBinding().iterator();
            while (iter.hasNext()) {
                BindingElement be = iter.next();
                if (be.getBindName().equals(name)) {
                    return be;
                }
            }
        }
        return null;
    }

    /**
     * Same first-match scan as getBindingElement, for the timeout date name.
     */
    public BindingElement getTimeoutDateBindingElement() {
        if (getInBinding() != null) {
            Iterator<BindingElement> iter = getInBinding().iterator();
            while (iter.hasNext()) {
                BindingElement be = iter.next();
                if (be.getBindName().equals(TIMEOUT_DATE_BINDING_NAME)) {
                    return be;
                }
            }
        }
        return null;
    }

    /**
     * Creates an empty presentation on first access, so this never returns null, and clone and
     * synchronizePresentation can use the result directly.
     */
    public ParameterPresentation getPresentation() {
        if (m_presentation == null) {
            System.out.println("Create presentation !");
            m_presentation = new ParameterPresentation();
        }
        return m_presentation;
    }

    public void setPresentation(ParameterPresentation p) {
        m_presentation = p;
    }

    /**
     * Synchronize presentation with outBinding binding.
     * 
     * @see ParameterPresentation#synchronizeWithParameterList(Collection)
     */
    public void synchronizePresentation() {
        getPresentation().synchronizeWithParameterList(getOutBinding());
    }

    @Override
    public Object clone() {
        WorkflowItemInput newItem = new WorkflowItemInput();
        newItem.setDescription(getDescription());
        newItem.setDisplayName(getDisplayName());
        newItem.setName(getName());
        newItem.setPrototypeId(getPrototypeId());
        newItem.setLocation(getGraphX(), getGraphY());
        // The copy starts detached, with no out name and no workflow.
        newItem.setOutName(null);
        newItem.setInBinding(CollectionCopyHelper.deepCopy(getInBinding()));
        newItem.setOutBinding(CollectionCopyHelper.deepCopy(getOutBinding()));
        newItem.setWorkflow(null);
        newItem.setContentMode(getContentMode());
        // The presentation is obtained through getPresentation before cloning, so an original
        // without one still gives the copy a fresh presentation of its own.
        newItem.setPresentation((ParameterPresentation) getPresentation().clone());
        newItem.setExceptionBindingName(getExceptionBindingName());
        return newItem;
    }

    /**
     * Each default binding gets a null second argument and a type, given either as a type name or
     * as an array type built by Type.createArrayType.
     */
    public void createDefaultInputs() {
        BindingElement be = new BindingElement(LDAP_ELEMENT_BINDING_NAME, null, "LdapGroup");
        be.setDescription("Any user member of this security group will be authorized to answer this 'Input'");
        addInBinding(be);
        be = new BindingElement(ASSIGNEES_BINDING_NAME, null, Type.createArrayType("LdapUser"));
        be.setDescription("Any user member of this array will be authorized to answer this 'Input'");
        addInBinding(be);
        be = new BindingElement(ASSIGNEE_GROUPS_BINDING_NAME, null, Type.createArrayType("LdapGroup"));
        be.setDescription("Any user member of any group in this array will be authorized to answer this 'Input'");
        addInBinding(be);
        be = new BindingElement(TIMEOUT_DATE_BINDING_NAME, null, "Date");
        be.setDescription("If not null, this input item will wait until date and will continue workflow execution.");
        addInBinding(be);
    }

}
