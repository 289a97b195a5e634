/*
 * Copies the non-header entries of a package zip into a series of temporary zips. A new zip starts
 * once the raw bytes written to the current one exceed fileSize and the next entry belongs to a
 * different element. Each new zip first receives the header entries and target passcodes from
 * metaData, and every entry is followed by its signatures/ entry when the header holds one.
 * setMetaData must be called before splitting; outputFiles is never cleared, so it keeps growing
 * across calls, and the last zip stays open until finish.
 */
package ch.dunes.model.pkg.impexp.client;

import ch.dunes.model.pkg.impexp.PackageFileManager2.PackageEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits package file into smaller package files of max size set.
 */
public class PackageZipSplitter {

	private static Logger LOGGER = LoggerFactory.getLogger(PackageZipSplitter.class);
	
	private ZipOutputStream currentStream;
	
	/**
	 * Raw data bytes counted for the current temporary zip; reset to 0 whenever a new zip starts.
	 */
	private long size;
	
	/**
	 * Default limit of 1,000,000 bytes of raw entry data per temporary zip, used unless
	 * setFileSize replaces it.
	 */
	private long MAX_FILE_SIZE = 1000000;
	
	private List<File> outputFiles = new ArrayList<File>();
	
	/**
	 * Second path segment of the previous entry's name, used to keep the entries of one element in
	 * the same zip.
	 */
	private String lastId;
	
	private PackageMetadataEntries metaData;

	private long fileSize = MAX_FILE_SIZE;
	
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
    /**
     * @return the outputFiles
     */
    public List<File> getOutputFiles() {
        return outputFiles;
    }
	
	public void splitPackageToTemporaryFiles(InputStream ins) throws IOException {
		ZipInputStream zis = new ZipInputStream(ins);
		try {
			ZipEntry ze = zis.getNextEntry();
			while (ze != null) {
			    PackageEntry entry = new PackageEntry(ze.getName());
			    entry.setDataByStream(zis, ze.getSize());
			    addEntry(entry);
				ze = zis.getNextEntry();
			}
		} finally {
			if (zis != null) {
				zis.close();
			}
			// finish closes the last temporary zip so that its central directory is written; it
			// also runs when reading fails.
			finish();
		}
	}
	
    public void splitPackageToTemporaryFiles(String packageFilePath) throws IOException {
        FileInputStream ins = null;
        try {
            ins = new FileInputStream(packageFilePath);
            splitPackageToTemporaryFiles(ins);
        } finally {
            IOUtils.closeQuietly(ins);
        }
	
    }

	public void addEntry(PackageEntry entry) {
		// Header entries are skipped here because each temporary zip already receives its own copy
		// when it is opened.
		if (isMetaInfoEntry(entry)) {
			return;
		}
		
		if (entry.getRawData() != null) {
			size += entry.getRawData().length;
		}
		
		try {
			// The IOException is wrapped because addEntry declares no checked exceptions.
			write(getZipOutputStream(entry.getName()), entry);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private boolean isMetaInfoEntry(PackageEntry entry) {
		return entry.getName().startsWith("signatures/") || entry.getName().startsWith("certificates/") 
		        || entry.getName().startsWith("targets/") || entry.getName().equals("dunes-meta-inf");
	}

	private void write(ZipOutputStream zout, PackageEntry entry) throws IOException {
		LOGGER.debug("Adding entry: " + entry.getName());
		zout.putNextEntry(new ZipEntry(entry.getName()));
		entry.writeData(zout);
		
		// A matching signature is written right after its entry, into the same zip.
		PackageEntry signature = metaData.getMetaInfoEntry("signatures/" + entry.getName());
		if (signature != null) {
			zout.putNextEntry(new ZipEntry(signature.getName()));
			signature.writeData(zout);
		}
		
	}

	public void finish() {
		if (currentStream != null) {
			try {
				currentStream.closeEntry();
				currentStream.flush();
				currentStream.close();
			} catch (IOException e) {
				throw new RuntimeException();
			}
		}
	}
	
	private ZipOutputStream getZipOutputStream(String nextName) throws IOException {
		String nextId = null;
		String[] segments = nextName.split("/");
		// For "elements/abc/data" the id is "abc"; a name without a slash has a null id, which
		// counts as a boundary, so once the limit is passed a new zip may start before it.
		if (segments.length > 1) {
			nextId = segments[1];
		}
		
		// start a new file only at an element boundary once the size limit is exceeded
		if (currentStream == null || (size > fileSize && (nextId == null || !nextId.equals(lastId)))) {
			File tempPackageImport = createNewTempFile();
			LOGGER.debug("Created temporary package file: " + tempPackageImport.getAbsolutePath());
			outputFiles.add(tempPackageImport);
			size = 0;
			// The previous zip is closed before currentStream is replaced.
			finish();
			currentStream =  new ZipOutputStream(new FileOutputStream(tempPackageImport));
			// Every temporary zip thus carries its own copy of the header and target entries,
			// written before any element entry.
			addMetadataEntries();
			addTargetEntries();
		}
		
		lastId = nextId;
		
		return currentStream;
	}

	private void addTargetEntries() throws IOException {
		if (metaData.getTargetCertificates() == null) {
		    return;
		}
		for (PackageEntry entry : metaData.getTargetCertificates()) {
            write(currentStream, entry);
        }
	}

	private void addMetadataEntries() throws IOException {
		for (PackageEntry metadata : metaData.getEntries().values()) {
		    // Signatures are left out here because write already appends each meta entry's
		    // signature right after it.
		    if (metadata.getName().startsWith("signatures/")) {
		        continue;
		    }
			write(currentStream, metadata);
		}
	}

	private File createNewTempFile() throws IOException {
		File tempPackageImport = File.createTempFile("package_import", "data.zip");
		// deleteOnExit removes the file only when the JVM exits normally.
		tempPackageImport.deleteOnExit();
		return tempPackageImport;
	}

    /**
     * @param newMetaData the metaData to set
     */
    public void setMetaData(PackageMetadataEntries newMetaData) {
        this.metaData = newMetaData;
    }

}
