package ch.dunes.util.security;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * What scripts may do with local files: a right is granted on a file when one of the granted
 * directories holds it (or is it) and grants that right there. Paths are compared in their
 * canonical form, so "..", and links leading out of a granted directory, grant nothing.
 */
public class FileHandlerAccessRights {

	public enum Rights {
		read, write, execute
	}

	private final Map<File, Set<Rights>> m_grants = new LinkedHashMap<File, Set<Rights>>();

	/**
	 * Grants the rights on the directory and everything below it.
	 */
	public FileHandlerAccessRights grant(File directory, Rights... rights) throws IOException {
		Set<Rights> granted = EnumSet.noneOf(Rights.class);
		for (Rights right : rights) {
			granted.add(right);
		}
		m_grants.put(directory.getCanonicalFile(), granted);
		return this;
	}

	public boolean hasRights(File file, Rights right) {
		File canonical;
		try {
			canonical = file.getCanonicalFile();
		} catch (IOException e) {
			return false;
		}
		for (Map.Entry<File, Set<Rights>> grant : m_grants.entrySet()) {
			if (canonical.toPath().startsWith(grant.getKey().toPath()) && grant.getValue().contains(right)) {
				return true;
			}
		}
		return false;
	}
}
