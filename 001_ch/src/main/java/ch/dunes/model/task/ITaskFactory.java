/*
 * Declares the remote operations on scheduled tasks: lookup, insert, update and delete, suspend
 * and resume, searches, and adoption of tasks between instances. Each method is tagged with a
 * VSOMethodId equal to its own name, an allowed server mode and, for most, an access-rights
 * annotation. Lookups and searches use AccessRightsFiltered, while changes and execution control
 * use AccessRightsRestricted with the View, Edit or Execute action. Task casts its factory to this
 * interface to lazily load and cache its workflow tokens through getWorkflowTokens.
 */
package ch.dunes.model.task;

import ch.dunes.model.IModelObject;
import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerMode;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.annotations.AccessRightsFiltered;
import com.vmware.o11n.security.annotations.AccessRightsRestricted;
import com.vmware.o11n.security.annotations.LocalRestricted;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;

/**
 * Every declared method except adoptTask and abandonTasks throws RemoteException and
 * DunesServerException.
 */
public interface ITaskFactory {
	
	//property access methods

	@VSOMethodId("getTaskForId")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	Task getTaskForId(String id) throws RemoteException, DunesServerException;


	// object manipulation methods

	@VSOMethodId("insertTask")
	@VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
	@AccessRightsRestricted(value=AccessRightsActions.View, youngster=true)
	Task insertTask(Task task) throws RemoteException, DunesServerException;

	/**
	 * Mutating calls are limited to SERVER and PLAYER modes and need the Edit right, whereas
	 * insertTask needs only View with the youngster flag.
	 */
	@VSOMethodId("updateTask")
	@VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
	@AccessRightsRestricted(AccessRightsActions.Edit)
	void updateTask(Task task) throws RemoteException, DunesServerException;

	@VSOMethodId("deleteTask")
	@VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
	@AccessRightsRestricted(AccessRightsActions.Edit)
	void deleteTask(Task task) throws RemoteException, DunesServerException;


	// execution control methods

	@VSOMethodId("suspendTask")
	@VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
	@AccessRightsRestricted(AccessRightsActions.Execute)
	void suspendTask(Task task) throws RemoteException, DunesServerException;

	@VSOMethodId("resumeTask")
	@VSOAllowedServerMode({VSOServerMode.SERVER, VSOServerMode.PLAYER})
	@AccessRightsRestricted(AccessRightsActions.Execute)
	void resumeTask(Task task) throws RemoteException, DunesServerException;


	// search methods

	@VSOMethodId("getAllTasks")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	Collection getAllTasks() throws RemoteException, DunesServerException;

	/**
	 * Returns a raw Collection; elements must be cast by the caller.
	 */
	@VSOMethodId("getTasksFromDateToDate")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	Collection getTasksFromDateToDate(Date fromDate, Date toDate) throws RemoteException, DunesServerException;

	@VSOMethodId("getTasks")
	@VSOAllowedServerMode
	@AccessRightsFiltered(AccessRightsActions.View)
	Collection getTasks(Workflow workflow) throws RemoteException, DunesServerException;

	/**
	 * Filtered with action None and sameUser set, unlike the View filter used by the other
	 * searches.
	 */
	@VSOMethodId("getWorkflowTokens")
	@VSOAllowedServerMode
	@AccessRightsFiltered(value=AccessRightsActions.None, sameUser=true)
	Collection getWorkflowTokens(Task task) throws RemoteException, DunesServerException;


	//information methods
	
	@VSOMethodId("getChildsCountForTask")
	@VSOAllowedServerMode
	long getChildsCountForTask(Task task) throws RemoteException, DunesServerException;

	// distribution methods
	
	@VSOMethodId("getTasksOrphaned")
	@LocalRestricted
	Collection<? extends IModelObject> getTasksOrphaned() throws RemoteException, DunesServerException;
	
	/**
	 * Adoption and abandonment are LocalRestricted, return a boolean result and declare no checked
	 * exceptions.
	 */
	@VSOMethodId("adoptTask")
	@LocalRestricted
	boolean adoptTask(String taskId, String userName, String password);
	
	@VSOMethodId("abandonTasks")
	@LocalRestricted
	boolean abandonTasks(String instanceId);

	/**
	 * newState is one of Task's STATE_ codes, for example Task.STATE_SUSPENDED which is 4 or
	 * Task.STATE_ERROR which is -1.
	 */
	@VSOMethodId("updateTaskState")
	@LocalRestricted
	void updateTaskState(Task task, int newState, Date pVersion) throws RemoteException,DunesServerException;
}
