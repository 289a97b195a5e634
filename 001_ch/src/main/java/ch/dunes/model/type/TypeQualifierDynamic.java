package ch.dunes.model.type;

/**
 * Type qualifier used for on demand dynamic editors. 
 */
public interface TypeQualifierDynamic extends TypeQualifier {

	
}
