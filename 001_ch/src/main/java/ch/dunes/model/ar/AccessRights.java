/*
 * Holds one access-rights entry: a string of permission letters granted to an LDAP element,
 * attached to an owner object. Only the owner id, the LDAP distinguished name and the rights
 * string are kept as plain fields; the owner and the resolved LdapElement are transient.
 * getLdapElements resolves the element lazily from the stored name, using this object's factory or
 * else the owner's. It caches the result until invalidate clears it. setLdapElement and setOwner
 * keep the string keys in step with the objects they are given.
 */
package ch.dunes.model.ar;

import ch.dunes.log.IgnoredException;
import ch.dunes.login.ldap.LdapElement;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.users.IUserManagementFactory;
import ch.dunes.util.DunesServerException;

import java.rmi.RemoteException;

public class AccessRights extends DunesObject
{
	private static final long serialVersionUID = 1L;

	/** View permission */
	public static final char RIGHTS_VIEW = 'r'; 

	/** Execute permission */
	public static final char RIGHTS_EXECUTE = 'x'; 

	/** Inspect permission */
	public static final char RIGHTS_INSPECT = 'i'; 

	/** Edit permission */
	public static final char RIGHTS_EDIT = 'c'; 

	/** Administration permission */
	public static final char RIGHTS_ADMIN = 'a'; 

	/**
	 * RIGHTS holds all five letters in the same order as STRING_RIGHTS_ALL. PACKAGE_RIGHTS_ALL
	 * leaves out execute.
	 */
	public static final char[] RIGHTS = new char[] { RIGHTS_VIEW, RIGHTS_EXECUTE, RIGHTS_INSPECT, RIGHTS_EDIT, RIGHTS_ADMIN };
	public static final char[] PACKAGE_RIGHTS_ALL = new char[] { RIGHTS_VIEW, RIGHTS_INSPECT, RIGHTS_EDIT, RIGHTS_ADMIN };

	public static final String STRING_RIGHTS_ALL = "rxica";

	/**
	 * These fields are not serialized, so after deserialization the element has to be looked up
	 * again from ldapNamespace.
	 */
	private transient LdapElement ldapElement;
	private transient IAccessRightsOwner owner;
	private String ownerId;
	private String ldapNamespace;
	private String rights;

	public AccessRights(String id)
	{
		super(id);
	}

	public AccessRights(IObjectFactory factory, String id)
	{
		super(factory, id);
	}

	@Override
	public String getDunesObjectName()
	{
		return "AccessRights";
	}

	@Override
	public void invalidate()
	{
		// Only the cached element is dropped and the namespace stays, so the next getLdapElements
		// call looks it up afresh.
		ldapElement = null;
	}

	/**
	 * LDAP namespace (distinguished name) of the LdapElement
	 */
	public String getLdapNamespace()
	{
		return ldapNamespace;
	}

	public void setLdapNamespace(String ldapNS)
	{
		this.ldapNamespace = ldapNS;
	}

	public String getOwnerId()
	{
		return ownerId;
	}

	public void setOwnerId(String ownerId)
	{
		this.ownerId = ownerId;
	}

	public LdapElement getLdapElements()
	{
		if (ldapElement == null)
		{
			try
			{
				IUserManagementFactory factory = (IUserManagementFactory) this.getFactory();
				// The owner's factory is used only when this object has none and the owner's
				// factory implements IUserManagementFactory.
				if (factory == null && getOwner() != null)
				{
					if (getOwner().getFactory() instanceof IUserManagementFactory)
					{
						factory = (IUserManagementFactory) getOwner().getFactory();
					}
				}

				// If neither source gives a factory, the result is null and stays uncached, so
				// later calls try again.
				ldapElement = factory != null ? factory.getLdapElement(ldapNamespace) : null;
			}
			catch (DunesServerException e)
			{
				// A failed lookup is not passed on; the caller gets null and the next call tries
				// again.
				IgnoredException.ignore(e);
				ldapElement = null;
			}
			catch (RemoteException e)
			{
				IgnoredException.ignore(e);
				ldapElement = null;
			}
		}
		return ldapElement;
	}

	public void setLdapElement(LdapElement elm)
	{
		ldapElement = elm;
		if (elm != null)
		{
			// Copying the distinguished name lets the element be found again after invalidate.
			ldapNamespace = elm.getDistinguishedName();
		}
		else
		{
			ldapNamespace = null;
		}
	}

	public String getRights()
	{
		return rights;
	}

	public void setRights(String rights)
	{
		this.rights = rights;
	}

	public IAccessRightsOwner getOwner()
	{
		return owner;
	}

	public void setOwner(IAccessRightsOwner owner)
	{
		if (owner != null)
		{
			// ownerId follows the owner's id, and passing null clears both.
			this.ownerId = owner.getId();
		}
		else
		{
			this.ownerId = null;
		}
		this.owner = owner;
	}

	@Override
	public IAccessRightsOwner getAccessRightsParent()
	{
		return null;
	}

	@Override
	public ModelObjectHandle getParentObjectHandle()
	{
		return null;
	}

}
