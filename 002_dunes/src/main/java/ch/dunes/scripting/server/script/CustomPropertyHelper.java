/*
 * Runs static queries over stored CustomProperty records, where each record is keyed by its
 * owner's id and type plus a property key. Callers first turn a scripting object into a Holder
 * through createHolder(), which serialises the object to a URI with the shared TypeConverter and
 * keeps only the URI's id and object name. The lookups then build equality filters joined with AND
 * and run them through the factory's findForQuery on the CustomProperty type. They return the
 * first match, key arrays, owners, owner URIs or the raw element list.
 */
package ch.dunes.scripting.server.script;

import ch.dunes.log.IgnoredException;
import ch.dunes.model.CustomProperty;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.UnsupportedTypeException;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;
import ch.dunes.query.QueryAnd;
import ch.dunes.query.QueryElement;
import ch.dunes.query.QueryExpressionEqual;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Vector;

public class CustomPropertyHelper {
	public static CustomProperty fetchCustomProperty(IVSOFactory factory, Holder holder, String key)
		throws RemoteException, DunesServerException {
		QueryElement	elm1,elm2,elm3;
		elm1 = new QueryExpressionEqual("refObjId", holder.id);
		elm2 = new QueryAnd(elm1, new QueryExpressionEqual("refObjType", holder.type));
		// The filter nests as ((refObjId = id AND refObjType = type) AND propKey = key).
		elm3 = new QueryAnd(elm2, new QueryExpressionEqual("propKey", key));
		
		DunesQuery query = new DunesQuery(elm3);
		DunesQueryResult result = factory.findForQuery("CustomProperty", query);
		
		// If several records match, only the first in result order is returned; if none match, the
		// method returns null.
		if ( result.getElements() != null && result.getElements().size() > 0 ) {
			return (CustomProperty) result.getElements().get(0);
		} else {
			return null;
		}
	}
	
	public static String[] getAllKeys(IVSOFactoryClient factory, Holder holder) 
		throws RemoteException, DunesServerException {
		QueryElement	elm1,elm2;
		elm1 = new QueryExpressionEqual("refObjId", holder.id);
		elm2 = new QueryAnd(elm1, new QueryExpressionEqual("refObjType", holder.type));
		
		DunesQuery query = new DunesQuery(elm2);
		DunesQueryResult result = factory.findForQuery("CustomProperty", query);
		
		// A null element list gives an empty array. Keys are copied in result order, and
		// duplicates are kept.
		if ( result.getElements() == null ) {
			return new String[] {};
		} else {
			Vector<String> keys = new Vector<String>();
			for ( Object obj : result.getElements() ) {
				CustomProperty cp = ((CustomProperty)obj);
				keys.add(cp.getKey());
			}
			String[] ret = new String[keys.size()];
			keys.toArray(ret);
			return ret;
		}
	}
	
	public static Vector getObjectsWithCustomPropertyKey(IVSOFactoryClient factory, String key)
		throws RemoteException, DunesServerException {
	
		QueryElement	elm;
		elm = new QueryExpressionEqual("propKey", key);
		
		DunesQuery query = new DunesQuery(elm);
		DunesQueryResult result = factory.findForQuery("CustomProperty", query);
		if ( result.getElements() == null ) {
			return new Vector();
		} else {
			Vector values = new Vector();
			for ( Object obj : result.getElements() ) {
				CustomProperty cp = ((CustomProperty)obj);
				cp.invalidate(); // avoid cache
				// An owner appears once for each matching record, so an owner with two records
				// under this key appears twice.
				values.add(cp.getOwner());
			}	
						
			return values;
		}
	}
	
	public static String[] getObjectsURIWithCustomPropertyKey(IVSOFactoryClient factory, String key)
		throws RemoteException, DunesServerException {
	
		QueryElement	elm;
		elm = new QueryExpressionEqual("propKey", key);
		
		DunesQuery query = new DunesQuery(elm);
		DunesQueryResult result = factory.findForQuery("CustomProperty", query);
		if ( result.getElements() == null ) {
			return new String[] {};
		} else {
			List<String> values = new Vector<String>();
			for ( CustomProperty customProperty : (List<CustomProperty>) result.getElements() ) {
				// Each URI is built from the record's stored owner type and id through
				// URIGenerator.
				values.add(URIGenerator.toUri(customProperty.getOwnerType(), customProperty.getOwnerId()).toString())	;
			}			
			String[] ret = new String[values.size()]; 
			values.toArray(ret);
			return ret;
		}
	}
	
	public static List getAllCustomPropertyForObject(IVSOFactoryClient factory, Holder holder) 
		throws RemoteException, DunesServerException {
		QueryElement	elm1,elm2;
		elm1 = new QueryExpressionEqual("refObjId", holder.id);
		elm2 = new QueryAnd(elm1, new QueryExpressionEqual("refObjType", holder.type));
		
		DunesQuery query = new DunesQuery(elm2);
		DunesQueryResult result = factory.findForQuery("CustomProperty", query);
		// Unlike the key and owner lookups, this method returns the element list as is, even when
		// it is null.
		return result.getElements();	
	}
	
	public static List getAllCustomPropertyForType(IVSOFactoryClient factory, String type) 
		throws RemoteException, DunesServerException {
		QueryElement	elm1;
		elm1 = new QueryExpressionEqual("refObjType", type);
		
		DunesQuery query = new DunesQuery(elm1);
		DunesQueryResult result = factory.findForQuery("CustomProperty", query);
		return result.getElements();	
	}	
	
	public static Holder createHolder(Object target) throws UnsupportedEncodingException, UnsupportedTypeException, ConvertorException {
		String type = TypeConverter.getSharedConverter().getBestMatchingTypeForObject(target);
		// A target with no known type is reported as UnsupportedEncodingException, the same
		// exception used below for an unparsable URI.
		if (type == null) throw new UnsupportedEncodingException("No type found") ;
		StringBuffer buff = new StringBuffer() ;
		TypeConverter.getSharedConverter().toString(buff, type, target, new ConvertorContext());
		
		String uriString = buff.toString();
		try {
			// The Holder keeps only the URI's id and object name; the rest of the serialised form
			// is dropped.
			URI uri = new URI(uriString) ;
			return new Holder(uri);
		} catch (MalformedURIException e) {
			IgnoredException.ignore(e);
			throw new UnsupportedEncodingException("Not convertible") ;
		}		
	}
	
	/**
	 * Identifies a property owner by the two values that the owner-based queries here filter on,
	 * refObjId and refObjType.
	 */
	public static class Holder {
		public String id, type;
		
		public Holder(URI uri) {
			this.id = uri.getId();
			this.type = uri.getDunesObjectName();			
		}
	}
}
