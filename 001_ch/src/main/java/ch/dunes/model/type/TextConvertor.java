package ch.dunes.model.type;

/**
 * Convertor of the Text type, a string that may span several lines; converted like a string.
 */
public class TextConvertor extends StringConvertor {
}
