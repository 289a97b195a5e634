package ch.dunes.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation added on each method of the service object model.
 * It is used as methods id to do the mapping between client and server.
 * When a method is called on the server, values added in this annotation
 * are used to find which is the proper method to call on the server.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface VSOMethodId {
	
	/**
	 * Method id used for mapping
	 * @return short string
	 */
	public String value();
}
