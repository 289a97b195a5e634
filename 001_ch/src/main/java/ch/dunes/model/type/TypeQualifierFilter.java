package ch.dunes.model.type;

/**
 * Type qualifier used in finders to specify arguments.
 */
public interface TypeQualifierFilter extends TypeQualifier {
	
	
}
