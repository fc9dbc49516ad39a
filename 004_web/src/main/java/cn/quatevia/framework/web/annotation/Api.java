/*
 * Runtime annotation for classes that gives a route path and a description, both empty by default.
 */
package cn.quatevia.framework.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 路由注解 
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Api {
	
	public String path() default "";
	
	public String description() default "";

}
