/*
 * Converts between SDK plugin objects and their URI strings on the server side, and hands both
 * directions to SDKTypeConvertor_remote when the context is in remote mode. Parsing takes the type
 * and id from the URI, checks authorization when the context requires it and makes sure a module
 * session exists for the factory's session id. It then asks the type's finder for the object and
 * shapes the result according to the finder's linked script class. Formatting goes the other way:
 * it resolves the object's type, has the finder turn the object into a FinderResult and appends
 * that result's URI to the buffer.
 */
package ch.dunes.vso.sdk;

import ch.dunes.model.IObjectFactory;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.URIGenerator;
import ch.dunes.model.authorization.AuthorizationElementHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.SDKTypeConvertor_remote;
import ch.dunes.model.type.Convertor;
import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.type.ConvertorException;
import ch.dunes.model.type.NotAuthorizedConvertionException;
import ch.dunes.model.type.NotFoundObject;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.IPropertyBean;
import ch.dunes.util.MalformedURIException;
import ch.dunes.util.URI;
import ch.dunes.vso.sdk.api.IUserToken;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;

public class SDKTypeConvertor_server implements Convertor {

	private ModulesFactory moduleFactory;

	public SDKTypeConvertor_server(ModulesFactory moduleFactory) {
		this.moduleFactory = moduleFactory;
	}

	public Object toObject(String value, IObjectFactory factory,
			ConvertorContext context) throws ConvertorException {
		return doFind(value, factory, context);
	}

	/**
	 * Null input and a malformed URI both give null. A missing object gives a NotFoundObject that
	 * keeps the original string, so toString can write it back unchanged.
	 */
	private Object doFind(String value, IObjectFactory factory, ConvertorContext context)
			throws ConvertorException {
		if (value == null)
			return null;
		if (context.getMode()==ConvertorContext.Mode.Remote)
			return new SDKTypeConvertor_remote().toObject(value, factory, context);
		try {
			// The cast assumes the caller passes an IVSOFactory; a ClassCastException here ends up
			// in the generic branch as a ConvertorException.
			IVSOFactory vsoFactory = (IVSOFactory) factory;
			URI objectUri = new URI(value);
			String id = objectUri.getId();
			String type = objectUri.getDunesObjectName();
			checkAuthorized(type,id,vsoFactory,context);
			String sessionID = vsoFactory.getSessionID();
			SDKSession session = ensureSDKSession(vsoFactory, sessionID);
			SDKFinder finder = moduleFactory.getFinderForType(type);
			if (finder==null){
				throw new ConvertorException("Cannot convert to object , reason : finder not found for type : "+type);
			}
			String scriptClass = finder.getLinkedScriptClass();
			Object javaObject = finder.fetchObject(session, id);
			if (javaObject!=null){
				// Only a non-null result registers its finder, under the object's runtime class,
				// with the finder's module.
				finder.getModule().registerCachedFinderForClass(javaObject.getClass(),finder);
			}
			if (javaObject==null){
				return new NotFoundObject(type,value);
			}
			// The script class, compared case-insensitively, chooses the returned shape: null or
			// an unknown value gives the raw object, "FinderResult" the converted result, "name"
			// that result's name attribute, and "id" the id taken from the URI.
			if (scriptClass==null){
				return javaObject;
			}else if (scriptClass.equalsIgnoreCase("FinderResult")){
				return finder.convertToResult(javaObject);
			}else if (scriptClass.equalsIgnoreCase("name")){
				FinderResult finderResult = finder.convertToResult(javaObject);
				return finderResult.get("name");
			}else if (scriptClass.equalsIgnoreCase("id")){
				return id;
			}else{
				return javaObject;
			}
		} catch (MalformedURIException e) {
			//wrong uri, return null
			return null;
		}catch (ConvertorException e){
			// Rethrown as is so ConvertorExceptions raised above, such as the missing-finder case,
			// keep their message instead of being wrapped again below.
			throw e;
		}catch (Exception e) {
			throw new ConvertorException(
					"Cannot convert to object , reason : " + e.getMessage(), e);
		}
	}

	/**
	 * Creates the module session only when none is active for this id. An IVSOFactoryClient
	 * supplies its own token, and any other factory supplies the user's input token. The returned
	 * SDKSession is a new value keyed by the same id.
	 */
	private SDKSession ensureSDKSession(IVSOFactory vsoFactory, String sessionID)
			throws RemoteException, DunesServerException {
		if (!moduleFactory.hasActiveSession(sessionID)){
			IUserToken token=null;
			if (vsoFactory instanceof IVSOFactoryClient){
				//always use client token
				token=((IVSOFactoryClient)vsoFactory).getToken();
			}else{
				token=vsoFactory.getVSOUser().getInputUserToken();
			}
			moduleFactory.createSDKSession(sessionID,token);
		}
		return new SDKSession(sessionID);
	}


	public void toString(StringBuffer buffer, Object value,
			ConvertorContext context) throws ConvertorException {
		if (context.getMode()==ConvertorContext.Mode.Remote){
			new SDKTypeConvertor_remote().toString(buffer, value, context);
			return;
		}
		try{
			String type;
			// An IPropertyBean declares its own type. A FinderResult or NotFoundObject is written
			// directly, and any other class falls back to the shared converter's best match for
			// its class.
			if (value instanceof IPropertyBean) {
				type=((IPropertyBean) value).getType();
			} else if (value instanceof FinderResult) {//is already converted
				URI uri = URIGenerator.toUri(value);
				buffer.append(uri.toString());
				return;
			} else if (value instanceof NotFoundObject) {
				buffer.append(((NotFoundObject) value)
						.getOriginalStringRepresentation());
				return;
			} else	{
				type = TypeConverter.getSharedConverter().getBestMatchingTypeForClass(
						value.getClass());
			}
			// A class with no matching SDK type stops the conversion here.
			if (type==null){
				throw new ConvertorException("Unable to convert object, no sdk type defined for class : "+value);
			}
			SDKFinder finder = moduleFactory.getFinderForType(type);
			FinderResult fr;
			try {
				// Plugin failures while building the FinderResult are reported as
				// ConvertorException, with the object in the message.
				fr = finder.convertToResult(value);
				URI uri = URIGenerator.toUri(fr);
				buffer.append(uri.toString());
			} catch (SDKFinderException e) {
				throw new ConvertorException(
						"Unable to convert object, '"+value+"' plugin exception reason : "+e.getMessage());
			}

		}catch(ConvertorException e){
			throw e;
		} catch (UnsupportedEncodingException e) {
			// Encoding failures report only the value and keep neither the message nor the cause.
			throw new ConvertorException(
					"Unable to convert object : "+value);
		} catch (Exception e) {
			throw new ConvertorException(
					"Unable to convert object, '"+value+"' plugin unexcepted exception : "+e.getMessage());
		}
	}
	
	/**
	 * Runs only when the context asks for authorized objects. A denial raises
	 * NotAuthorizedConvertionException, and remote or server failures during the check become
	 * ConvertorException with the cause attached.
	 */
	protected void checkAuthorized(String type, String id, IVSOFactory factory, ConvertorContext context)
			throws ConvertorException {
		if (context.isAuthorizedOnly()) {
			try {
				if (!AuthorizationElementHelper.isAuthorized(factory, type,id)) {
					throw new NotAuthorizedConvertionException(
							"User is not authorized to use object of type '"+type+"' , with id '"+id+"'");
				}
			} catch (RemoteException e) {
				throw new ConvertorException("Unable to check authorization, reason : "+e.getMessage(),e);
			} catch (DunesServerException e) {
				throw new ConvertorException("Unable to check authorization, reason : "+e.getMessage(),e);
			}
		}
	}

}
