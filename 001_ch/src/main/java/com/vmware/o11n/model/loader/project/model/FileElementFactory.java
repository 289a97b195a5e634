package com.vmware.o11n.model.loader.project.model;

import ch.dunes.io.FileHelper;
import ch.dunes.model.IPackageable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Hashtable;

/**
 * Create FileElement for a File, chosen by the file extension.
 */
public class FileElementFactory {
	
	private final Hashtable<String, Class<?>> byFileTypeClass;
	
	private FileElementFactory() {
		byFileTypeClass = new Hashtable<String, Class<?>>();
		init();
	}

	private void init() {
		registerFileElementClass("/*", FileElementDir.class);
		registerFileElementClass("config", FileElementFile.class);
		registerFileElementClass("action", FileElementAction.class);
		registerFileElementClass("rules", FileElementFile.class);
		registerFileElementClass("workflow", FileElementWorkflow.class);
		registerFileElementClass("*", FileElementResource.class);
	}

	@SuppressWarnings("unchecked")
	public FileElement<? extends IPackageable> createFileElement(FileElementDir<IPackageable> parent, File f) throws IOException {
		Class<?> clazz = findFileElementClassForFile(f);
		if(clazz == null) throw new IOException("No FileElement available for file :"+ f);
		try {
			// Every registered class needs a public constructor taking (FileElementDir, File).
			Constructor<FileElement<IPackageable>> ctr = 
				(Constructor<FileElement<IPackageable>>) clazz.getConstructor(new Class<?>[]{FileElementDir.class, File.class});
			return ctr.newInstance(new Object[] {parent, f});
		} catch(Exception e) {
			e.printStackTrace();
			throw new IOException("Unable to create FileEmenet from file, reason : " + e.getMessage());
		}
	}
	
	/**
	 * Create a new factory instance.
	 */
	@SuppressWarnings("unchecked")
	public static FileElementFactory newFactory() {
		// Each call builds a fresh registry, so registrations on one instance do not reach others.
		return new  FileElementFactory();
	}
	
	

	protected void registerFileElementClass(String fileExt, Class<?> fileElementClass) {
		byFileTypeClass.put(fileExt, fileElementClass);
	}
	
	protected Class<?> findFileElementClassForFile(File file) {
		Class<?> clazz = null;
		String ext = FileHelper.getExtension(file);
		if(file.isDirectory()) {
			ext = "/"+ ext;
			clazz = byFileTypeClass.get(ext);
			if(clazz == null) return byFileTypeClass.get("/*");
			return clazz;
		}
		clazz = byFileTypeClass.get(ext);
		if(clazz == null) return byFileTypeClass.get("*");
		return clazz;
	}

}
