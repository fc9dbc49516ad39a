/*
 * Runtime annotation on method parameters with settings for the name, JSON parsing, date pattern
 * and validation rules; validate defaults to one empty string, not an empty array.
 */
package cn.quatevia.framework.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * 接口传参定制 例如是否解析json等
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface HttpParam {

	public String name() default "";
	
	public boolean fromJson() default false;
	
	public String datePattern() default "";
	
	public String[] validate() default {""};
}
