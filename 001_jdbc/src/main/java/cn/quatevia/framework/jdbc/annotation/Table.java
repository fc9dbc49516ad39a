package cn.quatevia.framework.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * table annotation, used to specify the name of the table
 * example:
 * <code>@Table("tbname")
 * public class User{
 * ...
 * }</code>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( {ElementType.TYPE})
public @interface Table {
	/**
	 * table name than mapping
	 */
	String value();
}
