/*
 * Exposes a stored resource element to Rhino scripts as the script type "ResourceElement",
 * wrapping the model object held in m_dbObject. The name, description and mime type setters change
 * the model and then persist only the element's metadata through the factory. The two content
 * setters replace the bytes and the content size, then persist element and content together.
 * Methods that read content, history or category call loadContent first. Failures are rethrown as
 * EvaluatorException so that scripts see them as script errors.
 */
package ch.dunes.scripting.jsmodel;

import ch.dunes.io.FileHelper;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.fileattachment.MimeAttachment;
import ch.dunes.model.resource.ResourceElement;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.util.security.FileHandlerAccessRights;
import ch.dunes.util.security.FileHandlerAccessRightsFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.Iterator;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public class JSResourceElement extends JSObject {
	
	private static final long serialVersionUID = 1L;

	public static final String JS_NAME = "ResourceElement";
	
	/**
	 * Builds the script wrapper through the current Context by constructing the registered
	 * "ResourceElement" type with obj as its only argument, then attaches obj as the model object.
	 * A null obj yields null instead of a wrapper, and any failure during construction becomes an
	 * EvaluatorException. A Context must already be entered on the calling thread.
	 */
	public static JSObject createInstance(Scriptable scope, Object obj) throws EvaluatorException {
		
		if(obj == null){
			return null;
		}
		
		Context ctx = Context.getCurrentContext();
		JSObject myObject = null;
		
		try{
			Object[] args = new Object[]{obj};
			myObject = (JSObject)ctx.newObject(scope, JSResourceElement.JS_NAME, args);
			myObject.setModelObject(obj);
		} catch (Exception e){
			throw new EvaluatorException("Cannot create "+JSResourceElement.JS_NAME+" object : "+e);
		}
		
		return myObject;
	
	}

	@Override
	public String getClassName( ) {
		return JSResourceElement.JS_NAME;
	}

	/**
	 * Casts the wrapped model object, so it assumes that createInstance stored a ResourceElement.
	 */
	private ResourceElement getResourceElement(){
		return (ResourceElement)this.m_dbObject;
	}
	
	public String jsGet_name(){
		return getResourceElement().getName();
	}
	/**
	 * Persists with updateResourceElementOnly, so stored content is not rewritten. If the update
	 * throws, the in-memory name has already been changed.
	 */
	public void jsSet_name(String value){
		try {
			getResourceElement().setName(value);
			getFactory().updateResourceElementOnly(getResourceElement());
		} catch (Exception ex){
			throw new EvaluatorException("Unable to set name : "+ex.getMessage());
		}
	}
	
	public String jsGet_description(){
		return getResourceElement().getDescription();
	}
	public void jsSet_description(String value){
		try {
			getResourceElement().setDescription(value);
			getFactory().updateResourceElementOnly(getResourceElement());
		} catch (Exception ex){
			throw new EvaluatorException("Unable to set description : "+ex.getMessage());
		}
	}
	
	public String jsGet_version(){
		return getResourceElement().getVersion();
	}
	
	public String jsGet_mimeType(){
		return getResourceElement().getMimeType();
	}
	public void jsSet_mimeType(String value){
		try {
			getResourceElement().setMimeType(value);
			getFactory().updateResourceElementOnly(getResourceElement());
		} catch (Exception ex){
			throw new EvaluatorException("Unable to set mimeType : "+ex.getMessage());
		}
	}
	
	public long jsGet_contentSize(){
		return getResourceElement().getContentSize();
	}
	
	/**
	 * Loads content before reading the version history. Each history item is wrapped as a
	 * JSVersionHistoryItem in iteration order, and the resulting array is then wrapped itself for
	 * the script. An empty history gives an empty array.
	 */
	public Object jsGet_versionHistoryItems(){

		getResourceElement().loadContent();
		Collection<VersionHistoryItem> all = getResourceElement().getVersionHistory().getVersionHistoryItems();
		
		JSVersionHistoryItem[] result = new JSVersionHistoryItem[all.size()];
		
		int i = 0;
		Iterator<VersionHistoryItem> iter = all.iterator();
		while (iter.hasNext()) {
			VersionHistoryItem vhi = iter.next();
			result[i] = (JSVersionHistoryItem)Definitions.newScriptableObject(this, vhi);
			i++;
		}
		
		return Definitions.newScriptableObject(this, result); 
	}
	
	/**
	 * A null fileName is a no-op. The parent directory is created if it is missing, and write
	 * rights are then checked on that directory before the file is opened. The permission
	 * EvaluatorException is thrown inside the try, so the catch wraps it again under "Cannot write
	 * content to file".
	 */
	public void jsFunction_writeContentToFile(String fileName){
		
		if(fileName != null){
			getResourceElement().loadContent();
			try{
				String dir = FileHelper.getDirectory(fileName);
				if(new File(dir).exists() == false){
					FileHelper.createDirectoryStructure(dir);
				}
				if(!FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(new File(dir), FileHandlerAccessRights.Rights.write)){
					throw new EvaluatorException("Permission denied on file '"+fileName+"' , write not allowed");
				}
				
			
				FileOutputStream output = new FileOutputStream(fileName);
				output.write(((ResourceElement)this.m_dbObject).getResourceElementContent().getContent());
				output.flush();
				output.close();
			} catch (Exception ex){
				throw new EvaluatorException("Cannot write content to file '"+fileName+"' : "+ex);
			}
		}
		
	}
	
	/**
	 * Builds a new MimeAttachment from the element's name, mime type and loaded content bytes, and
	 * wraps it for the script. Nothing is persisted.
	 */
	public Object jsFunction_getContentAsMimeAttachment(){
		getResourceElement().loadContent();
		
		MimeAttachment mimeAttachment = new MimeAttachment();
		mimeAttachment.setName(getResourceElement().getName());
		mimeAttachment.setMimeType(getResourceElement().getMimeType());
		mimeAttachment.setContent(getResourceElement().getResourceElementContent().getContent());
		
		return Definitions.newScriptableObject(this, mimeAttachment);
	}
	
	public Object jsFunction_getResourceElementCategory( ) {
		getResourceElement().loadContent();
		
		ResourceElementCategory cat = getResourceElement().getResourceElementCategory();
		return Definitions.newScriptableObject(this, cat);
	}
	
	/**
	 * A null fileName is a no-op. After a read-rights check, the file is loaded as a
	 * MimeAttachment. A mimeType that is neither null nor undefined overrides the loaded type and
	 * must be a String, or the cast fails and is reported as a set-content error. The content size
	 * comes from file.length(), and element and content are then stored together.
	 */
	public void jsFunction_setContentFromFile(String fileName, Object mimeType){
		if(fileName != null){
			getResourceElement().loadContent();
			try{
			
				File file = new File(fileName);
				if(!FileHandlerAccessRightsFactory.getDefaultFileHandlerAccessRights().hasRights(file, FileHandlerAccessRights.Rights.read)){
					throw new EvaluatorException("Permission denied on file '"+fileName+"' , read not allowed");
				}
				
				MimeAttachment mimeAttachment = MimeAttachment.loadFromFile(file);
				
				if(mimeType != null && (mimeType instanceof Undefined) == false){
					mimeAttachment.setMimeType((String)mimeType);
				}
				
				getResourceElement().setMimeType(mimeAttachment.getMimeType());
				getResourceElement().getResourceElementContent().setContent(mimeAttachment.getContent());
				getResourceElement().setContentSize(file.length());
				
				getFactory().updateResourceElementWithContent(getResourceElement(), getResourceElement().getResourceElementContent());
				
				
			} catch (Exception ex){
				throw new EvaluatorException("Cannot set content from file '"+fileName+"' : "+ex);
			}
		}
	}
	
	/**
	 * A null or undefined argument is ignored. The argument is unwrapped with
	 * Definitions.toJavaObject, so both wrapped and plain attachments are accepted. The content
	 * size is the byte array length, or 0 when the content is null; for example, 12 bytes give
	 * size 12.
	 */
	public void jsFunction_setContentFromMimeAttachment(Object mimeAttachment){
		if(mimeAttachment != null && (mimeAttachment instanceof Undefined) == false){
			
			try{
			
				Object realObj = Definitions.toJavaObject(mimeAttachment);
				if((realObj instanceof MimeAttachment) == false){
					throw new EvaluatorException("Parameter 'mimeAttachment' is not a MimeAttachment");
				}
			
				getResourceElement().loadContent();
				
				getResourceElement().setMimeType(((MimeAttachment)realObj).getMimeType());
				byte[] content = ((MimeAttachment)realObj).getContent();
				
				getResourceElement().getResourceElementContent().setContent(content);
				getResourceElement().setContentSize(content != null ? content.length : 0L);
				
				getFactory().updateResourceElementWithContent(getResourceElement(), getResourceElement().getResourceElementContent());
				
				
			} catch (EvaluatorException ex){
				throw ex;
			} catch (Exception ex){
				throw new EvaluatorException("Cannot set content from mime attachment : "+ex);
			}
		}
	}
}
