/*
 * Empty class whose Class object ApiInvocation uses as its logger category.
 */
package cn.quatevia.framework.web.api;

public class ApiLogger {

}
