package ch.dunes.model.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Random;

import org.junit.Test;

/**
 * A resource element archived by ResourceElementArchiver and read back by
 * ResourceElementUnarchiver, as the package export and import do.
 */
public class ResourceElementArchiverTest {

	@Test
	public void resourceElementReadsBackWithItsContent() throws Exception {
		ResourceElement element = new ResourceElement("re-1");
		element.initContent();
		element.setName("logo.png");
		element.setDescription("the d\u00e9sign logo");
		element.setVersion("0.0.2");
		element.setMimeType("image/png");
		byte[] content = new byte[5000];
		new Random(1).nextBytes(content);
		element.getResourceElementContent().setContent(content);

		ResourceElement read = new ResourceElementUnarchiver().unarchiveResourceElement(new ResourceElementArchiver().archive(element));
		assertEquals("re-1", read.getId());
		assertEquals("logo.png", read.getName());
		assertEquals("the d\u00e9sign logo", read.getDescription());
		assertEquals("0.0.2", read.getVersion());
		assertEquals("image/png", read.getMimeType());
		assertNull(read.getAllowedOperations());
		assertArrayEquals(content, read.getResourceElementContent().getContent());

		// the Base64 form used as version content reads back too
		read = new ResourceElementUnarchiver().unarchiveBase64ResourceElement(new ResourceElementArchiver().archiveBase64(element));
		assertArrayEquals(content, read.getResourceElementContent().getContent());
		// an archive without an id gives no element
		assertNull(new ResourceElementUnarchiver().unarchiveResourceElement(new ResourceElementArchiver().archive(null)));
	}
}
