package com.vmware.o11n.service.factory;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.ar.ClientObjectAccessRights;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.authorization.AuthorizationReference;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.users.VSOUser;
import ch.dunes.model.workflow.WorkflowInput;
import ch.dunes.model.workflow.WorkflowInputContent;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenContent;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryFormatException;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.NotAuthorizedException;

import com.vmware.o11n.security.annotations.AccessRightsActions;
import com.vmware.o11n.security.annotations.AccessRightsFiltered;
import com.vmware.o11n.security.annotations.AccessRightsRestricted;
import com.vmware.o11n.security.annotations.AdminRestricted;
import com.vmware.o11n.service.spring.bootstrap.Bootstrap;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The authorization elements and their references, and the access rights, kept in memory; and the
 * check of the rights on each call of the repository by a user.
 * <p>
 * Access rights are granted on one object (by its id; "_ROOT" is the server itself) to one user
 * (by the distinguished name of the user, "cn=" and the name in the users file), as letters (see
 * {@link AccessRights#RIGHTS}). A user has on an object the rights granted to him on it; an object
 * on which no rights are granted is open to every user; the server's internal user has every
 * right. A factory method marked {@link AccessRightsRestricted} runs only when the user has the
 * right on its object: the fixed object it names, else its first model object argument (the owner
 * of an {@link AccessRights} argument; the parent of a new object, "youngster"); a method marked
 * {@link AdminRestricted} needs the administration right on the server. The results of a method
 * marked {@link AccessRightsFiltered} keep only the objects the user has the right on. A user owns
 * an object on which he has the administration right.
 * <p>
 * Where the annotation says "sameUser" (or names the type among "sameUserRestrictedTypes"), a user
 * other than an administrator targets and sees only his own runs and inputs: a run is of its
 * running user, an input (and the content of a run or an input) of the user of its run, and an
 * input that names assignees or a group also of the user it names.
 */
public class AuthorizationStore implements VSOFactoryStore.QueryPart {

	/** the id of the server, the parent of the objects that have no other */
	private static final String ROOT = "_ROOT";

	private final Map<String, AuthorizationElement> m_elements = new ConcurrentHashMap<String, AuthorizationElement>();
	private final Map<String, AuthorizationReference> m_references = new ConcurrentHashMap<String, AuthorizationReference>();
	private final Map<String, AccessRights> m_rights = new ConcurrentHashMap<String, AccessRights>();

	// ---------------------------------------------------------------- authorization elements and references

	/**
	 * @return the element, null when there is none of that id
	 */
	public AuthorizationElement getAuthorizationElementForId(String id) {
		return id == null ? null : m_elements.get(id);
	}

	public AuthorizationElement insertAuthorizationElement(AuthorizationElement element) {
		m_elements.put(newId(element), element);
		return element;
	}

	public void updateAuthorizationElement(AuthorizationElement element) throws DunesServerException {
		m_elements.put(stored(m_elements, element).getId(), element);
	}

	/**
	 * Its references are deleted with it.
	 */
	public void deleteAuthorizationElement(AuthorizationElement element) throws DunesServerException {
		m_elements.remove(stored(m_elements, element).getId());
		for (AuthorizationReference reference : getAuthorizationReferences(element)) {
			m_references.remove(reference.getId());
		}
	}

	public AuthorizationElement getAuthorizationElement(AuthorizationReference reference) {
		return getAuthorizationElementForId(reference.getAuthorizationElementId());
	}

	/**
	 * @return the reference, null when there is none of that id
	 */
	public AuthorizationReference getAuthorizationReferenceForId(String id) {
		return id == null ? null : m_references.get(id);
	}

	/**
	 * @throws DunesServerException
	 *             when the reference names no element
	 */
	public AuthorizationReference insertAuthorizationReference(AuthorizationReference reference)
			throws DunesServerException {
		if (getAuthorizationElement(reference) == null) {
			throw new DunesServerException("No authorization element of id '" + reference.getAuthorizationElementId() + "'");
		}
		m_references.put(newId(reference), reference);
		return reference;
	}

	public void updateAuthorizationReference(AuthorizationReference reference) throws DunesServerException {
		m_references.put(stored(m_references, reference).getId(), reference);
	}

	public void deleteAuthorizationReference(AuthorizationReference reference) throws DunesServerException {
		m_references.remove(stored(m_references, reference).getId());
	}

	public List<AuthorizationReference> getAuthorizationReferences(AuthorizationElement element) {
		return VSOFactoryStore.filtered(m_references.values(),
				reference -> element.getId().equals(reference.getAuthorizationElementId()));
	}

	@Override
	public DunesQueryResult query(String type, DunesQuery query) throws DunesQueryFormatException {
		if (!"AuthorizationElement".equals(type)) {
			return null;
		}
		List<AuthorizationElement> found = VSOFactoryStore.matching(m_elements.values(), query);
		return new DunesQueryResult(found, found.size());
	}

	public List<AuthorizationReference> getAuthorizationReferencesForReturnType(String returnType) {
		return VSOFactoryStore.filtered(m_references.values(), reference -> returnType.equals(reference.getReturnType()));
	}

	// ---------------------------------------------------------------- access rights

	/**
	 * @return the rights granted on the object
	 */
	public Collection<AccessRights> getAccessRights(String ownerId) {
		return VSOFactoryStore.filtered(m_rights.values(), rights -> rights.getOwnerId().equals(ownerId));
	}

	/**
	 * @throws DunesServerException
	 *             when the rights name no object or no user, or hold other letters than those of
	 *             rights
	 */
	public AccessRights insertAccessRights(AccessRights rights) throws DunesServerException {
		valid(rights);
		m_rights.put(newId(rights), rights);
		return rights;
	}

	/**
	 * @throws DunesServerException
	 *             also when the rights would move to another object
	 */
	public void updateAccessRights(AccessRights rights) throws DunesServerException {
		valid(rights);
		m_rights.put(storedRights(rights).getId(), rights);
	}

	public void deleteAccessRights(AccessRights rights) throws DunesServerException {
		m_rights.remove(storedRights(rights).getId());
	}

	/**
	 * The object of the rights is the one the caller's right was checked on.
	 */
	private AccessRights storedRights(AccessRights rights) throws DunesServerException {
		AccessRights stored = stored(m_rights, rights);
		if (!stored.getOwnerId().equals(rights.getOwnerId())) {
			throw new DunesServerException("Access rights stay on the object they were granted on: " + stored.getOwnerId());
		}
		return stored;
	}

	private static void valid(AccessRights rights) throws DunesServerException {
		if (rights.getOwnerId() == null || rights.getLdapNamespace() == null
				|| !AccessRightsHelper.isValidAccessRights(rights.getRights())) {
			throw new DunesServerException("Access rights need an object, a user and rights among '"
					+ AccessRights.STRING_RIGHTS_ALL + "': " + rights.getOwnerId() + ", " + rights.getLdapNamespace()
					+ ", '" + rights.getRights() + "'");
		}
	}

	public boolean hasAccessRights(IAccessRightsOwner owner, VSOUser user, char right) {
		return owner != null && rights(owner.getId(), user).indexOf(right) >= 0;
	}

	public boolean isOwnedByUser(IAccessRightsOwner owner, VSOUser user) {
		return hasAccessRights(owner, user, AccessRights.RIGHTS_ADMIN);
	}

	public ClientObjectAccessRights getAccessRightsOver(IAccessRightsOwner owner, VSOUser user) {
		String rights = owner == null ? "" : rights(owner.getId(), user);
		return new ClientObjectAccessRights(rights.indexOf(AccessRights.RIGHTS_EDIT) >= 0,
				rights.indexOf(AccessRights.RIGHTS_VIEW) >= 0, rights.indexOf(AccessRights.RIGHTS_INSPECT) >= 0,
				rights.indexOf(AccessRights.RIGHTS_EXECUTE) >= 0, rights.indexOf(AccessRights.RIGHTS_ADMIN) >= 0);
	}

	/**
	 * @return the letters of the rights of the user on the object
	 */
	String rights(String ownerId, VSOUser user) {
		if (user == null) {
			return "";
		}
		if (user.hasAdminRights()) {
			return AccessRights.STRING_RIGHTS_ALL;
		}
		StringBuilder letters = null;
		for (AccessRights rights : m_rights.values()) {
			if (rights.getOwnerId().equals(ownerId)) {
				letters = letters == null ? new StringBuilder() : letters;
				if (rights.getLdapNamespace().equals(user.getDistinguishedName())) {
					letters.append(rights.getRights());
				}
			}
		}
		return letters == null ? AccessRights.STRING_RIGHTS_ALL : letters.toString();
	}

	// ---------------------------------------------------------------- the check of the calls

	/**
	 * @throws NotAuthorizedException
	 *             when the method needs a right the user lacks, or targets another user's run or
	 *             input where it may target only the user's own
	 */
	void check(VSOUser user, Method method, Object[] args) throws DunesServerException, RemoteException {
		AccessRightsRestricted restricted = method.getAnnotation(AccessRightsRestricted.class);
		AccessRightsActions action = method.isAnnotationPresent(AdminRestricted.class) ? AccessRightsActions.Admin
				: restricted == null ? AccessRightsActions.None : restricted.value();
		String ownerId = restricted == null ? ROOT : restricted.id().isEmpty() ? target(restricted, args) : restricted.id();
		if (action != AccessRightsActions.None && ownerId != null && rights(ownerId, user).indexOf(letter(action)) < 0) {
			throw new NotAuthorizedException("User '" + user.getDisplayName() + "' has no " + action + " right on '"
					+ ownerId + "' for " + method.getName());
		}
		Object own = restricted != null && restricted.sameUser() ? stored(restricted, args) : null;
		if (own != null && !isOwn(user, own)) {
			throw new NotAuthorizedException("User '" + user.getDisplayName() + "' may not target another user's "
					+ ((DunesObject) own).getDunesObjectName() + " '" + ((DunesObject) own).getId() + "' for " + method.getName());
		}
	}

	/**
	 * @return the stored object of the first model object argument, or of the first id argument of
	 *         the type the annotation names; null when there is none
	 */
	private static Object stored(AccessRightsRestricted restricted, Object[] args) throws DunesServerException, RemoteException {
		for (int i = 0; args != null && i < args.length; i++) {
			if (args[i] instanceof DunesObject) {
				return byId(((DunesObject) args[i]).getDunesObjectName(), ((DunesObject) args[i]).getId());
			}
			if (args[i] instanceof String && !restricted.type().isEmpty()) {
				return byId(restricted.type(), (String) args[i]);
			}
		}
		return null;
	}

	/**
	 * @return the run or the input of that id in the repository, null when there is none
	 */
	private static DunesObject byId(String type, String id) throws DunesServerException, RemoteException {
		IVSOFactory repository = Bootstrap.getBean("repository", IVSOFactory.class);
		return "WorkflowToken".equals(type) ? repository.getWorkflowTokenForId(id)
				: "WorkflowInput".equals(type) ? repository.getWorkflowInputForId(id) : null;
	}

	/**
	 * @return whether the user is an administrator or the user of the object, or the object is an
	 *         input (or its content) that names him (see {@link InputStore#names})
	 */
	private static boolean isOwn(VSOUser user, Object object) throws DunesServerException, RemoteException {
		Object owned = object instanceof WorkflowInputContent
				? byId("WorkflowInput", ((WorkflowInputContent) object).getWorkflowInputId()) : object;
		return user.hasAdminRights() || user.getLdapLoginName().equals(userOf(owned))
				|| owned instanceof WorkflowInput && InputStore.names((WorkflowInput) owned, user);
	}

	/**
	 * @return the name of the user of the run or input (see the class), null for another object
	 */
	private static String userOf(Object object) throws DunesServerException, RemoteException {
		if (object instanceof WorkflowToken) {
			return ((WorkflowToken) object).getRunningUserName();
		}
		Object run = object instanceof WorkflowInput ? byId("WorkflowToken", ((WorkflowInput) object).getWorkflowTokenId())
				: object instanceof WorkflowTokenContent ? byId("WorkflowToken", ((WorkflowTokenContent) object).getWorkflowTokenId())
				: null;
		return run == null ? null : userOf(run);
	}

	/**
	 * @return the id of the object of the first model object argument of a restricted type, null
	 *         when there is none
	 */
	private static String target(AccessRightsRestricted restricted, Object[] args) {
		for (int i = 0; args != null && i < args.length; i++) {
			if (args[i] instanceof DunesObject && (restricted.restrictedTypes().length == 0
					|| Arrays.asList(restricted.restrictedTypes()).contains(((DunesObject) args[i]).getDunesObjectName()))) {
				DunesObject target = (DunesObject) args[i];
				return target instanceof AccessRights ? ((AccessRights) target).getOwnerId()
						: restricted.youngster() ? target.getParentObjectHandle().getId() : target.getId();
			}
		}
		return null;
	}

	/**
	 * @return the result without the objects the user may not see: a collection of those he may, or
	 *         null for an object he may not
	 */
	Object filter(VSOUser user, Method method, Object result) throws DunesServerException, RemoteException {
		AccessRightsFiltered filtered = method.getAnnotation(AccessRightsFiltered.class);
		if (filtered == null || filtered.allowAll() || (filtered.value() == AccessRightsActions.None && !filtered.sameUser())) {
			return result;
		}
		if (result instanceof DunesQueryResult && ((DunesQueryResult) result).getElements() != null) {
			DunesQueryResult found = (DunesQueryResult) result;
			List<?> kept = (List<?>) filter(user, method, found.getElements());
			return new DunesQueryResult(kept, found.getTotalCount() - found.getElements().size() + kept.size());
		}
		if (result instanceof Collection) {
			List<Object> kept = new ArrayList<Object>();
			for (Object object : (Collection<?>) result) {
				if (visible(user, filtered, object)) {
					kept.add(object);
				}
			}
			return kept;
		}
		return visible(user, filtered, result) ? result : null;
	}

	private boolean visible(VSOUser user, AccessRightsFiltered filtered, Object object)
			throws DunesServerException, RemoteException {
		if (!(object instanceof DunesObject)) {
			return true;
		}
		String type = ((DunesObject) object).getDunesObjectName();
		if ((filtered.sameUser() || Arrays.asList(filtered.sameUserRestrictedTypes()).contains(type)) && !isOwn(user, object)) {
			return false;
		}
		return filtered.value() == AccessRightsActions.None
				|| (filtered.restrictedTypes().length > 0 && !Arrays.asList(filtered.restrictedTypes()).contains(type))
				|| rights(((DunesObject) object).getId(), user).indexOf(letter(filtered.value())) >= 0;
	}

	/**
	 * @return the letter of the right, in the order of the actions: View, Inspect, Edit, Execute,
	 *         Admin
	 */
	private static char letter(AccessRightsActions action) {
		return "ricxa".charAt(action.ordinal() - 1);
	}

	// ----------------------------------------------------------------

	private static <O extends DunesObject> O stored(Map<String, O> objects, O object) throws DunesServerException {
		O stored = object.getId() == null ? null : objects.get(object.getId());
		if (stored == null) {
			throw new DunesServerException("No " + object.getDunesObjectName() + " of id '" + object.getId() + "'");
		}
		return stored;
	}

	private static String newId(DunesObject object) {
		if (object.getId() == null || object.getId().startsWith("pseudo:")) {
			object.setId(UUID.randomUUID().toString(), true);
		}
		return object.getId();
	}
}
