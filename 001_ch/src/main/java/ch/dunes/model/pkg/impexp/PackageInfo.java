package ch.dunes.model.pkg.impexp;

import java.io.Serializable;

/**
 * What a package file tells about itself without being imported: its name, owner, file name and
 * size.
 */
public class PackageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String owner;
	private String filename;
	private long size;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * "public" for an unsigned package, else the signer's name.
	 */
	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
