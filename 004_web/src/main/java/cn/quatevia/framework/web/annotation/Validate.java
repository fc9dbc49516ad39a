/*
 * Inherited runtime annotation for classes whose name element has no default, so every use must
 * supply it; description defaults to empty.
 */
package cn.quatevia.framework.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * 全局验证注解标识
 * 该标识必须携带参数
 * 
 *
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Validate {

	public String name();
	
	public String description() default "";
}
