package cn.quatevia.framework.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * not auto generate log if marked this annotation
 * 
 *
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target( {ElementType.METHOD})
public @interface NoAutoLog {

}
