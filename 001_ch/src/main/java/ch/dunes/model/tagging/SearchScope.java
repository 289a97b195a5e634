/*
 * Three tag scopes; findTagsForObject in ITagFactory takes one as an argument.
 */
package ch.dunes.model.tagging;

public enum SearchScope {
	GLOBAL,
	PRIVATE,
	GLOBAL_AND_PRIVATE
}
