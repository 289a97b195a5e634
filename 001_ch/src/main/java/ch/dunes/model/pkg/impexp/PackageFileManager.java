/*
 * Writes model packages into the parent manager's multi-entry file format and reads them back as
 * import descriptions. writePackage stores the package name, id and description as properties. For
 * each packaged workflow, policy template or script module it then adds an XML content entry, a
 * category entry and a version history entry, all keyed by the element id. readContent reverses
 * this in two passes: it first collects category and history entries by id, then turns each
 * element entry into a PackageElementEntry carrying them. readAndCreatePackageImport builds a
 * PackageImport from that list and the package properties.
 */
package ch.dunes.model.pkg.impexp;

import ch.dunes.crypto.KeyStoreManager;
import ch.dunes.io.MultipleObfuscatedFileEntry;
import ch.dunes.io.MultipleObfuscatedFileEntryElement;
import ch.dunes.io.MultipleObfuscatedFileEntryInfo;
import ch.dunes.io.MultipleObfuscatedFileManager;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.XmlModelWriter;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.xml.XmlPolicyContentWriter;
import ch.dunes.model.dunes.xml.XmlScriptModuleWriter;
import ch.dunes.model.pkg.CategoryElement;
import ch.dunes.model.pkg.PackageElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.XmlWorkflowContentWriter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.URI;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PackageFileManager extends MultipleObfuscatedFileManager {

	public PackageFileManager(KeyStoreManager keyStoreManager) {
		super(keyStoreManager);

	}

	@Override
	protected String getContentName() {
		return "package";
	}


	/**
	 * Properties are set on this manager before writeContent is called at the end, and all entries
	 * are gathered into one list so they are written in a single call.
	 */
	public void writePackage(OutputStream output,ch.dunes.model.pkg.Package pkg,IVSOFactory factory) throws IOException, DunesServerException {
		Vector<MultipleObfuscatedFileEntry> entries=new Vector<MultipleObfuscatedFileEntry>();
		this.setProperty("package-name", pkg.getName());
		this.setProperty("package-id",pkg.getId());
		this.setProperty("package-description", pkg.getDescription());
		pkg.loadContent(factory);
		Collection elements=pkg.getPackageElements();
		Iterator iter=elements.iterator();
		while (iter.hasNext()) {
			PackageElement pe=(PackageElement) iter.next();
			URI uri=pe.getUri();
			// Each element's object is loaded through the factory; an element whose object stays
			// null adds no entries and no category property.
			pe.loadObject(factory);
			Object obj=pe.getObject();
			if (obj!=null) {
				CategoryElement[] categories=null;
				XmlModelWriter writer=null;
				// Only these three types get a writer and a category stack; any other object
				// yields no content or category entry, though a versionable one still gets a
				// history entry.
				if (obj instanceof Workflow) {
					writer=new XmlWorkflowContentWriter();
					((Workflow) obj).loadContent(factory);
					categories = PackageFileManager.getCategoriesStack((Workflow) obj,factory);
				} else if (obj instanceof PolicyTemplate) {
					writer=new XmlPolicyContentWriter();
					((PolicyTemplate) obj).loadContent(factory);
					categories=PackageFileManager.getCategoriesStack((PolicyTemplate)obj,factory);
				} else if (obj instanceof ScriptModule) {
					writer=new XmlScriptModuleWriter();
					((ScriptModule) obj).loadContent(factory);
					categories=PackageFileManager.getCategoriesStack((ScriptModule)obj,factory);
				}
				if (writer!=null) {
					String content=writer.writeAsXml(obj);	
					// The entry type and id come from the element URI; the id is the key that
					// readContent later uses to link content, category and history entries.
					MultipleObfuscatedFileEntry entry = new MultipleObfuscatedFileEntryElement(uri.getDunesObjectName(),uri.getId());
					entry.setContentAsString(content);
					entries.add(entry);
				}
				// The property keeps only the deepest category name, for example "B" for the stack
				// [A, B], while the category entry keeps the whole stack.
				if ((categories!=null) && (categories.length>0)) {
					// add the lowest level category to the package properties
					this.setProperty(uri.getId()+"-category", categories[categories.length-1].getName());

					PackageCategoryEntry catEntry=new PackageCategoryEntry(uri.getId());
					catEntry.setCategoryStack(categories);
					((Vector) entries).add(catEntry);
				}
				if (obj instanceof IVersionable) {
					((IVersionable)obj).loadVersionHistory(factory);
					VersionHistory history=((IVersionable)obj).getVersionHistory();
					// A history entry is written only when a history exists, and its item content
					// is loaded before it is put into the entry.
					if (history!=null) {
						history.loadItemsContent();
						PackageVersionHistoryEntry verEntry=new PackageVersionHistoryEntry(uri.getId());
						verEntry.setVersionHistory(history);
						((Vector) entries).add(verEntry);
					}
				}
			}		
		}
		this.writeContent(output, entries);
	}

	/**
	 * Walks from the workflow's own category up through its parents until the factory returns
	 * null, inserting each one at index 0 so the array is root-first: for root R with child C
	 * holding the workflow, the loop meets C then R and returns [R, C]. No category gives an empty
	 * array.
	 */
	public static CategoryElement[] getCategoriesStack(Workflow workflow,
			IVSOFactory factory) throws RemoteException,
			DunesServerException {
		Vector<CategoryElement> all=new Vector<CategoryElement>();
		// Load category stack
		for (WorkflowCategory cat = factory.getWorkflowCategory(workflow); cat != null; cat = factory
				.getParentWorkflowCategory(cat)) {
			all.insertElementAt(new CategoryElement(cat),0);
		}

		CategoryElement[] result=new CategoryElement[all.size()];
		all.toArray(result);
		return result;
	}

	/**
	 * The same root-first walk, applied to policy template categories.
	 */
	public static CategoryElement[] getCategoriesStack(PolicyTemplate policyTemplate,IVSOFactory factory) throws RemoteException, DunesServerException {
		Vector<CategoryElement> all=new Vector<CategoryElement>();

		for (PolicyTemplateCategory cat = factory.getPolicyTemplateCategory(policyTemplate); cat != null; cat = factory.getParentPolicyTemplateCategory(cat)) {
			all.insertElementAt(new CategoryElement(cat),0);
		}

		CategoryElement[] result=new CategoryElement[all.size()];
		all.toArray(result);
		return result;
	}
	/**
	 * Script modules get no parent walk: the result always has exactly one element, built from the
	 * module's category.
	 */
	public static CategoryElement[] getCategoriesStack(ScriptModule scriptModule,IVSOFactory factory) throws RemoteException, DunesServerException {
		ScriptModuleCategory cat = factory.getScriptModuleCategory(scriptModule);
		return new CategoryElement[]{new CategoryElement(cat)};
	}
	
	@Override
	public List<MultipleObfuscatedFileEntry> readContent(InputStream input) throws IOException {
		// The parent read returns all entries; the per-element "<id>-category" properties are
		// looked up only after it.
		List<MultipleObfuscatedFileEntry> entries=super.readContent(input);
		Vector<MultipleObfuscatedFileEntry> realEntries=new Vector<MultipleObfuscatedFileEntry>();
		Hashtable<String,CategoryElement[]> categoryStackTable=new Hashtable<String,CategoryElement[]>();
		Hashtable<String,VersionHistory> versionHistoryStackTable=new Hashtable<String,VersionHistory>();
		
		Iterator iter=entries.iterator();
		while (iter.hasNext()) {
			MultipleObfuscatedFileEntry entry=(MultipleObfuscatedFileEntry)iter.next();
			if ((Object) entry instanceof MultipleObfuscatedFileEntryInfo) {
				MultipleObfuscatedFileEntryInfo info=(MultipleObfuscatedFileEntryInfo)(Object)entry;
				// Category and history entries are recognised by type, ignoring case; a later
				// entry with the same id replaces an earlier one in the table.
				if (info.getType().equalsIgnoreCase(PackageCategoryEntry.CATEGORY_NAME)) {
					// load category stack
					String xmlContent=info.getContentAsString();
					CategoryElement[] cats=PackageCategoryEntry.parseXml(xmlContent);
					categoryStackTable.put(entry.getId(), cats);
				}
				if (info.getType().equalsIgnoreCase("VersionHistory")) {
					// load version history
					String xmlContent=info.getContentAsString();
					VersionHistory vh=PackageVersionHistoryEntry.parseXml(xmlContent);
					// Hashtable rejects null values, so a history that parsed to null is skipped
					// instead of stored.
					if (vh!=null)
						versionHistoryStackTable.put(entry.getId(),vh);
				}
			}				
		}

		iter=entries.iterator();
		while (iter.hasNext()) {
			MultipleObfuscatedFileEntry entry=(MultipleObfuscatedFileEntry)iter.next();
			
			// Only element entries are returned; the category and history entries were consumed in
			// the first pass.
			if (entry instanceof MultipleObfuscatedFileEntryElement) {
				PackageElementEntry newEntry=PackageElementEntry.fromElement((MultipleObfuscatedFileEntryElement)entry);
				// set categories and version history
				String cat=this.getProperty(entry.getId()+"-category");
				// The reader's owner, when known, is copied onto every returned entry as the
				// "owner" property.
				if (this.getOwner()!=null)
					newEntry.setProperty("owner", this.getOwner());
				
				// The full stored stack wins; without it, the single deepest name from the
				// property becomes a one-level stack.
				if (categoryStackTable.get(entry.getId())!=null) {
					newEntry.setCategoryStack(categoryStackTable.get(entry.getId()));
				} else if (cat!=null) { 
					newEntry.setCategoryStack(new CategoryElement[] {new CategoryElement(cat,null)});
				}
				
				if (versionHistoryStackTable.get(entry.getId())!=null) {
					newEntry.setVersionHistory(versionHistoryStackTable.get(entry.getId()));
				}
				
				((Vector) realEntries).add(newEntry);
			}
		}
		
		return realEntries;
	}

	
	public String getPackageName() {
		return this.getProperty("package-name");	
	}

	public String getPackageDescription() {
		return this.getProperty("package-description");
	}

	public String getPackageId() {
		return this.getProperty("package-id");
	}



	private boolean isCertificateVerified() {
		return false;
	}

	/**
	 * readContent runs first because the package name, id and description are read from properties
	 * afterwards.
	 */
	public PackageImport readAndCreatePackageImport(InputStream input) throws IOException {
		List<MultipleObfuscatedFileEntry> entries=this.readContent(input);
		PackageImport result=new PackageImport();
		String packageName=getPackageName();
		getPackageDescription();
		String packageId=getPackageId();
		
		ch.dunes.model.pkg.Package toImportPackage=new ch.dunes.model.pkg.Package(null,packageId);
		toImportPackage.setName(packageName);
		toImportPackage.setDescription(getPackageDescription());
		result.setToImportPackage(toImportPackage);
		
		for (MultipleObfuscatedFileEntry e : entries) {
			// Every element gets the same flags: signed when a reader certificate is present, and
			// verified from isCertificateVerified, which always returns false.
			boolean signed=(this.getReaderCertificate()!=null);
			boolean verified=isCertificateVerified();
			// The cast holds because readContent returns only PackageElementEntry objects.
			PackageElementEntry realEntry=(PackageElementEntry)(Object)e;
			PackageImportElement entry=new PackageImportElement(realEntry,signed,verified);
			result.addPackageImportElements(entry);		
		}
		return result;
	}
	
	
	/**
	 * Reads a package from a fixed local file with no key store manager and prints the resulting
	 * import.
	 */
	public static void main(String[] args) {
		try {
			FileInputStream fin=new FileInputStream("c:/tmp/test.ch.package");
			PackageFileManager fileManager=new PackageFileManager(null);
			PackageImport pi=fileManager.readAndCreatePackageImport(fin);
			System.out.println("PACKAGE : " + pi);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
