package com.vmware.o11n.security.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a factory method whose result is filtered: objects the calling user lacks the right on
 * are left out.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AccessRightsFiltered {

	/**
	 * The right needed on each returned object.
	 */
	AccessRightsActions value();

	/**
	 * Object types the filter applies to; empty means every type.
	 */
	String[] restrictedTypes() default {};

	/**
	 * Object types of which only the calling user's own objects are kept.
	 */
	String[] sameUserRestrictedTypes() default {};

	/**
	 * Keeps only the calling user's own objects.
	 */
	boolean sameUser() default false;

	/**
	 * Returns every object whatever the rights.
	 */
	boolean allowAll() default false;
}
