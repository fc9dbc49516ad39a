/*
 * Builds a JDK proxy for a DAO interface after checking that it is an interface carrying @Dao.
 * equals and hashCode answer by identity, and toString gives a fixed label. Every other call
 * creates a fresh SqlExecuter from the method and its arguments, so nothing carries over from one
 * call to the next.
 */
package cn.quatevia.framework.jdbc.orm;

import cn.quatevia.framework.base.util.Assert;
import cn.quatevia.framework.jdbc.annotation.Dao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Makes the implementation of an interface marked @Dao: each call runs the method's sql on the
 * thread's connection.
 */
public class DaoFactory {

	@SuppressWarnings("unchecked")
	public static <T> T getDao(final Class<T> daoClass) {
		Assert.isTrue(daoClass.isInterface() && daoClass.isAnnotationPresent(Dao.class),
				daoClass.getName() + " 不是@Dao接口");
		return (T) Proxy.newProxyInstance(daoClass.getClassLoader(), new Class<?>[] { daoClass },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getDeclaringClass() == Object.class) {
							if (method.getName().equals("equals")) {
								return proxy == args[0];
							} else if (method.getName().equals("hashCode")) {
								return System.identityHashCode(proxy);
							}
							// Only toString reaches this line, since a proxy routes no other
							// Object method to its handler.
							return "Dao:" + daoClass.getName();
						}
						return new SqlExecuter(method, args).execute();
					}
				});
	}
}
