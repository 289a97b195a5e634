/*
 * Declares the operations on workflows, their categories, run tokens, sub-workflow tokens and
 * workflow inputs. Most of these objects come in pairs, a model object and a separate content
 * object, such as Workflow with WorkflowContent or WorkflowToken with WorkflowTokenContent. For
 * that reason the write methods split into "Only" variants, which take just the object, and
 * "WithContent" variants, which take both. Each method carries a VSOMethodId string and usually a
 * server-mode annotation. Most methods also carry either an access-rights annotation or
 * LocalRestricted. Nearly every method declares java.rmi.RemoteException and DunesServerException,
 * so callers must handle both checked exceptions.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.IModelObject;
import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerMode;
import ch.dunes.model.dunes.ContentSignature;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.model.support.WorkflowExecutionSecurityContext;
import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.annotations.AccessRightsFiltered;
import com.vmware.o11n.security.annotations.AccessRightsRestricted;
import com.vmware.o11n.security.annotations.LocalRestricted;

import java.rmi.RemoteException;
import java.util.Collection;

/**
 * Several overloads share one VSOMethodId string, so that string alone does not pick a single Java
 * signature. Keep the ids and the overload parameter lists in step when adding a method.
 */
public interface IWorkflowFactory {

    /**
     * VSOAllowedServerMode is given here with no mode list, as on the other readers, while the
     * writers below name modes such as SERVER and REPOSITORY explicitly.
     */
    @VSOMethodId("getWorkflowForId")
    @VSOAllowedServerMode
    @AccessRightsFiltered(AccessRightsActions.View)
    public Workflow getWorkflowForId(String id) throws RemoteException, DunesServerException;

    /**
     * Returns the token state as a plain String instead of loading a WorkflowToken. Unlike
     * getWorkflowTokenForId, it carries no access-rights annotation at all.
     */
    @VSOMethodId("getWorkflowTokenStateForId")
    @VSOAllowedServerMode
    public String getWorkflowTokenStateForId(String id) throws RemoteException, DunesServerException;

    /**
     * Takes the Workflow to store and returns a Workflow object, so callers should use the
     * returned instance. The Edit restriction here sets youngster = true, as insertNewWorkflow,
     * importWorkflow and insertWorkflowCategory also do.
     */
    @VSOMethodId("insertWorkflow")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.REPOSITORY})
    @AccessRightsRestricted(value = AccessRightsActions.Edit, youngster = true)
    public Workflow insertWorkflow(Workflow workflow) throws RemoteException, DunesServerException;

    /**
     * Writes only the Workflow object and takes no content parameter. To replace the
     * WorkflowContent together with it, use updateWorkflowWithContent.
     */
    @VSOMethodId("updateWorkflowOnly")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.REPOSITORY})
    @AccessRightsRestricted(AccessRightsActions.Edit)
    public void updateWorkflowOnly(Workflow workflow) throws RemoteException, DunesServerException;

    @VSOMethodId("deleteWorkflow")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.REPOSITORY})
    @AccessRightsRestricted(AccessRightsActions.Edit)
    public void deleteWorkflow(Workflow workflow) throws RemoteException, DunesServerException;

    /**
     * Creates a workflow, its content and its VersionHistory in one call, whereas insertWorkflow
     * receives the Workflow object alone.
     */
    @VSOMethodId("insertNewWorkflow")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.REPOSITORY})
    @AccessRightsRestricted(value = AccessRightsActions.Edit, youngster = true)
    public Workflow insertNewWorkflow(Workflow workflow, WorkflowContent workflowContent, VersionHistory versionHistory) throws RemoteException, DunesServerException;

    /**
     * The raw Collection return type does not fix the element type, so callers must cast each
     * element themselves. The same holds for every other raw Collection in this interface.
     */
    @VSOMethodId("getWorkflows")
    @VSOAllowedServerMode
    @AccessRightsFiltered(AccessRightsActions.View)
    public Collection getWorkflows(WorkflowCategory category) throws RemoteException, DunesServerException;

    /**
     * Takes the same three objects as insertNewWorkflow plus a ContentSignature. Unlike
     * insertWorkflow, its VSOAllowedServerMode lists no modes.
     */
    @VSOMethodId("importWorkflow")
    @VSOAllowedServerMode
    @AccessRightsRestricted(value = AccessRightsActions.Edit, youngster = true)
    public Workflow importWorkflow(Workflow workflow, WorkflowContent content, VersionHistory history, ContentSignature signature) throws RemoteException, DunesServerException;

    /**
     * Executes workflow
     * @deprecated
     */
    @VSOMethodId("executeWorkflow")
    @Deprecated
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
    public WorkflowToken executeWorkflow(Workflow workflowObject, Collection workflowParameters, UserToken userToken) throws RemoteException, DunesServerException;

    /**
     * Overload with the IUserToken parameter type, sharing the id "executeWorkflow" with the
     * deprecated UserToken overload above. None of the executeWorkflow overloads carries an
     * access-rights annotation.
     */
    @VSOMethodId("executeWorkflow")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
    public WorkflowToken executeWorkflow(Workflow workflowObject, Collection workflowParameters, IUserToken userToken) throws RemoteException, DunesServerException;

    /**
     * Names the workflow by an id and a name string instead of passing a Workflow object.
     */
    @VSOMethodId("executeWorkflow")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
    public WorkflowToken executeWorkflow(String workflowId, String workflowName, Collection workflowParameters, IUserToken userToken) throws RemoteException, DunesServerException;

    /**
     * Extends the id-and-name overload with partialId and partialName strings, placed before the
     * parameter collection.
     */
    @VSOMethodId("executeWorkflow")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
    public WorkflowToken executeWorkflow(String workflowId, String workflowName, String partialId, String partialName, Collection workflowParameters, IUserToken userToken) throws RemoteException, DunesServerException;

    /**
     * Same as the Workflow-object overload but adds a trailing vsoRuntimeId string.
     */
    @VSOMethodId("executeWorkflow")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
    public WorkflowToken executeWorkflow(Workflow workflowObject, Collection workflowParameters, IUserToken userToken, String vsoRuntimeId) throws RemoteException, DunesServerException;

    /**
     * The restriction uses action None with sameUser = true, rather than View or Edit.
     */
    @VSOMethodId("cancelWorkflow")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
    @AccessRightsRestricted(value = AccessRightsActions.None, sameUser = true)
    public void cancelWorkflow(WorkflowToken workflowTokenObject, IUserToken userToken) throws RemoteException, DunesServerException;

    /**
     * Same id as the overload above, but takes the token as a String. Its restriction therefore
     * adds type = "WorkflowToken".
     */
    @VSOMethodId("cancelWorkflow")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
    @AccessRightsRestricted(value = AccessRightsActions.None, sameUser = true, type = "WorkflowToken")
    public void cancelWorkflow(String workflowToken, IUserToken userToken) throws RemoteException, DunesServerException;

    /**
     * Token readers use AccessRightsFiltered with action None and sameUser = true, whereas
     * workflow readers filter on View.
     */
    @VSOMethodId("getWorkflowTokenForId")
    @VSOAllowedServerMode
    @AccessRightsFiltered(value = AccessRightsActions.None, sameUser = true)
    public WorkflowToken getWorkflowTokenForId(String id) throws RemoteException, DunesServerException;

    /**
     * Stores the token, its WorkflowTokenContent and a WorkflowExecutionSecurityContext together,
     * and returns a WorkflowToken. It is marked LocalRestricted, not access-rights annotated.
     */
    @VSOMethodId("insertWorkflowToken")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
    @LocalRestricted
    public WorkflowToken insertWorkflowToken(WorkflowToken workflowToken, WorkflowTokenContent content, WorkflowExecutionSecurityContext securityContext) throws RemoteException, DunesServerException;

    /**
     * Writes only the WorkflowToken. The content is written by updateWorkflowTokenWithContent.
     */
    @VSOMethodId("updateWorkflowTokenOnly")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
    @LocalRestricted
    public void updateWorkflowTokenOnly(WorkflowToken workflowToken) throws RemoteException, DunesServerException;

    /**
     * A separate write path from updateWorkflowTokenOnly, also LocalRestricted and taking only the
     * token.
     */
    @VSOMethodId("updateWorkflowTokenStackForDisplayOnly")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
    @LocalRestricted
    public void updateWorkflowTokenStackForDisplayOnly(WorkflowToken workflowToken) throws RemoteException, DunesServerException;

    /**
     * Deleting a token uses the same None/sameUser restriction as cancelling one.
     */
    @VSOMethodId("deleteWorkflowToken")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
    @AccessRightsRestricted(value = AccessRightsActions.None, sameUser = true)
    public void deleteWorkflowToken(WorkflowToken workflowToken) throws RemoteException, DunesServerException;

    /**
     * Each of the three token queries below takes a single String id and returns a raw Collection
     * under the same None/sameUser filter.
     */
    @VSOMethodId("getWorkflowTokensForTaskId")
    @VSOAllowedServerMode
    @AccessRightsFiltered(value = AccessRightsActions.None, sameUser = true)
    public Collection getWorkflowTokensForTaskId(String id) throws RemoteException, DunesServerException;

    @VSOMethodId("getWorkflowTokensForParentWorkflowTokenId")
    @VSOAllowedServerMode
    @AccessRightsFiltered(value = AccessRightsActions.None, sameUser = true)
    public Collection getWorkflowTokensForParentWorkflowTokenId(String id) throws RemoteException, DunesServerException;

    @VSOMethodId("getWorkflowTokensForRootWorkflowId")
    @VSOAllowedServerMode
    @AccessRightsFiltered(value = AccessRightsActions.None, sameUser = true)
    public Collection getWorkflowTokensForRootWorkflowId(String id) throws RemoteException, DunesServerException;

    /**
     * The argument is a workflow id, so the Edit restriction names type = "Workflow" instead of
     * inferring it from a model-object parameter.
     */
    @VSOMethodId("deleteCompletedWorkflowTokensForRootWorkflowId")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
    @AccessRightsRestricted(value = AccessRightsActions.Edit, type = "Workflow")
    public void deleteCompletedWorkflowTokensForRootWorkflowId(String workflowId) throws RemoteException, DunesServerException;

    /**
     * Loads the content object for a Workflow that the caller already holds.
     */
    @VSOMethodId("getWorkflowContent")
    @VSOAllowedServerMode
    @AccessRightsFiltered(AccessRightsActions.View)
    public WorkflowContent getWorkflowContent(Workflow workflow) throws RemoteException, DunesServerException;

    /**
     * Writes the Workflow and its WorkflowContent in one call, unlike updateWorkflowOnly, which
     * writes just the Workflow.
     */
    @VSOMethodId("updateWorkflowWithContent")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.REPOSITORY})
    @AccessRightsRestricted(AccessRightsActions.Edit)
    public void updateWorkflowWithContent(Workflow workflow, WorkflowContent content) throws RemoteException, DunesServerException;

    /**
     * Token content is read under the same None/sameUser filter as the token itself.
     */
    @VSOMethodId("getWorkflowTokenContent")
    @VSOAllowedServerMode
    @AccessRightsFiltered(value = AccessRightsActions.None, sameUser = true)
    public WorkflowTokenContent getWorkflowTokenContent(WorkflowToken workflowToken) throws RemoteException, DunesServerException;

    /**
     * LocalRestricted, like the other token writers apart from deleteWorkflowToken.
     */
    @VSOMethodId("updateWorkflowTokenWithContent")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
    @LocalRestricted
    public void updateWorkflowTokenWithContent(WorkflowToken workflowToken, WorkflowTokenContent content) throws RemoteException, DunesServerException;

    @VSOMethodId("insertWorkflowCategory")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
    @AccessRightsRestricted(value = AccessRightsActions.Edit, youngster = true)
    public WorkflowCategory insertWorkflowCategory(WorkflowCategory workflowCategory) throws RemoteException, DunesServerException;

    @VSOMethodId("updateWorkflowCategory")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.REPOSITORY})
    @AccessRightsRestricted(AccessRightsActions.Edit)
    public void updateWorkflowCategory(WorkflowCategory workflowCategory) throws RemoteException, DunesServerException;

    @VSOMethodId("deleteWorkflowCategory")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.REPOSITORY})
    @AccessRightsRestricted(AccessRightsActions.Edit)
    public void deleteWorkflowCategory(WorkflowCategory workflowCategory) throws RemoteException, DunesServerException;

    /**
     * Takes no argument, whereas getWorkflowCategorys takes a WorkflowCategory to list under.
     */
    @VSOMethodId("getRootWorkflowCategorys")
    @VSOAllowedServerMode
    @AccessRightsFiltered(AccessRightsActions.View)
    public Collection getRootWorkflowCategorys() throws RemoteException, DunesServerException;

    /**
     * Looks the category up from a Workflow, while getWorkflowCategoryForId takes a String id.
     */
    @VSOMethodId("getWorkflowCategory")
    @VSOAllowedServerMode
    @AccessRightsFiltered(AccessRightsActions.View)
    public WorkflowCategory getWorkflowCategory(Workflow workflow) throws RemoteException, DunesServerException;

    @VSOMethodId("getWorkflowCategoryForId")
    @VSOAllowedServerMode
    @AccessRightsFiltered(AccessRightsActions.View)
    public WorkflowCategory getWorkflowCategoryForId(String id) throws RemoteException, DunesServerException;

    @VSOMethodId("getParentWorkflowCategory")
    @VSOAllowedServerMode
    @AccessRightsFiltered(AccessRightsActions.View)
    public WorkflowCategory getParentWorkflowCategory(WorkflowCategory workflowCategory) throws RemoteException, DunesServerException;

    @VSOMethodId("getWorkflowCategorys")
    @VSOAllowedServerMode
    @AccessRightsFiltered(AccessRightsActions.View)
    public Collection getWorkflowCategorys(WorkflowCategory workflowCategory) throws RemoteException, DunesServerException;

    /**
     * The sub-workflow token methods from here through updateSubWorkflowTokenWithContent carry
     * only LocalRestricted, with no VSOAllowedServerMode annotation.
     */
    @VSOMethodId("getSubWorkflowTokenForId")
    @LocalRestricted
    public SubWorkflowToken getSubWorkflowTokenForId(String id) throws RemoteException, DunesServerException;

    /**
     * Inserts the sub-workflow token together with its SubWorkflowTokenContent and returns a
     * SubWorkflowToken.
     */
    @VSOMethodId("insertSubWorkflowToken")
    @LocalRestricted
    public SubWorkflowToken insertSubWorkflowToken(SubWorkflowToken subWorkflowToken, SubWorkflowTokenContent content) throws RemoteException, DunesServerException;

    @VSOMethodId("updateSubWorkflowTokenOnly")
    @LocalRestricted
    public void updateSubWorkflowTokenOnly(SubWorkflowToken subWorkflowToken) throws RemoteException, DunesServerException;

    @VSOMethodId("deleteSubWorkflowToken")
    @LocalRestricted
    public void deleteSubWorkflowToken(SubWorkflowToken subWorkflowToken) throws RemoteException, DunesServerException;

    /**
     * Takes no filter argument, unlike the three sub-workflow token queries that follow.
     */
    @VSOMethodId("getAllSubWorkflowTokens")
    @LocalRestricted
    public Collection getAllSubWorkflowTokens() throws RemoteException, DunesServerException;

    @VSOMethodId("getSubWorkflowTokensForWorkflowId")
    @LocalRestricted
    public Collection getSubWorkflowTokensForWorkflowId(String workflowId) throws RemoteException, DunesServerException;

    @VSOMethodId("getSubWorkflowTokensForWorkflowTokenId")
    @LocalRestricted
    public Collection getSubWorkflowTokensForWorkflowTokenId(String workflowTokenId) throws RemoteException, DunesServerException;

    @VSOMethodId("getSubWorkflowTokensForParentWorkflowTokenId")
    @LocalRestricted
    public Collection getSubWorkflowTokensForParentWorkflowTokenId(String parentWorkflowTokenId) throws RemoteException, DunesServerException;

    @VSOMethodId("getSubWorkflowTokenContent")
    @LocalRestricted
    public SubWorkflowTokenContent getSubWorkflowTokenContent(SubWorkflowToken SubWorkflowToken) throws RemoteException, DunesServerException;

    @VSOMethodId("updateSubWorkflowTokenWithContent")
    @LocalRestricted
    public void updateSubWorkflowTokenWithContent(SubWorkflowToken subWorkflowToken, SubWorkflowTokenContent content) throws RemoteException, DunesServerException;

    /**
     * The workflow input readers below use the same None/sameUser filter as the token readers.
     */
    @VSOMethodId("getWorkflowInputForId")
    @VSOAllowedServerMode
    @AccessRightsFiltered(value = AccessRightsActions.None, sameUser = true)
    public WorkflowInput getWorkflowInputForId(String id) throws RemoteException, DunesServerException;

    @VSOMethodId("getAllWorkflowInputs")
    @VSOAllowedServerMode
    @AccessRightsFiltered(value = AccessRightsActions.None, sameUser = true)
    public Collection getAllWorkflowInputs() throws RemoteException, DunesServerException;

    @VSOMethodId("getAllWorkflowInputsForWorkflowId")
    @VSOAllowedServerMode
    @AccessRightsFiltered(value = AccessRightsActions.None, sameUser = true)
    public Collection getAllWorkflowInputsForWorkflowId(String workflowId) throws RemoteException, DunesServerException;

    /**
     * Takes an int count instead of an id, unlike the other input queries.
     */
    @VSOMethodId("getWorkflowInputs")
    @VSOAllowedServerMode
    @AccessRightsFiltered(value = AccessRightsActions.None, sameUser = true)
    public Collection getWorkflowInputs(int maximumNumberOfInputs) throws RemoteException, DunesServerException;

    @VSOMethodId("getWorkflowInputForWorkflowTokenId")
    @VSOAllowedServerMode
    @AccessRightsFiltered(value = AccessRightsActions.None, sameUser = true)
    public WorkflowInput getWorkflowInputForWorkflowTokenId(String workflowTokenId) throws RemoteException, DunesServerException;

    /**
     * The input is given as a String id, so the restriction names type = "WorkflowInput". The
     * answer values arrive as a raw Collection.
     */
    @VSOMethodId("answerWorkflowInput")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
    @AccessRightsRestricted(value = AccessRightsActions.None, type = "WorkflowInput", sameUser = true)
    public void answerWorkflowInput(String id, Collection values) throws RemoteException, DunesServerException;

    /**
     * Creates the input together with its WorkflowInputContent. Like the other input writers, it
     * is LocalRestricted.
     */
    @VSOMethodId("insertNewWorkflowInput")
    @LocalRestricted
    public WorkflowInput insertNewWorkflowInput(WorkflowInput workflowInput, WorkflowInputContent content) throws RemoteException, DunesServerException;

    @VSOMethodId("updateWorkflowInputOnly")
    @LocalRestricted
    public void updateWorkflowInputOnly(WorkflowInput workflowInput) throws RemoteException, DunesServerException;

    @VSOMethodId("deleteWorkflowInput")
    @LocalRestricted
    public void deleteWorkflowInput(WorkflowInput workflowInput) throws RemoteException, DunesServerException;

    /**
     * Unlike the input readers above, this one uses AccessRightsRestricted rather than
     * AccessRightsFiltered.
     */
    @VSOMethodId("getWorkflowInputContent")
    @VSOAllowedServerMode
    @AccessRightsRestricted(value = AccessRightsActions.None, sameUser = true)
    public WorkflowInputContent getWorkflowInputContent(WorkflowInput workflowInput) throws RemoteException, DunesServerException;

    @VSOMethodId("updateWorkflowInputWithContent")
    @LocalRestricted
    public void updateWorkflowInputWithContent(WorkflowInput workflowInput, WorkflowInputContent content) throws RemoteException, DunesServerException;

    /**
     * The three child-count methods return a long and are restricted on View, not filtered.
     */
    @VSOMethodId("getChildsCountForWorkflowCategory")
    @VSOAllowedServerMode
    @AccessRightsRestricted(AccessRightsActions.View)
    public long getChildsCountForWorkflowCategory(WorkflowCategory workflowCategory) throws RemoteException, DunesServerException;

    @VSOMethodId("getChildsCountForWorkflow")
    @VSOAllowedServerMode
    @AccessRightsRestricted(AccessRightsActions.View)
    public long getChildsCountForWorkflow(Workflow workflow) throws RemoteException, DunesServerException;

    @VSOMethodId("getChildsCountForWorkflowToken")
    @VSOAllowedServerMode
    @AccessRightsRestricted(AccessRightsActions.View)
    public long getChildsCountForWorkflowToken(WorkflowToken workflowToken) throws RemoteException, DunesServerException;

    /**
     * The only method in this interface whose restriction uses the Admin action. It takes the
     * token as a String id and a replacement IUserToken.
     */
    @VSOMethodId("changeWorkflowTokenCredential")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
    @AccessRightsRestricted(value = AccessRightsActions.Admin, type = "WorkflowToken")
    public void changeWorkflowTokenCredential(String workflowTokenId, IUserToken userToken) throws RemoteException, DunesServerException;

    /**
     * Takes no arguments and is LocalRestricted.
     */
    @VSOMethodId("purgeWorkflowTokensByDistinctWorkflowId")
    @LocalRestricted
    public void purgeWorkflowTokensByDistinctWorkflowId() throws RemoteException, DunesServerException;

    /**
     * Takes the Workflow and a String versionId, and returns a Workflow, so callers should use the
     * returned instance.
     */
    @VSOMethodId("revertWorkflowToVersion")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.REPOSITORY})
    @AccessRightsRestricted(AccessRightsActions.Edit)
    public Workflow revertWorkflowToVersion(Workflow workflow, String versionId) throws RemoteException, DunesServerException;

    /**
     * The method is filtered on View, while the parentCategory parameter carries its own Edit
     * restriction.
     */
    @VSOMethodId("revertWorkflowToVersion")
    @VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.REPOSITORY})
    @AccessRightsFiltered(AccessRightsActions.View)
    public Workflow restoreWorkflowFromVersionHistory(String id, @AccessRightsRestricted(AccessRightsActions.Edit) WorkflowCategory parentCategory) throws RemoteException, DunesServerException;

    /**
     * This method and the four after it declare no checked exceptions, so implementations cannot
     * throw RemoteException or DunesServerException from them.
     */
    @VSOMethodId("updateWorkflowTokenRunningInstanceId")
    @LocalRestricted
    public boolean updateWorkflowTokenRunningInstanceIdIfNotSet(String workflowTokenId, String runtimeId);

    /**
     * The only query here with a generic return type, Collection<? extends IModelObject>; the
     * others return raw Collection.
     */
    @VSOMethodId("getWorkflowTokensOrphaned")
    @LocalRestricted
    public Collection<? extends IModelObject> getWorkflowTokensOrphaned();

    /**
     * Takes a token id, a runtime id and a server id, and reports its outcome as a boolean.
     */
    @VSOMethodId("adoptWorkflowToken")
    @LocalRestricted
    public boolean adoptWorkflowToken(String workflowTokenId, String runtimeId, String serverId);

    /**
     * Takes only a runtime id, with no token id, and returns a boolean.
     */
    @VSOMethodId("abandonWorkflowTokens")
    @LocalRestricted
    public boolean abandonWorkflowTokens(String runtimeId);

    /**
     * The input counterpart of adoptWorkflowToken: it takes an input id and a server id, but no
     * runtime id.
     */
    @VSOMethodId("adoptWorkflowInput")
    @LocalRestricted
    public boolean adoptWorkflowInput(String workflowInputId, String serverId);

    /**
     * The script log info is read and written as a single String keyed by the token id, paired
     * with getWorkflowTokenScriptLogInfo.
     */
    @VSOMethodId("updateWorkflowTokenScriptLogInfo")
    @LocalRestricted
    public void updateWorkflowTokenScriptLogInfo(String workflowTokenId, String scriptLogInfo) throws RemoteException, DunesServerException;

    @VSOMethodId("getWorkflowTokenScriptLogInfo")
    @LocalRestricted
    public String getWorkflowTokenScriptLogInfo(String workflowTokenId) throws RemoteException, DunesServerException;

    /**
     * Reads the trace id by token id, paired with updateLogTraceId below.
     */
    @VSOMethodId("getLogTraceId")
    @LocalRestricted
    public String getLogTraceId(String workflowTokenId) throws RemoteException, DunesServerException;

    @VSOMethodId("updateLogTraceId")
    @LocalRestricted
    public void updateLogTraceId(String workflowTokenId, String traceId) throws RemoteException, DunesServerException;

}
