/*
 * Gathers twenty-one factory interfaces into a single remote entry point and adds its own session,
 * query, server-action, debug-mode and server-information calls. Methods are tagged with a
 * VSOMethodId string plus markers such as VSOAllowedServerMode, AccessRightsFiltered,
 * AdminRestricted and LocalRestricted; these declarations only attach the markers. Most methods
 * may throw RemoteException or DunesServerException, so each call can fail either in transport or
 * on the server.
 */
package ch.dunes.model;

import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerMode;
import ch.dunes.model.ar.IAccessRightsFactory;
import ch.dunes.model.authorization.IAuhtorizationFactory;
import ch.dunes.model.config.IConfigFactory;
import ch.dunes.model.configuration.IConfigurationElementFactory;
import ch.dunes.model.debugger.IDebuggerFactory;
import ch.dunes.model.dunes.IDunesObjectFactory;
import ch.dunes.model.dunes.IDunesObjectFinder;
import ch.dunes.model.pkg.IPackageFactory;
import ch.dunes.model.pkg.impexp.IPackageImportFactory;
import ch.dunes.model.resource.IResourceElementFactory;
import ch.dunes.model.sdk.ISDKModuleFactory;
import ch.dunes.model.tagging.ITagFactory;
import ch.dunes.model.task.ITaskFactory;
import ch.dunes.model.users.IUserManagementFactory;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.workflow.IWorkflowFactory;
import ch.dunes.model.x509.ICertificateFactory;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.model.server.ServerInfo;
import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.annotations.AccessRightsFiltered;
import com.vmware.o11n.security.annotations.AccessRightsRestricted;
import com.vmware.o11n.security.annotations.AccessRightsUser;
import com.vmware.o11n.security.annotations.AdminRestricted;
import com.vmware.o11n.security.annotations.LocalRestricted;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface IVSOFactory
    extends IObjectFactory,
            IDunesObjectFactory,
            IWorkflowFactory,
            IConfigFactory,
            ITaskFactory,
            ISDKModuleFactory,
            IAccessRightsFactory,
            IUserManagementFactory,
            IPackageFactory,
            IPackageImportFactory,
            ICertificateFactory,
            ICustomPropertyFactory,
            IConfigurationElementFactory,
            IResourceElementFactory,
            IAuhtorizationFactory,
            IDebuggerFactory,
            ILockingServiceRemote,
            IDunesObjectFinder,
            IAuthenticationFactory,
            ITagFactory,
            IRemoteLogsFactory
{
    @VSOMethodId("getTopicJndiName")
    @VSOAllowedServerMode
    String getTopicJndiName() 
        throws RemoteException, DunesServerException;


    @VSOMethodId("getSessionID")
    @VSOAllowedServerMode
    String getSessionID() 
        throws RemoteException, DunesServerException;


    @VSOMethodId("disconnect")
    void disconnect() 
        throws RemoteException, DunesServerException;


    /**
     * The boolean overload carries no VSOMethodId or other annotation, unlike the no-argument
     * disconnect above it.
     */
    void disconnect(boolean fromLogout) 
        throws RemoteException, DunesServerException;


    /**
     * getVSOUser is the only method here marked AccessRightsUser.
     */
    @VSOMethodId("getVSOUser")
    @VSOAllowedServerMode
    @AccessRightsUser
    VSOUser getVSOUser() 
        throws RemoteException, DunesServerException;


    /**
     * isSameToken and isValidUser are the two LocalRestricted methods; both take an IUserToken and
     * answer with a boolean.
     */
    @VSOMethodId("isSameToken")
    @VSOAllowedServerMode
    @LocalRestricted
    boolean isSameToken(IUserToken token) 
        throws RemoteException, DunesServerException;


    /**
     * This overrides a declaration from an extended interface to attach a filter marker that names
     * View as the action and lists the four workflow input and token types as restricted to the
     * same user.
     */
    @Override
    @VSOMethodId("findForQuery")
    @VSOAllowedServerMode
    @AccessRightsFiltered(value=AccessRightsActions.View, 
        sameUserRestrictedTypes={"WorkflowInput", "WorkflowInputContent", "WorkflowToken", "WorkflowTokenContent"})
    DunesQueryResult findForQuery(String objectName, DunesQuery query) 
        throws RemoteException, DunesServerException;


    /**
     * Unlike findForQuery, this marker names the action None and sets sameUser, with no per-type
     * list.
     */
    @VSOMethodId("findWorkflowTokensForQuery")
    @VSOAllowedServerMode
    @AccessRightsFiltered(value=AccessRightsActions.None, sameUser=true)
    DunesQueryResult findWorkflowTokensForQuery(DunesQuery query) 
        throws RemoteException, DunesServerException;


    /**
     * findAll carries the same filter marker as findForQuery; its Collection is raw, so the
     * element type is not stated here.
     */
    @VSOMethodId("findAll")
    @VSOAllowedServerMode
    @AccessRightsFiltered(value=AccessRightsActions.View, 
        sameUserRestrictedTypes={"WorkflowInput", "WorkflowInputContent", "WorkflowToken", "WorkflowTokenContent"})
    Collection findAll(String objectName) 
        throws RemoteException, DunesServerException;


    /**
     * This has the same name as IServerModeChecker.getLicensedServerTypes but is a separate
     * declaration that throws RemoteException and DunesServerException instead of
     * ServerModeCheckerException; checkIfMethodAllowed below mirrors that interface in the same
     * way.
     */
    @VSOMethodId("getLicensedServerTypes")
    @VSOAllowedServerMode
    Set<String> getLicensedServerTypes() 
        throws RemoteException, DunesServerException;


    /**
     * Arguments and the result travel as StringRepresentation values; here the module is named
     * separately from the method, while the privileged variant takes only a method name and adds
     * an Execute restriction on the ScriptModule type.
     */
    @VSOMethodId("executeServerAction")
    @VSOAllowedServerMode
    StringRepresentation executeServerAction(
        String moduleName, 
        String method, 
        StringRepresentation[] args,
        int timeoutInSeconds, 
        boolean limitAccessOfUser) 
            throws DunesServerException, RemoteException;


    @VSOMethodId("executeServerActionPriviliged")
    @VSOAllowedServerMode
    @AccessRightsRestricted(value=AccessRightsActions.Execute, type= "ScriptModule")
    StringRepresentation executeServerActionPriviliged(
        String methodName, 
        StringRepresentation[] args,
        int timeoutInSeconds, 
        boolean limitAccessOfUser) 
            throws DunesServerException, RemoteException;


    @VSOMethodId("isInDebugMode")
    @VSOAllowedServerMode
    boolean isInDebugMode() 
        throws RemoteException, DunesServerException;


    /**
     * setDebugMode is the only method that passes a value to VSOAllowedServerMode, naming
     * VSOServerMode.SERVER; every other use of that marker is bare.
     */
    @VSOMethodId("setDebugMode")
    @VSOAllowedServerMode(VSOServerMode.SERVER)
    void setDebugMode(boolean enable) 
        throws RemoteException, DunesServerException;


    @VSOMethodId("checkIfMethodAllowed")
    @VSOAllowedServerMode
    void checkIfMethodAllowed(String methodId) 
        throws RemoteException, DunesServerException;


    /**
     * sendAdminMessage and getActiveSessions are the two methods marked AdminRestricted.
     */
    @VSOMethodId("sendAdminMessage")
    @VSOAllowedServerMode
    @AdminRestricted
    void sendAdminMessage(int severity, String message) 
        throws RemoteException, DunesServerException;


    @VSOMethodId("getActiveSessions")
    @VSOAllowedServerMode
    @AdminRestricted
    List<String> getActiveSessions() 
        throws RemoteException, DunesServerException;


    @VSOMethodId("isValidUser")
    @VSOAllowedServerMode
    @LocalRestricted
    boolean isValidUser(IUserToken token) 
        throws RemoteException, DunesServerException;


    /**
     * getServerInfo and getCurrentNodeInstanceId declare no checked exceptions and no server-mode
     * marker, only a method id.
     */
    @VSOMethodId("getServerInfo")
    ServerInfo getServerInfo();


    @VSOMethodId("getCurrentNodeInstanceId")
    String getCurrentNodeInstanceId();


}
