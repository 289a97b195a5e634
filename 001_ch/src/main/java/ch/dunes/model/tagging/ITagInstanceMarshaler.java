package ch.dunes.model.tagging;

import java.util.List;

/**
 * A TagInstanceMarshaler can technically produce and read the representation
 * of a list of TagInstances
 */
public interface ITagInstanceMarshaler {

	String write(List<TagInstance> tags);
	/**
	 * read should accept what write produces for the same list.
	 */
	List<TagInstance> read(String presentationToParse);
}
