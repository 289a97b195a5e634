/*
 * Wraps one element entry read from a package file together with its category path and version
 * history, and turns its stored content back into a model object. PackageFileManager.readContent
 * builds these through fromElement and then sets the category stack and history it found in
 * companion entries. Setting the category stack also recomputes the display string.
 * createDunesObject picks a reader from the type string and attaches a version history to any
 * versionable result. Of the version accessors, only the history ones are supported; the others
 * throw.
 */
package ch.dunes.model.pkg.impexp;

import ch.dunes.io.MultipleObfuscatedFileEntryElement;
import ch.dunes.io.MultipleObfuscatedFileEntryInfo;
import ch.dunes.log.IgnoredException;
import ch.dunes.model.IObjectFactory;
import ch.dunes.model.XmlModelReader;
import ch.dunes.model.configuration.XmlConfigurationElementContentReader;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.xml.XmlPolicyContentReader;
import ch.dunes.model.dunes.xml.XmlScriptModuleReader;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.resource.ResourceElementUnarchiver;
import ch.dunes.model.workflow.XmlWorkflowContentReader;

import java.io.IOException;

public class PackageElementEntry extends MultipleObfuscatedFileEntryInfo implements IVersionable {
	
	private static final long serialVersionUID = 1L;

	private CategoryElement[] categoryStack;
	private String categoryDisplay;
	
	private VersionHistory versionHistory;
	
	public PackageElementEntry(String type, String id) {
		super(type,id);
	}

	public String getCategoryDisplay() {
		return this.categoryDisplay;
	}
	
	/**
	 * Copies the content bytes, the legacy string and all properties of the read element and keeps
	 * its type and id, so this entry can replace the element in the list that readContent returns.
	 */
	public static PackageElementEntry fromElement(MultipleObfuscatedFileEntryElement elm) {
		PackageElementEntry entry=new PackageElementEntry(elm.getType(),elm.getId());
		entry.setContentAsData(elm.getContentAsData());
		entry.setLegacyStringContent(elm.getLegacyString());
		entry.addProperties(elm.getProperties());
		return entry;
	}
	
	/**
	 * @return the categoryStack
	 */
	public CategoryElement[] getCategoryStack() {
		return this.categoryStack;
	}

	/**
	 * @param categoryStack the categoryStack to set
	 */
	public void setCategoryStack(CategoryElement[] categoryStack) {
		this.categoryStack = categoryStack;
		this.computeDisplay();
	}	
	
	/**
	 * Joins category names root-first with " / ": the stack [A, B] gives "A / B", and a null or
	 * empty stack gives an empty string.
	 */
	private void computeDisplay() {
		StringBuffer buffer=new StringBuffer();
		if (this.categoryStack!=null) {
			for (int i=0;i<this.categoryStack.length;i++) {
				CategoryElement cat=this.categoryStack[i];
				buffer.append(cat.getName());
				if (i<this.categoryStack.length-1)
					buffer.append(" / ");
			}
		}
		this.categoryDisplay=buffer.toString();
	}
	
	

	/* (non-Javadoc)
	 * @see ch.dunes.model.dunes.IVersionable#getVersionHistory()
	 */
	public VersionHistory getVersionHistory() {
		return this.versionHistory;
	}

	/* (non-Javadoc)
	 * @see ch.dunes.model.dunes.IVersionable#setVersionHistory(ch.dunes.model.dunes.VersionHistory)
	 */
	public void setVersionHistory(VersionHistory value) {
		this.versionHistory=value;
	}

	protected DunesObject createDunesObject() {
		DunesObject result=null;
		XmlModelReader xmlReader=null;
		
		// Type strings are compared exactly, including case; an unknown type leaves both the
		// reader and the result null, so the method returns null.
		if (this.getType().equals("PolicyTemplate")) {
			xmlReader=new XmlPolicyContentReader();
		} else if (this.getType().equals("Workflow")) {
			xmlReader=new XmlWorkflowContentReader();
		} else if (this.getType().equals("ScriptModule")) {
			xmlReader=new XmlScriptModuleReader();
		} else if (this.getType().equals("ConfigurationElement")) {
			xmlReader=new XmlConfigurationElementContentReader();
		} else if (this.getType().equals("ResourceElement")){
			// Resource elements are rebuilt from the raw bytes instead of the XML text; an
			// IOException is swallowed and leaves the result null.
			try {
				ResourceElementUnarchiver unarchiver=new ResourceElementUnarchiver();
				result=unarchiver.unarchiveResourceElement(this.getContentAsData());
			} catch (IOException e) {
				IgnoredException.ignore(e);
			}
		}
		
		if (xmlReader!=null) {
			result=(DunesObject) xmlReader.readFromXml(this.getContentAsString());
		}
		// A versionable result always gets a history: this entry's own if one was set, otherwise a
		// new VersionHistory(null).
		if (result instanceof IVersionable) {
			VersionHistory vh=this.getVersionHistory();
			if (vh==null)
				vh=new VersionHistory(null);
			((IVersionable) result).setVersionHistory(vh);
		}		
		return result;
	}

	/* (non-Javadoc)
	 * @see ch.dunes.model.dunes.IVersionable#loadVersionHistory(ch.dunes.model.IObjectFactory)
	 */
	public void loadVersionHistory(IObjectFactory factory) {
		// do nothing here	
	}

	/**
	 * Reports the entry type as the object name, for example "Workflow".
	 */
	public String getDunesObjectName() {
		return this.getType();
	}

  /**
   * Throws on every call; this entry carries only the version history, not a version string.
   */
  public String getVersion() {
    throw new UnsupportedOperationException();
  }

  public void setVersion(String version) {
    throw new UnsupportedOperationException();
  }

  public String getVersionContent() {
    throw new UnsupportedOperationException();
  }
}
