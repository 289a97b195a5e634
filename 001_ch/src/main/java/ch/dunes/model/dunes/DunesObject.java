package ch.dunes.model.dunes;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.AlreadyRegisteredException;
import ch.dunes.model.IModelObject;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.ModelObjectHandle;
import ch.dunes.model.ModelObjectRelationToMany;
import ch.dunes.model.NotRegisteredException;
import ch.dunes.model.ar.AccessRights;
import ch.dunes.model.ar.IAccessRightsFactory;
import ch.dunes.model.ar.IAccessRightsOwner;
import ch.dunes.util.DunesServerException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DunesObject implements IModelObject, Serializable, IAccessRightsOwner {
	/**
	 * Transient, so after deserialization this field is null until something assigns it again.
	 */
	transient protected Logger log = LoggerFactory.getLogger(this.getClass());

	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so it is null after deserialization; getAccessLock() recreates it on demand.
	 */
	private transient Object accessLock = new Object();
	private transient IObjectFactory m_factory;
	private final ModelObjectRelationToMany<AccessRights> accessRights = new ModelObjectRelationToMany<AccessRights>();
	private String m_id;
	private transient String fileSystemPath;

	public DunesObject(String id) {
		 this(null, id) ;
	}

	public String getName(){
		return getId();
	}

	public DunesObject(IObjectFactory factory, String id) {
		this.m_id = id;
		this.m_factory = factory;
	}

	protected Object getAccessLock() {
		// Rebuilds the lock lost by deserialization, since field initializers do not run then.
		if (accessLock == null) accessLock = new Object();
		return accessLock;
	}

	/**
	 * The id of the object.
	 */
	@Override
	public String getId() {
		return m_id;
	}

	/**
	 * The factory of this object, or <code>null</code> if the object
	 * has no factory.
	 *
	 */
	@Override
	public IObjectFactory getFactory() {
		return m_factory;
	}

	/**
	 * Register the object at the given <code>factory</code>
	 * 
	 * If the object is already registered at another factory, an
	 * {@link AlreadyRegisteredException} is thrown. Errors reported by the
	 * factory while registering are ignored.
	 *
	 * @throws AlreadyRegisteredException if
	 *             the object has already been registered at a different
	 *             factory.
	 */
	@Override
	public void register(IObjectFactory factory) throws AlreadyRegisteredException {
		// Re-registering at the same factory is allowed; only a different factory is rejected.
		if (m_factory != null && factory != m_factory)
			throw new AlreadyRegisteredException(getId());

		try {
			factory.registerObject(this);
		} 
		catch (RemoteException e1) {
			IgnoredException.ignore(e1);
		}
		catch (DunesServerException e1) {
			IgnoredException.ignore(e1);
		}

		// The factory is recorded even when registerObject failed, so a later call with another
		// factory is rejected.
		m_factory = factory;
	}

	public void setFactory(IObjectFactory factory) {
		m_factory = factory;
	}

	/**
	 * Unregister the object from the factory.
	 * 
	 * If the object has no factory, the call is ignored. Errors reported by
	 * the factory while unregistering are ignored.
	 */
	@Override
	public void unregister() throws NotRegisteredException {
		try {
			// The factory reference is kept after unregistering, so register() with a different
			// factory still throws.
			if (m_factory != null)
				m_factory.unregisterObject(this);
		} 
		catch (RemoteException e) {
			IgnoredException.ignore(e);
		}
		catch (DunesServerException e) {
			IgnoredException.ignore(e);
		}
	}

	/**
	 * Type name used in the handle of this object.
	 *
	 */
	public abstract String getDunesObjectName() ;

	@Override
	public void reloadFrom(IModelObject other) {

	}

	@Override
	public void invalidateAccessRights() {
		this.accessRights.invalidate();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<AccessRights> getAccessRights() {
		// Holds the relation's monitor so concurrent callers load the rights only once.
		synchronized (accessRights) {
			if (accessRights.needLoading()) {
				try {
					// Assumes the factory implements IAccessRightsFactory; any failure, including
					// a cast failure or a null factory, is swallowed and the current elements are
					// returned.
					accessRights.setElements((List<AccessRights>) ((IAccessRightsFactory) getFactory()).getAccessRights(getId()));
					Iterator<AccessRights> iter = accessRights.getElements().iterator();
					while (iter.hasNext()) {
						AccessRights ar = iter.next();
						// Each loaded entry is pointed back at this object as its owner.
						ar.setOwner(this);
					}
				} catch (Exception ex) {
					// ignore errors
					IgnoredException.ignore(ex);
				}
			}
			return accessRights.getElements();
		}
	}

	@Override
	public IAccessRightsOwner getAccessRightsParent() {
	  // Factories of other types give no parent, so null is returned.
	  if (getFactory() instanceof IDunesObjectFactory) {
		 try {
			return ((IDunesObjectFactory) getFactory()).getServerObject();
		} 
		 catch (RemoteException e) {
					IgnoredException.ignore(e);
		} 
			 catch (DunesServerException e) {
					IgnoredException.ignore(e);
		 }
	  }
	  return null;
	}

	@Override
	public ModelObjectHandle getObjectHandle() {
		return new ModelObjectHandle(getDunesObjectName(), getId());
	}

	public ModelObjectHandle getParentObjectHandle() {
		// Every object reports the same fixed root handle as its parent unless a subclass
		// overrides this.
		return new ModelObjectHandle("VSOServer", "_ROOT");
	}

	@Override
	public ModelObjectHandle getParentObjectHandle(Object context) {
		return getParentObjectHandle();
	}


	/**
	 * Invalidate all relations
	 *
	 *
	 */
	@Override
	public void invalidate() {
		accessRights.invalidate();
	}


	public void setId(final String id) {
		// The id can be set only once; use setId(id, true) to replace it.
		if (m_id != null) {
			throw new UnsupportedOperationException("Unable to re-set id");
		}
		this.m_id = id;
	}


	public String getFileSystemPath() {
		return this.fileSystemPath;
	}


	public void setFileSystemPath(String fileSystemPath) {
		this.fileSystemPath = fileSystemPath;
	}

	public void setId(String id, boolean force) {

		// With force the existing id is overwritten without the once-only check.
		if (force) {
			m_id = id;
		} else {
			setId(id);
		}
	}

}
