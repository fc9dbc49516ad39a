/*
 * Describes one routed handler method. The constructor turns the class route and the method route
 * into two keys and registers the wildcard key in ApiContext's cache for its HTTP method, grouped
 * by segment count. It then builds the ordered handler instances that ApiInvocation runs around
 * the call. cacheUri replaces segments that start with ':' with {}, so parameterized routes of the
 * same shape share one key, while apiUri keeps those segments as written. Building a second Api
 * for the same route adds its key to the cache again.
 */
package cn.quatevia.framework.web.api;

import cn.quatevia.framework.base.util.ObjectUtils;
import cn.quatevia.framework.base.util.StringUtils;
import cn.quatevia.framework.jdbc.annotation.Transaction;
import cn.quatevia.framework.log.LogFactory;
import cn.quatevia.framework.log.LogType;
import cn.quatevia.framework.log.Logger;
import cn.quatevia.framework.web.annotation.Aop;
import cn.quatevia.framework.web.aop.AopHandler;
import cn.quatevia.framework.web.aop.TransactionAopHandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 路由对象,持有每一个路由的一些基本信息
 */
public class Api {

	/**
	 * Used by merge to record a failure to instantiate a handler.
	 */
	private Logger log = LogFactory.getLogger(LogType.QuateVia, Api.class);

	private final String typeUri;
	
	private final HttpMethod apiReqMethod;
	
	private final String methodUri;

	/**
	 * Normalized route with ':name' segments turned into {}, wrapped in slashes and followed by $,
	 * the method's getMethod() value and $; this string is what gets added to the cache's route
	 * list.
	 */
	private final String cacheUri;
	
	/**
	 * Same form as cacheUri but with ':name' segments kept, e.g. /user/info/:id/ followed by the
	 * $method$ suffix.
	 */
	private final String apiUri;

	private final Class<?> api;
	
	private final Method method;
	
	/**
	 * Segment count of the normalized route, used as the key inside the method's cache; an empty
	 * route counts as 1 because splitting an empty string yields one element.
	 */
	private int uriLength;
	
	private final List<Class<? extends AopHandler>> methodAopList;

	private final List<Class<? extends AopHandler>> globalAopList;
	
	/**
	 * Scratch list that only merge fills and sorts; only aopList is read after construction.
	 */
	private List<Class<? extends AopHandler>> aopClassList = new ArrayList<>();
	
	/**
	 * Handler instances in run order; getAopList returns this list itself, and ApiInvocation
	 * writes resource-filled handlers back into it.
	 */
	private final List<AopHandler> aopList;
	
	/**
	 * 构造
	 * @param typeRoute
	 * @param methodRoute
	 * @param api
	 * @param method
	 * @param apiReqMethod
	 * @param methodAopList
	 * @param globalAopList
	 */
	public Api(final String typeRoute,final String methodRoute,
			final Class<?> api,final Method method,final HttpMethod apiReqMethod ,
			final List<Class<? extends AopHandler>> methodAopList,
			final List<Class<? extends AopHandler>> globalAopList) {
		
		this.typeUri = typeRoute;

		this.methodUri = methodRoute;
		
		this.api = api;
		
		this.method = method;
		
		this.apiReqMethod = apiReqMethod;
		
		this.methodAopList = methodAopList;
		
		this.globalAopList = globalAopList;
		
		// Example: typeRoute "user" and methodRoute "/info/:id" give "/user/" plus "/info/{}/",
		// that is "/user//info/{}/", which commonPathFilter reduces to "user/info/{}".
		String commonRoute = Api.commonPathFilter(new StringBuilder(Api.staticPathFilter(typeRoute)).append(Api.dynamicPathFilter(methodRoute)).toString());
		
		this.cacheUri = new StringBuilder(Api.staticPathFilter(commonRoute)).append("$").append(apiReqMethod.getMethod()).append("$").toString();
		
		this.apiUri = new StringBuilder(Api.staticPathFilter(new StringBuilder(Api.staticPathFilter(typeRoute)).append(Api.staticPathFilter(methodRoute)).toString())).append("$").append(apiReqMethod.getMethod()).append("$").toString();
		
		// For "user/info/{}" this is 3.
		this.uriLength = commonRoute.split("/").length;
		
		@SuppressWarnings("unchecked")
		List<String> routeList = ApiContext.cacheManager.getCache(apiReqMethod.getMethod()).get(uriLength, List.class);
		// The first route with a given segment count stores a new list; later routes append to the
		// list the cache returned, and a repeated route is appended again.
		if(routeList==null){
			routeList = new ArrayList<>();
			routeList.add(cacheUri);
			ApiContext.cacheManager.getCache(apiReqMethod.getMethod()).put(uriLength, routeList);
		}else{
			routeList.add(cacheUri);
		}
		
		// Must be assigned before merge, which adds into it.
		this.aopList = new ArrayList<>();
		merge();
	}

	/**
	 * 获取Api的uri
	 */
	public String getApiUri() {
		return apiUri;
	}

	/**
	 * 获取Cache的uri
	 */
	public String getCacheUri() {
		return cacheUri;
	}
	
	public Class<?> getApi() {
		
		return api;
	}

	public Method getMethod() {
		
		return method;
	}

	public List<AopHandler> getAopList() {
		
		return aopList;
	}

	public String getTypeUri() {
		return typeUri;
	}

	public HttpMethod getApiReqMethod() {
		return apiReqMethod;
	}

	public String getMethodUri() {
		return methodUri;
	}

	public List<Class<? extends AopHandler>> getMethodAopList() {
		return methodAopList;
	}

	public List<Class<? extends AopHandler>> getGlobalAopList() {
		return globalAopList;
	}

	/**
	 * The transaction handler, when present, always comes first and is not sorted. The sort is
	 * stable, so global handlers stay ahead of method handlers with equal order. If instantiation
	 * fails, the error is logged and thrown, so no route runs with part of its handlers.
	 */
	private void merge() {
		try {
			if(method.isAnnotationPresent(Transaction.class)){
				aopList.add(TransactionAopHandler.class.newInstance());
			}
			
			aopClassList.addAll(globalAopList);
			aopClassList.addAll(methodAopList);
			Collections.sort(aopClassList, aopComparator());
			for (Class<? extends AopHandler> clazz : aopClassList) {
				// Each class needs an accessible no-argument constructor; a class listed in both
				// the global and the method lists gets two separate instances.
				aopList.add(clazz.newInstance());
			}
		} catch (InstantiationException e) {
			log.error("" , e);
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			log.error("" , e);
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * aop权重排序
	 * 
	 */
	public Comparator<Class<? extends AopHandler>> aopComparator() {
		return new Comparator<Class<? extends AopHandler>>() {
			public int compare(Class<? extends AopHandler> o1,Class<? extends AopHandler> o2) {
				// Every handler class must carry Aop, directly or inherited from a superclass, or
				// getAnnotation returns null and the sort throws; orders 5 and 1000000 put the
				// order-5 handler first.
				return o1.getAnnotation(Aop.class).order() - o2.getAnnotation(Aop.class).order();
			}
		};
	}
	
	/**
	 * 静态路由过滤 给两边添加上/
	 * @param path
	 * @return
	 */
	protected static String staticPathFilter(String path){
		// Example: "a//b" becomes "/a/b/" and "" becomes "/"; the result starts and ends with a
		// single slash.
		return new StringBuilder("/").append(path).append("/").toString()
				.replaceAll("/+", "/");
	}
	
	/**
	 * 通用路由路径过滤  去掉开头和结尾的/
	 * @param path
	 * @return
	 */
	protected static String commonPathFilter(String path){
		// Only one slash is removed at each end before runs are collapsed, so "//a//" yields
		// "/a/"; the constructor's input has single slashes at both ends.
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path.replaceAll("/+", "/");
	}
	
	/**
	 * 动态路径过滤 将以:开头的路径段替换为{}
	 * @param path
	 * @return
	 */
	protected static String dynamicPathFilter(String path){
		
		path = Api.staticPathFilter(path);
		
		// When the helper finds no span from ':' to '/', the wrapped path is returned as is.
		String[] dynamicPaths = StringUtils.substringsBetween(path, ":", "/");
		
		if (ObjectUtils.isEmpty(dynamicPaths)) {
			return path;
		}
		// The split keeps the leading empty token and drops the trailing one: "/info/:id/" gives
		// ["", "info", ":id"], which is rebuilt as "/info/{}/"; a segment such as "a:b" is kept
		// because it does not start with ':'.
		String[] pathTokens = path.split("/");
		path = "";
		for (String token : pathTokens) {
			if (!token.startsWith(":")) {
				path = new StringBuilder(path).append(token).append("/").toString();
			} else {
				path = new StringBuilder(path).append("{}").append("/").toString();
			}
		}
		
		return Api.staticPathFilter(path);
	}
}
