package cn.quatevia.framework.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定时任务注解
 * 添加到方法上
 * 单独指定某个方法为定时任务 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Schedule {
	/*
	 * 定时任务cron表达式
	 */
	public String cron() default "";
	
	/*
	 * 延迟X毫秒之后开始启动
	 */
	public long delay() default 0l;
	
	/**
	 * 指定重复调度的次数
	 */
	public int repeat() default 0;
	
	/**
	 * 重复调度的间隔
	 * 单位毫秒
	 */
	public long repeatInterval() default 0l;
	
	/**
	 * 定时任务的名称
	 */
	public String description() default "";
	
	/**
	 * 是否启用某个任务
	 */
	public boolean enable() default true;
}
