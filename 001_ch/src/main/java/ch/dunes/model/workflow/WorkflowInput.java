/*
 * Models a workflow input that is either waiting or finished, recording who it is addressed to (an
 * LDAP group name plus a list of assignees), its state, and the ids that tie it to its token and
 * workflow. Heavier data is fetched lazily through the object factory: the content object with
 * attributes, parameters and presentation, and the LDAP element for the group name. Both caches
 * are transient, so they start empty after deserialization and are cleared again by invalidate.
 * The attribute, presentation and parameter accessors all go through getWorkflowInputContent, and
 * those setters store the content XML right after changing it.
 */
package ch.dunes.model.workflow;

import ch.dunes.log.IgnoredException;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.StringUtil;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class WorkflowInput extends DunesObject {

    private static final long serialVersionUID = 2L;

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowInput.class);

    /**
     * State for an input still waiting; getStateAsString reads every other value as completed.
     */
    public static final int STATE_WAITING = 0;

    public static final int STATE_FINISHED = 1;

    /**
     * Id of the owning token; it keys both the parent handle and the lookup in getWorkflowToken.
     */
    public String workflowTokenId;

    public String name;

    public String workflowItemName;

    public String ldapGroupName;

    /**
     * May be null, in which case getWorkItemFormattedAssignees uses only the group name.
     */
    public List<IAssignee> assignees;

    public Date creationDate;

    public int state;

    public String description;

    public String runningInstanceId;

    public long version;

    private String workflowId;

    /**
     * Filled lazily by getWorkflowInputContent or set directly; being transient, it is empty again
     * after deserialization.
     */
    private transient WorkflowInputContent workflowInputContent;

    /**
     * The flag below records that a lookup was attempted, so a null result is kept as well and not
     * looked up again until invalidate.
     */
    private transient LdapElement ldapElement;
    private transient boolean ldapElementLoaded;

    public WorkflowInput(String objectId) {
        super(objectId);
    }

    public WorkflowInput(IObjectFactory factory, String id) {
        super(factory, id);
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        // The stored value goes through StringUtil.truncate with a limit of 100, as does
        // workflowItemName.
        this.name = StringUtil.truncate(value, 100);
    }


    public String getWorkflowItemName() {
        return this.workflowItemName;
    }

    public void setWorkflowItemName(String value) {
        this.workflowItemName = StringUtil.truncate(value, 100);
    }

    public String getLdapGroupName() {
        return ldapGroupName;
    }

    public void setLdapGroupName(String value) {
        ldapGroupName = value;
    }


    /**
     * Returns the date when the object was created
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Sets the date when the object was created
     */
    public void setCreationDate(Date value) {
        // Keeps a clone, so later changes to the caller's Date object do not alter this input's
        // creation date.
        if (value != null)
            creationDate = (Date) value.clone();
        else
            creationDate = null;
    }


    /**
     * Formats the group name first, then each assignee DN in list order, skipping values that fail
     * StringUtil.hasText or equal "__NULL__" in any case; the list is empty when nothing
     * qualifies.
     */
    public List<String> getWorkItemFormattedAssignees() {
        List<String> result = new ArrayList<>();

        String ldapGroupName = getLdapGroupName();
        if (!"__NULL__".equalsIgnoreCase(ldapGroupName) && StringUtil.hasText(ldapGroupName)) {
            if (!"__NULL__".equalsIgnoreCase(ldapGroupName) && StringUtil.hasText(ldapGroupName))
                result.add(formatAssignee(ldapGroupName));
        }

        if (assignees != null) {
            for (IAssignee assignee : assignees) {
                if (!"__NULL__".equalsIgnoreCase(assignee.getLdapDn()) && StringUtil.hasText(assignee.getLdapDn()))
                    result.add(formatAssignee(assignee.getLdapDn()));
            }
        }
        return result;
    }

    /**
     * Splits on one backslash and swaps the parts, e.g. "DOM\team" becomes "team@DOM" and "a\b\c"
     * becomes "b@a"; with no backslash index 1 is out of range, so a warning is logged and the
     * input comes back unchanged.
     */
    private String formatAssignee(String ldapElement) {
        String[] domainAndGroup;
        try {
            domainAndGroup = ldapElement.split("\\\\");
            return domainAndGroup[1] + "@" + domainAndGroup[0];
        } catch (Exception e) {
            LOGGER.warn("Unable to create work-item-formatted assignee: " + ldapElement + ", "
                            + e.getClass() + ": " + e.getMessage()
            );
            LOGGER.trace(e.getMessage(), e);
            return ldapElement;
        }
    }

    /**
     * Returns the state of the workflow input, may be one of {@link #STATE_FINISHED} or
     * {@link #STATE_WAITING}
     */
    public int getState() {
        return state;
    }

    /**
     * Returns the state as a string.
     *
     * @return a string
     */
    public String getStateAsString() {
        // Only STATE_WAITING gives "waiting"; 1, and any other value such as 7, gives "completed".
        return state == STATE_WAITING ? "waiting" : "completed";
    }

    /**
     * Sets the state of the workflow input, may be one of {@link #STATE_FINISHED} or
     * {@link #STATE_WAITING}
     */
    public void setState(int value) {
        state = value;
    }


    /**
     * Returns the description of this workflow input
     */

    public String getDescription() {
        return description;
    }

    /**
     * Sets the description of this workflow input
     */
    public void setDescription(String value) {
        description = value;
    }

    public String getDunesObjectName() {
        return "WorkflowInput";
    }

    /**
     * Drops both lazy caches, so the next getters ask the factory again for the content and the
     * LDAP element.
     */
    public void invalidate() {
        this.workflowInputContent = null;
        this.ldapElementLoaded = false;
        ldapElement = null;
    }


    public String getWorkflowTokenId() {
        return this.workflowTokenId;
    }


    public void setWorkflowTokenId(String value) {
        this.workflowTokenId = value;
    }

    public String getRunningInstanceId() {
        return runningInstanceId;
    }

    public void setRunningInstanceId(String runningInstanceId) {
        this.runningInstanceId = runningInstanceId;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    /**
     * Asks the factory, cast to IWorkflowFactory, only while nothing is cached; a thrown exception
     * is swallowed, null comes back, and the next call tries again.
     */
    public WorkflowInputContent getWorkflowInputContent() {
        if (workflowInputContent == null) {
            try {
                workflowInputContent = ((IWorkflowFactory) this.getFactory()).getWorkflowInputContent(this);
            } catch (Exception e) {
                IgnoredException.ignore(e);
            }
        }
        return workflowInputContent;
    }

    /**
     * Gives null rather than an empty collection when no content could be obtained.
     */
    public Collection<WorkflowTokenAttribute> getAttributes() {
        if (getWorkflowInputContent() != null)
            return workflowInputContent.getAttributes();
        return null;
    }

    /**
     * storeXml must follow the set or the XML would keep the old attributes; without content
     * nothing is stored and only a debug message is logged.
     */
    public void setAttributes(Collection<WorkflowTokenAttribute> attibutes) {
        if (getWorkflowInputContent() != null) {
            getWorkflowInputContent().setAttributes(attibutes);
            getWorkflowInputContent().storeXml();
        } else {
            LoggerFactory.getLogger(getClass()).debug("Unable to set attributes to workflow input, content not created !");
        }
    }

    public ParameterPresentation getPresentation() {
        if (getWorkflowInputContent() != null)
            return (ParameterPresentation) getWorkflowInputContent().getPresentation();
        return null;
    }

    /**
     * Does nothing when no content is available; setParameters behaves the same way.
     */
    public void setPresentation(ParameterPresentation value) {
        if (getWorkflowInputContent() != null) {
            workflowInputContent.setPresentation(value);
            workflowInputContent.storeXml();
        }
    }

    public Collection<ScriptModuleParameter> getParameters() {
        if (getWorkflowInputContent() != null)
            return getWorkflowInputContent().getParameters();
        return null;
    }

    public void setParameters(Collection<ScriptModuleParameter> value) {
        if (getWorkflowInputContent() != null) {
            workflowInputContent.setParameters(value);
            workflowInputContent.storeXml();
        }
    }


    /**
     * Also overwrites ldapGroupName with the element's distinguished name; the loaded flag is left
     * as it is, so a later getLdapElement call still looks the element up by that name while the
     * flag is false.
     */
    public void setLdapElement(LdapElement le) {
        ldapElement = le;
        ldapGroupName = le.getDistinguishedName();
    }

    /**
     * Looks up at most once until invalidate; a failed lookup is ignored and leaves the previous
     * value in place, yet still marks the element as loaded.
     */
    public LdapElement getLdapElement() {
        if (!ldapElementLoaded) {
            try {
                ldapElement = fetchLdapElement();
            } catch (RemoteException e) {
                IgnoredException.ignore(e);
            } catch (DunesServerException e) {
                IgnoredException.ignore(e);
            }
            ldapElementLoaded = true;
        }
        return ldapElement;
    }

    /**
     * Needs a factory that is an IVSOFactoryClient; without a group name it returns null and never
     * calls the factory.
     */
    private LdapElement fetchLdapElement() throws RemoteException, DunesServerException {
        LdapElement result = null;
        if (ldapGroupName != null) {
            IVSOFactoryClient factory = (IVSOFactoryClient) getFactory();
            result = factory.getLdapElement(ldapGroupName);
        }
        return result;
    }

    /**
     * Replaces any cached content with a new one under this input's id; setXmlContent(null) runs
     * its first conversion, after which initMembers leaves presentation, attributes and parameters
     * non-null.
     */
    public void initWorkflowContent() {
        workflowInputContent = new WorkflowInputContent(getFactory(), this.getId());
        workflowInputContent.setXmlContent(null);
    }

    /**
     * Not cached: each call asks the factory again, and a missing token id or a failed lookup
     * yields null.
     */
    public WorkflowToken getWorkflowToken() {
        if (this.getWorkflowTokenId() != null) {

            try {
                return ((IVSOFactory) this.getFactory()).getWorkflowTokenForId(this.getWorkflowTokenId());
            } catch (Exception e) {
                IgnoredException.ignore(e);
            }
        }
        return null;
    }

    /**
     * @return the parent object handle,or null, if there is no parent
     */
    @Override
    public ModelObjectHandle getParentObjectHandle() {
        // The parent is the workflow token identified by workflowTokenId.
        return new ModelObjectHandle("WorkflowToken", workflowTokenId);
    }

    public void setAssignees(List<IAssignee> assignees) {
        this.assignees = assignees;
    }

    public List<IAssignee> getAssignees() {
        return assignees;
    }

    /**
     * Common base holding an id and an LDAP DN; the DN is what getWorkItemFormattedAssignees
     * formats.
     */
    public static abstract class IAssignee implements Serializable {
        private static final long serialVersionUID = 1L;
        private String id;
        private String dn;

        public void setLdapDn(String dn) {
            this.dn = dn;
        }

        public String getLdapDn() {
            return this.dn;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return this.id;
        }
    }

    /**
     * Adds no state; only the subclass type tells a single assignee apart from a group.
     */
    public static class Assignee extends IAssignee {
        private static final long serialVersionUID = 1L;
    }

    public static class AssigneeGroup extends IAssignee {
        private static final long serialVersionUID = 1L;
    }


    /**
     * Injects content directly, so getWorkflowInputContent returns it without asking the factory.
     */
    public void setwWorkflowInputContent(WorkflowInputContent workflowInputContent) {
        this.workflowInputContent = workflowInputContent;
    }


}
