/*
 * Declares remote operations to read, list, delete and insert a workflow's input forms. Every
 * method is allowed in server, repository and player modes; the read methods tag the workflowId
 * parameter with View rights on a Workflow, while delete and insert carry Edit rights on the
 * method itself.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.annotation.VSOAllowedServerMode;
import ch.dunes.model.annotation.VSOMethodId;
import ch.dunes.model.annotation.VSOServerMode;
import ch.dunes.util.DunesServerException;

import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.annotations.AccessRightsRestricted;

import java.util.List;

public interface IInputFormFactory {

	/**
	 * Finds one form by workflow id and form name; unlike delete and insert, it declares no
	 * checked exception.
	 */
	@VSOMethodId("getInputForm")
	@VSOAllowedServerMode({ VSOServerMode.SERVER, VSOServerMode.REPOSITORY, VSOServerMode.PLAYER })
	public WorkflowInputForm getInputForm(
	        @AccessRightsRestricted(value = AccessRightsActions.View, type = "Workflow")
	        String workflowId, String formName);

	@VSOMethodId("getInputForms")
	@VSOAllowedServerMode({ VSOServerMode.SERVER, VSOServerMode.REPOSITORY, VSOServerMode.PLAYER })
	public List<WorkflowInputForm> getInputForms(
	        @AccessRightsRestricted(value = AccessRightsActions.View, type = "Workflow")
	        String workflowId);

	/**
	 * Both strings are unannotated here, because the Edit restriction is placed on the method
	 * rather than on the workflowId parameter.
	 */
	@VSOMethodId("deleteInputForm")
	@VSOAllowedServerMode({ VSOServerMode.SERVER, VSOServerMode.REPOSITORY, VSOServerMode.PLAYER })
    @AccessRightsRestricted(value = AccessRightsActions.Edit, type = "Workflow")
	public void deleteInputForm(String workflowId, String formName) throws DunesServerException;

	@VSOMethodId("insertInputForm")
	@VSOAllowedServerMode({ VSOServerMode.SERVER, VSOServerMode.REPOSITORY, VSOServerMode.PLAYER })
    @AccessRightsRestricted(value = AccessRightsActions.Edit, youngster=true)
	public WorkflowInputForm insertInputForm(WorkflowInputForm inputForm) throws DunesServerException;

}
