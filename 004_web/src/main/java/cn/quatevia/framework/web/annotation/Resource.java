/*
 * Inherited runtime annotation allowed on classes and fields, with an optional name and
 * description that are both empty by default.
 */
package cn.quatevia.framework.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * 资源注解 可用于类和字段
 *
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE , ElementType.FIELD})
public @interface Resource {

	public String name() default "";

	public String description() default "";

}
