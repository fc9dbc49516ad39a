/*
 * Holds the framework's default character encoding name, UTF-8.
 */
package cn.quatevia.framework.base.prop;

/**
 * 核心常量
 */
public class CoreConsts {
	public static final String encoding = "UTF-8";
}
