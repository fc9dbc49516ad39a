package cn.quatevia.framework.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Dao interface should be marked by this annotation
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Dao {
	/**
	 * dao's name, not can be null
	 */
	String name() default "";
	/**
	 * dao's description, can be any character
	 */
	String description() default "";
}
