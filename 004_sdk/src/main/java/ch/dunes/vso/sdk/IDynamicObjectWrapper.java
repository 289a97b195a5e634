/*
 * Declares a scripting name plus three runtime method annotations whose value binds a method to a
 * script property name.
 */
package ch.dunes.vso.sdk;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface IDynamicObjectWrapper {

	 String scriptingName();
	
	/**
	 * Runtime retention lets reflection read the property name.
	 */
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface PropertyGetter {
	    String value();
	}
	
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface EnumGetter {
	    String value();
	}
	
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface PropertySetter {
	    String value();
	}
	
}
