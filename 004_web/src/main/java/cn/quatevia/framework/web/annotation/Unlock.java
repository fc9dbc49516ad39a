/*
 * Runtime annotation for methods that handle UNLOCK requests; its required element is named value
 * rather than path, and description is optional.
 */
package cn.quatevia.framework.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * UNLOCK请求方法注解
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Unlock {
	
	public String value();
	
	public String description() default "";
}
