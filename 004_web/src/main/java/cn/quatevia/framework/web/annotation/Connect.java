/*
 * Runtime annotation for methods that handle CONNECT requests; path has no default and must be
 * given, while description is optional.
 */
package cn.quatevia.framework.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * CONNECT请求方法注解
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Connect {
	public String path();
	
	public String description() default "";
}
