/*
 * Inherited runtime annotation for classes and methods that lists handler classes with a weight,
 * an alias, a scope and a description.
 */
package cn.quatevia.framework.web.annotation;

import cn.quatevia.framework.web.aop.AopHandler;
import cn.quatevia.framework.web.aop.AopScope;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * AOP注解
 * 用来动态注入相应的AOP
 * 按order权重排序
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE , ElementType.METHOD})
public @interface Aop {

	// Api.aopComparator sorts handler classes by this value in ascending order, so a lower order
	// runs earlier; the default is 1000000.
	public int order() default 1000000;
	
	public String alias() default "";
	
    public Class<? extends AopHandler>[] handler() default AopHandler.class;
	
	public AopScope scope() default AopScope.Method;
	
	public String description() default "";
}
