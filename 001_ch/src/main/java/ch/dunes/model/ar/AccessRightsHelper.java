package ch.dunes.model.ar;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see IVSOFactory#hasAccessRights(IAccessRightsOwner, VSOUser, char)
 */
public class AccessRightsHelper
{
	private static final Logger log = LoggerFactory.getLogger(AccessRightsHelper.class);

	/**
	 * First the thread local variable is retrieved and its access rights ID is compared
	 * with the provided owner's ID. If they match, then we compare the rights in the
	 * {@link AccessRights} object to the desired ones.
	 *
	 * @see AccessRights
	 *
	 * @param owner the target object
	 * @param rights the desired rights, any of which is sufficient
	 * @return true if the passthrough user has the desired rights
	 */
	@Deprecated
	public static boolean hasPassthroughRights(ModelObjectHandle owner, char[] rights)
	{
		// Rights bound to this thread by AccessRightsTemplate; null means nothing is bound.
		AccessRights accessRights = PassthroughAccessRightsHolder.getAccessRights();

		if (accessRights == null)
		{
			return false;
		}
		else
		{
			String accessRightsOwnerId = accessRights.getOwnerId();

			// A null owner id is not restricted to one object and applies to any owner.
			if (accessRightsOwnerId != null && !accessRightsOwnerId.equals(owner.getId()))
			{
				return false;
			}
		}

		boolean hasRights = false;
		for (char right : rights)
		{
			// Any single matching right is enough; an empty array gives false.
			hasRights |= matchRights(accessRights, right);
		}

		return hasRights;
	}

	/**
	 * @see {@link AccessRightsHelper#hasRights(IAccessRightsOwner, char)}
	 */
	public static boolean canView(IAccessRightsOwner owner)
	{
		return hasRights(owner, AccessRights.RIGHTS_VIEW);
	}

	/**
	 * @see {@link AccessRightsHelper#hasRights(IAccessRightsOwner, char)}
	 */
	public static boolean canInspect(IAccessRightsOwner owner)
	{
		return hasRights(owner, AccessRights.RIGHTS_INSPECT);
	}

	/**
	 * @see {@link AccessRightsHelper#hasRights(IAccessRightsOwner, char)}
	 */
	public static boolean canExecute(IAccessRightsOwner owner)
	{
		return hasRights(owner, AccessRights.RIGHTS_EXECUTE);
	}
	/**
	 * @see {@link AccessRightsHelper#hasRights(IAccessRightsOwner, char)}
	 */
	public static boolean canEdit(IAccessRightsOwner owner)
	{
		return hasRights(owner, AccessRights.RIGHTS_EDIT);
	}

	/**
	 * @see {@link AccessRightsHelper#hasRights(IAccessRightsOwner, char)}
	 */
	public static boolean canAdmin(IAccessRightsOwner owner)
	{
		return hasRights(owner, AccessRights.RIGHTS_ADMIN);
	}

	/**
	 * Check if the current user has the specified rights on the given object.
	 * Note that this will always evaluate to true if the provided owner is an instance of
	 * {@link AccessRights}.
	 *
	 * @param owner the target object (ModelObject)
	 * @param rights the required VCO rights (see {@link AccessRights#RIGHTS})
	 * @return true if the current user has access rights as required
	 */
	public static boolean hasRights(IAccessRightsOwner owner, char rights)
	{
		VSOUser user = null;

		if (owner == null)
		{
			return false;
		}

		// AccessRights objects are never checked against themselves, so every right is granted.
		if (owner instanceof AccessRights)
		{
			return true;
		}

		// With a factory that is not an IVSOFactory, user stays null and the overload returns
		// false.
		if (owner.getFactory() instanceof IVSOFactory)
		{
			try
			{
				if (((IVSOFactory) owner.getFactory()).getVSOUser() != null)
				{
					user = ((IVSOFactory) owner.getFactory()).getVSOUser();
				}
			}
			catch (RemoteException e)
			{
				throw new RuntimeException("Cannot determine the current user", e);
			}
			catch (DunesServerException e)
			{
				throw new RuntimeException("Cannot determine the current user", e);
			}
		}
		return hasRights(owner, user, rights);
	}

	/**
	 * Check if the given user has the specified rights on the given object.
	 * The check itself is delegated to the factory the owner was loaded from.
	 *
	 * @param owner the target object (ModelObject)
	 * @param user the current user
	 * @param rights the desired access rights flags (see {@link AccessRights#RIGHTS})
	 * @return true if the given user has access rights as required
	 */
	@Deprecated
	public static boolean hasRights(IAccessRightsOwner owner, VSOUser user, char rights)
	{
		if (owner == null)
		{
			log.debug("hasRights() : 'owner' is null");
			return false;
		}
		if (user == null)
		{
			log.debug("hasRights() : 'user' is null");
			return false;
		}
		if (owner.getFactory() == null)
		{
			// Also thrown before the cast, so a non-IVSOFactory factory fails here with
			// ClassCastException instead.
			throw new IllegalArgumentException("Cannot check access rights on object, " +
				"which is not loaded from factory");
		}
		try
		{
			return ((IVSOFactory) (owner.getFactory())).hasAccessRights(owner, user, rights);
		}
		catch (RemoteException e)
		{
			throw new RuntimeException("Current user rights cannot be verified", e);
		}
	}

	/**
	 * Check if {@link AccessRights} has given rights.
	 * Note that only a "trivial" rights check is made here and any LDAP related rights are not handled.
	 *
	 * @param ar access rights object
	 * @param rights desired rights
	 * @return true if ar has rights, false otherwise
	 */
	private static boolean matchRights(AccessRights ar, char rights) {
		// Null or empty rights grant nothing.
		if (ar.getRights() != null && ar.getRights().length() > 0) {
			String elementRights = ar.getRights();
			if (elementRights.indexOf(rights) != -1) {
				return true;
			}
		}
		return false;
	}

	public static boolean isValidAccessRights(String value)
	{
		// Letters may repeat and come in any order; the empty string is valid and means no rights.
		if (value == null || !value.matches("(r|x|i|c|a)*"))
		{
			return false;
		}
		return true;
	}


	/**
	 * Check if the current user can answer the given workflow input.
	 *
	 * @param workflowInput the workflow input to answer
	 * @param factory the factory to use; if null, the factory of the workflow input is used
	 * @return true if the current user can answer the input
	 */
	public static boolean canAnswer(WorkflowInput workflowInput,
			IObjectFactory factory)
	{
		VSOUser vcoUser = null;
		if (workflowInput == null)
		{
			return false;
		}
		// A null factory falls back to the one the input was loaded from.
		if (factory == null)
		{
			factory = workflowInput.getFactory();
		}
		if (factory instanceof IVSOFactoryClient)
		{
			if (((IVSOFactoryClient) factory).getVSOUser() != null)
			{
				vcoUser = ((IVSOFactoryClient) factory).getVSOUser();
			}
		}
		if (vcoUser == null)
		{
			return false;
		}

		// Admin users may answer any input without asking the factory.
		if (vcoUser.hasAdminRights())
		{
			return true;
		}

		try
		{
			return factory.canAnswer(vcoUser, workflowInput);
		}
		catch (RemoteException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static boolean isOwnedByUser(IAccessRightsOwner target)
	{
		VSOUser user = null;
		if (target == null)
		{
			return false;
		}
		if (target.getFactory() instanceof IVSOFactory)
		{
			try
			{
				if (((IVSOFactory) target.getFactory()).getVSOUser() != null)
				{
					user = ((IVSOFactory) target.getFactory()).getVSOUser();
				}
			}
			catch (RemoteException e)
			{
				throw new RuntimeException("Cannot determine the current user", e);
			}
			catch (DunesServerException e)
			{
				throw new RuntimeException("Cannot determine the current user", e);
			}
		}
		// user may be null here; what that means is left to the factory.
		return isOwnedByUser(target, user);
	}

	public static boolean isOwnedByUser(IAccessRightsOwner target,
			VSOUser user)
	{
		if (target == null)
		{
			return false;
		}
		if (target.getFactory() == null)
		{
			throw new IllegalArgumentException("Cannot check access rights on object, " +
				"which is not loaded from factory");
		}
		try
		{
			return ((IVSOFactory) target.getFactory()).isOwnedByUser(target, user);
		}
		catch (RemoteException e)
		{
			throw new RuntimeException("Current user rights cannot be verified", e);
		}
	}


	/**
	 * Unlike hasRights, this checks for a missing factory before checking for a missing user, so
	 * an unloaded owner throws even without a user.
	 */
	public static ClientObjectAccessRights getAccessRightsOver(IAccessRightsOwner owner) {
        VSOUser user = null;

        if (owner == null) {
            // Constructor argument order is edit, view, inspect, execute, admin.
            return new ClientObjectAccessRights(false, false, false, false, false);
        }

        if (owner instanceof AccessRights) {
            return new ClientObjectAccessRights(true, true, true, true, true);
        }

        if (owner.getFactory() instanceof IVSOFactory) {
            try {
                if (((IVSOFactory) owner.getFactory()).getVSOUser() != null) {
                    user = ((IVSOFactory) owner.getFactory()).getVSOUser();
                }
            } catch (RemoteException e) {
                throw new RuntimeException("Cannot determine the current user", e);
            } catch (DunesServerException e) {
                throw new RuntimeException("Cannot determine the current user", e);
            }
        }
        if (owner.getFactory() == null) {
            throw new IllegalArgumentException("Cannot check access rights on object, "
                    + "which is not loaded from factory");
        }
        if (user == null) {
            log.debug("getAccessRightsOver() : 'user' is null");
            return new ClientObjectAccessRights(false, false, false, false, false);
        }
        try {
            return ((IVSOFactory) (owner.getFactory())).getAccessRightsOver(owner, user);
        } catch (RemoteException e) {
            throw new RuntimeException("Current user rights cannot be verified", e);
        }
    }

}
