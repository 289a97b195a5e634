package com.vmware.o11n.security.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a factory method the calling user may only call with the given right on the object it
 * targets; on a parameter, the right is checked on that argument.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface AccessRightsRestricted {

	/**
	 * The right needed on the target object.
	 */
	AccessRightsActions value();

	/**
	 * Object types the check applies to; empty means every type.
	 */
	String[] restrictedTypes() default {};

	/**
	 * Type name of the target object; with id, names a fixed object checked instead of the arguments.
	 */
	String type() default "";

	/**
	 * Id of a fixed target object, checked instead of the arguments (with type).
	 */
	String id() default "";

	/**
	 * The target object is new and not yet stored, so the check cannot read its stored state.
	 */
	boolean youngster() default false;

	/**
	 * Only the calling user's own objects may be targeted.
	 */
	boolean sameUser() default false;
}
