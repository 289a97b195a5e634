package ch.dunes.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The Interface VSOAllowedServerMode.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface VSOAllowedServerMode {
	
	/**
	 * Value.
	 * 
	 * @return the vSO server mode[]
	 */
	VSOServerMode[] value() default {VSOServerMode.SERVER, VSOServerMode.PLAYER, VSOServerMode.REPOSITORY};

}
