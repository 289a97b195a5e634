package ch.dunes.model.type;

/**
 * Convertor of the path type, a path held as a string; converted like a string.
 */
public class PathConvertor extends StringConvertor {
}
