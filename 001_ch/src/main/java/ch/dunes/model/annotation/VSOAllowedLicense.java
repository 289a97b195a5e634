package ch.dunes.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation use to declare the type of dunes server the service is mapped to.<br>
 * It allow to define for which version of the software a method should be available.<br>
 * <br>
 * It can be used on any method defined in the service class.
 * It defines which methods can be called based on the license being used.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface VSOAllowedLicense {

	/**
	 * Define the list of versions supported by the method.
	 * @return list of versions.
	 */
	public VSOServerType[] value() default {VSOServerType.SERVER, VSOServerType.PLAYER, VSOServerType.REPOSITORY};
}
