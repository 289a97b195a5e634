/*
 * Holds configuration files as path-to-bytes maps, with local entries layered over master
 * defaults. initFromArchive fills the local map from a zip, and createArchive writes the local map
 * back to a zip. get prefers a local entry and falls back to the master map, but master entries
 * never reach archives or getAllEntries.
 */
package com.vmware.o11n.settings.proxies;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.Arrays;

public class VroConfiguration {

	private Map<String, byte[]> masterEntries = new HashMap<String, byte[]>();
	private Map<String, byte[]> entries = new HashMap<String, byte[]>();
	private String actionId;
	private String metaData;

	public void addMasterEntries(Map<String, byte[]> masterEntries) {
		for (Map.Entry<String, byte[]> configurationEntry : masterEntries.entrySet()) {
			// Values are copied, so later changes to the caller's arrays do not alter stored
			// master data.
			this.masterEntries.put(configurationEntry.getKey(), Arrays.clone(configurationEntry.getValue()));
		}
	}

	public void initFromArchive(byte archive[]) {
		try {
			// A null or empty archive leaves the current entries untouched.
			if (archive == null || archive.length == 0) {
				return;
			}
			
			ZipInputStream ins = new ZipInputStream(new ByteArrayInputStream(archive));

			ZipEntry ze = null;
			while ((ze = ins.getNextEntry()) != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// ZipInputStream reports end of stream at the end of each entry, so this copies
				// only the current file.
				IOUtils.copy(ins, out);
				String path = ze.getName();
				// Paths get a leading slash, e.g. "conf/a.xml" becomes "/conf/a.xml", so they
				// match get lookups; a repeated path overwrites the earlier entry.
				if (!path.startsWith("/")) {
					path = "/" + path;
				}
				entries.put(path, out.toByteArray());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] createArchive() {
		byte[] emptyData = new byte[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zipOut = new ZipOutputStream(out);

		try {
			for (Map.Entry<String, byte[]> configurationEntry : entries.entrySet()) {
				zipOut.putNextEntry(new ZipEntry(configurationEntry.getKey()));
				byte[] data = configurationEntry.getValue();
				// A null value is written as an empty entry, so the path still appears in the
				// archive.
				if (data == null) {
					data = emptyData;
				}
				zipOut.write(data);
				zipOut.closeEntry();
			}
			zipOut.flush();
			// Closing writes the zip's central directory, so the bytes form a complete archive
			// only after this.
			zipOut.close();

			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void putEntry(String path, byte[] data) {
		this.entries.put(path, data);
	}

	public byte[] get(String path) {
		// containsKey is used rather than a null check, so a local entry stored as null still
		// hides the master value.
		if (this.entries.containsKey(path)) {
			return this.entries.get(path);
		}
		return this.masterEntries.get(path);
	}

	public void delete(String path) {
		// Removing a local entry makes any master entry for the same path visible again through
		// get.
		this.entries.remove(path);
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}
	
	public String getActionId() {
		return actionId;
	}

	public boolean isRestartNeeded() {
		return true;
	}

	public void deletedConfiguration(String path) {
	}

	public void addAll(Map<String, byte[]> newEnties) {
		for (Map.Entry<String, byte[]> configurationEntry : newEnties.entrySet()) {
			this.entries.put(configurationEntry.getKey(), Arrays.clone(configurationEntry.getValue()));
		}
	}

	public Map<String, byte[]> getAllEntries() {
		// A live read-only view: later puts show through it, and the byte arrays themselves are
		// not copied.
		return Collections.unmodifiableMap(entries);
	}

	public void setMetaData(String metaData) {
		this.metaData = metaData;
	}
	
	public String getMetaData() {
		return metaData;
	}

}
