/*
 * Holds one member of a package as a URI plus a source category, and turns that URI back into a
 * live object only when asked. setObject and the Object constructor reduce an object to its URI.
 * loadObject and getObject resolve the URI through an object factory once and cache the result, a
 * null result included. getObject needs setPackage to have been called first, because it asks the
 * owning package for its factory.
 */
package ch.dunes.model.pkg;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IPackageable;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageElement {
    private Logger log = LoggerFactory.getLogger(getClass());
    
    private URI m_uri;

    private String m_srcCategory;

    /**
     * True once a fetch has been attempted, whether or not it found an object, so later calls
     * return the cached value instead of asking the factory again.
     */
    private boolean m_objectFetched;
    private IPackageable m_object;

    private Package m_package;

    public PackageElement() {
    }

    /**
     * Keeps only the URI derived from o, so getObject later resolves a fresh object from that URI
     * rather than returning o.
     */
    public PackageElement(Object o) throws UnsupportedEncodingException {
        setObject(o);
    }

    public PackageElement(URI uri) throws UnsupportedEncodingException {
        m_objectFetched = false;
        setUri(uri);
    }

    public URI getUri() {
        return m_uri;
    }

    public void setUri(URI value) {
        m_uri = value;
    }

    public String getSourceCategory() {
        return m_srcCategory;
    }

    public void setSourceCategory(String value) {
        m_srcCategory = value;
    }

    /**
     * Factory failures are swallowed and leave m_object unchanged, which is null on a first
     * attempt. The flag is still set, so a failed lookup is never retried on this instance.
     */
    public void loadObject(IObjectFactory factory) {
        if (m_objectFetched == false) {
            try {
                m_object = fetchObject(factory);
            } catch (RemoteException e) {
                IgnoredException.ignore(e);
            } catch (DunesServerException e) {
                IgnoredException.ignore(e);
            }
            if (m_object == null) {
                log.debug("Package cannot fetch Object with URI : " + getUri());
            }
            m_objectFetched = true;
        }
    }

    public IPackageable getObject() {
        if (m_objectFetched == false) {
            // getPackage() must already be set here; calling getFactory on a null package throws
            // NullPointerException.
            loadObject(getPackage().getFactory());
        }
        return m_object;
    }

    /**
     * Returns null when no package or URI is set, or when the resolved object is not an
     * IPackageable. A null factory argument falls back to the package's own factory.
     */
    private IPackageable fetchObject(IObjectFactory factory) throws RemoteException, DunesServerException {
        IPackageable result = null;
        Object o = null;

        if ((getPackage() != null) && (m_uri != null)) {
            if (factory == null) {
                factory = getPackage().getFactory();
            }
            o = URIGenerator.fromUri(m_uri, factory, ConvertorContext.SERVER_CONTEXT);
        }

        if (o instanceof IPackageable) {
            result = (IPackageable) o;
        }

        return result;
    }

    public Package getPackage() {
        return m_package;
    }

    public void setPackage(Package value) {
        m_package = value;
    }

    /**
     * A null object clears the URI. The fetched flag and any cached object stay as they are.
     */
    public void setObject(Object o) throws UnsupportedEncodingException {
        if (o != null) {
            m_uri = URIGenerator.toUri(o);
        } else {
            m_uri = null;
        }
    }
}
