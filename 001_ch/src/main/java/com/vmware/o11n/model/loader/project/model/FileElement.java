/*
 * Models a file or directory node in a project tree and lazily loads the packageable element
 * stored in it. Public getters call load(), which refreshes a directory's child list from disk. On
 * the first call, or after invalidateElements(), it also imports the element through the importer
 * and metadata handler that ElementImpExpFactory picks for the file. Children are created by
 * FileElementFactory with this node as parent, and the parent chain supplies the project, the root
 * and the slash-separated category path. Subclasses define deletion and copying, which moveTo
 * combines.
 */
package com.vmware.o11n.model.loader.project.model;

import ch.dunes.model.IPackageable;

import com.vmware.o11n.model.loader.export.ElementImpExpFactory;
import com.vmware.o11n.model.loader.export.IElementExporter;
import com.vmware.o11n.model.loader.export.IElementImporter;
import com.vmware.o11n.model.loader.export.IMetadataHandler;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

public abstract class FileElement<T extends IPackageable> {

	private File file;
	private final Vector<FileElement<? extends IPackageable>> children;
	private boolean loaded;
	private T element;
	private FileElementDir<IPackageable> parent;
	
	@SuppressWarnings("unchecked")
	public FileElement(FileElementDir<IPackageable> parent, File f) {
		this.children = new Vector<FileElement<? extends IPackageable>>();
		this.loaded = false;
		this.file = f;
		this.parent = parent;
	}

	/**
	 * Returns null when no importer matches the file. The category path is the parent's path, for
	 * example "/lib/util" for a file two directories below the project. Without a handler, an
	 * empty Properties is passed.
	 */
	@SuppressWarnings("unchecked")
	public T loadElement() throws IOException {
		ElementImpExpFactory fa = ElementImpExpFactory.newFactory();
		IElementImporter<IPackageable> im = fa.getImporter(getFile());
		if(im != null) {
			// The element's metadata comes from its handler, with the parent directory as category.
			IMetadataHandler<IPackageable> mh = fa.getMetadataHandler(getFile());
			String categoryPath = parent != null ? parent.getPathToRoot() : "";
			Properties metadata = mh != null ? mh.loadMetadataFromLocation(getFile(), categoryPath) : new Properties();
			return (T) im.loadObjectAtLocation(getFile(), metadata);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public void saveElement() throws IOException {
		if(element != null) {
			ElementImpExpFactory fa = ElementImpExpFactory.newFactory();
			IElementExporter<IPackageable> im = fa.getExporter(element);
			if(im == null) throw new IOException("Unable to save object, no exporter found");
			im.writeObject(element, getFile(), true);
		}
	}

	public T getElement() {
		load();
		return this.element;
	}
	
	
	public String getName() {
		return file.getName();
	}

	/**
	 * Any exception from loadImpl is printed and dropped, so getters return whatever element and
	 * children are already held.
	 */
	private void load() {
		try {
			loadImpl();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	@SuppressWarnings("unchecked")
	protected synchronized void loadImpl() throws Exception {
		Vector<FileElement<? extends IPackageable>> inTreatment = new Vector<FileElement<? extends IPackageable>>();
		inTreatment.addAll(children);
		if(file.isDirectory()) {
			File[] fs = file.listFiles();
			if(fs != null) {
				for (int i = 0; i < fs.length; i++) {
					File file = fs[i];
					FileElement<?> elementForFile = getElementForFile(inTreatment, file);
					if(elementForFile != null) {
						inTreatment.remove(elementForFile);
					} else {
						FileElement<? extends IPackageable> element;
						element = FileElementFactory.newFactory().createFileElement((FileElementDir)this, file);
						children.add(element);
					}
				}
			}
			for (FileElement<? extends IPackageable> fileElement : inTreatment) {
				children.remove(fileElement);
			}
		}
		if(!loaded) {
			this.element = loadElement();
			loaded = true;
		}
		
	}

	private FileElement<?> getElementForFile(Vector<FileElement<? extends IPackageable>> inTreatment, File candidate) {
		for (FileElement<? extends IPackageable> fileElement : inTreatment) {
			if(fileElement.getFile().equals(candidate)) return fileElement;
		}
		return null;
	}
	
	public Vector<FileElementDir<? extends IPackageable>> getDirectories() {
		load();
		Vector<FileElementDir<? extends IPackageable>> result = new Vector<FileElementDir<? extends IPackageable>>();
		for (FileElement<? extends IPackageable> fileElement : children) {
			if(fileElement instanceof FileElementDir) result.add((FileElementDir<? extends IPackageable>) fileElement);
		}
		return result;
	}

	public Vector<FileElement<? extends IPackageable>> getFiles() {
		load();
		Vector<FileElement<? extends IPackageable>> result = new Vector<FileElement<? extends IPackageable>>();
		for (FileElement<? extends IPackageable> fileElement : children) {
			if(!(fileElement instanceof FileElementDir)) result.add((FileElement<? extends IPackageable>) fileElement);
		}
		return result;		
	}

	public File getFile() {
		return file;
	}

	public Project getProject() {
		if(parent != null) return parent.getProject();
		return null;
	}

	public FileElementDir<IPackageable> getParent() {
		return parent;
	}
	
	public abstract  void deleteFile() throws IOException ;

	/**
	 * The root contributes "" and each lower level appends "/" plus its name.
	 */
	public String getPathToRoot() {
		if(parent != null) return parent.getPathToRoot() +"/"+this.getName();
		return "";
	}
	public abstract  FileElement<T> copyTo(FileElementDir<IPackageable> target) 
	throws IOException ;
	
	public FileElement<? extends IPackageable> getRoot() {
		if(getParent() == null) return this;
		return getParent().getRoot();
	}
	public boolean canWrite() {
		return getFile().canWrite();
	}
	/**
	 * Renames inside the parent directory and refuses an existing target; children and the loaded
	 * element are kept unchanged.
	 */
	public void rename(String newName) throws IOException {
		File newFile = new File(getParent().getFile(), newName);
		if(newFile.exists()) {
			throw new IOException("A file with the same name already exist : "+ newFile.getAbsolutePath());
		}
		if(!getFile().renameTo(newFile)) {
			throw new IOException("Unable to rename the file : "+ newFile.getAbsolutePath());
		}
		this.file = newFile;
	}
	/**
	 * The copy is made before the source is deleted, so a failing copyTo leaves the original in
	 * place.
	 */
	public FileElement<T> moveTo(FileElementDir<IPackageable> target) 
	throws IOException {
		FileElement<T> result = copyTo(target);
		deleteFile();
		return result;
	}
	public void invalidateElements() {
		loaded = false;
	}
}
