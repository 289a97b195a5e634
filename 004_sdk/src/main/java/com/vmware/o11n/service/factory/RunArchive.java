package com.vmware.o11n.service.factory;

import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The runs of workflows kept in a folder, so that they outlive a stop of the server: one file a
 * run ("&lt;token id&gt;.run"), its token, token content and log trace id, written again at each
 * change of the run.
 */
public class RunArchive {

	private static final Logger log = LoggerFactory.getLogger(RunArchive.class);

	private static final String SUFFIX = ".run";

	private final File m_folder;

	/**
	 * @param folder
	 *            the folder of the runs, made when missing
	 */
	public RunArchive(File folder) {
		m_folder = folder;
		m_folder.mkdirs();
	}

	/**
	 * Reads the runs of the folder into the maps, by token id; a file that can't be read is left
	 * out.
	 */
	public void load(Map<String, WorkflowToken> tokens, Map<String, WorkflowTokenContent> contents,
			Map<String, String> traceIds) {
		File[] files = m_folder.listFiles((dir, name) -> name.endsWith(SUFFIX));
		for (File file : files == null ? new File[0] : files) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				WorkflowToken token = (WorkflowToken) in.readObject();
				WorkflowTokenContent content = (WorkflowTokenContent) in.readObject();
				String traceId = (String) in.readObject();
				tokens.put(token.getId(), token);
				if (content != null) {
					contents.put(token.getId(), content);
				}
				if (traceId != null) {
					traceIds.put(token.getId(), traceId);
				}
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				log.warn("The run of '" + file + "' can't be read, it is left out", e);
			}
		}
	}

	/**
	 * Writes the run, replacing its earlier file at once, so that a stop while writing leaves the
	 * earlier state.
	 */
	public synchronized void save(WorkflowToken token, WorkflowTokenContent content, String traceId) {
		if (content != null) {
			// the attribute stacks as they are now, in the content's stored form (read first: the
			// content of a run read back from its file has them only in that form)
			content.getAttributeStacks();
			content.storeAsXml();
		}
		File file = fileOf(token.getId());
		File written = new File(m_folder, file.getName() + ".tmp");
		try {
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(written))) {
				out.writeObject(token);
				out.writeObject(content);
				out.writeObject(traceId);
			}
			Files.move(written.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new IllegalStateException("The run '" + token.getId() + "' can't be written to " + m_folder, e);
		}
	}

	/**
	 * Deletes the file of the run.
	 */
	public synchronized void delete(String tokenId) {
		fileOf(tokenId).delete();
	}

	/**
	 * The id is encoded, so that no id names a file outside the folder.
	 */
	private File fileOf(String tokenId) {
		return new File(m_folder, URLEncoder.encode(tokenId, StandardCharsets.UTF_8) + SUFFIX);
	}
}
