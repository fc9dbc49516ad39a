package cn.quatevia.framework.web.api;

import cn.quatevia.framework.base.cache.Cache;
import cn.quatevia.framework.base.cache.CacheManager;
import cn.quatevia.framework.base.util.ReflectionUtils;
import cn.quatevia.framework.jdbc.annotation.Dao;
import cn.quatevia.framework.jdbc.orm.DaoFactory;
import cn.quatevia.framework.schedule.ScheduleExecuter;
import cn.quatevia.framework.schedule.ScheduledJob;
import cn.quatevia.framework.web.annotation.Aop;
import cn.quatevia.framework.web.annotation.Get;
import cn.quatevia.framework.web.annotation.Job;
import cn.quatevia.framework.web.annotation.Resource;
import cn.quatevia.framework.web.annotation.Schedule;
import cn.quatevia.framework.web.annotation.Validate;
import cn.quatevia.framework.web.aop.AopHandler;
import cn.quatevia.framework.web.aop.AopScope;
import cn.quatevia.framework.web.validate.ValidateHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

/**
 * 应用上下文: the routes, validators and resources found in the scanned package.
 */
public class ApiContext {

	/**
	 * For each HTTP method, segment count to the list of cacheUri (Api fills it).
	 */
	public static final CacheManager cacheManager = new CacheManager();

	// cacheUri to its Api
	private static final Map<String, Api> apis = new ConcurrentHashMap<String, Api>();

	private static final Map<String, ValidateHandler> validates = new ConcurrentHashMap<String, ValidateHandler>();

	private static final Map<String, Object> resources = new ConcurrentHashMap<String, Object>();

	/**
	 * Scans the package: makes each @Resource class and each @Validate handler once, a DAO for each
	 * @Dao interface, an Api for each route method of each @Api class, and starts the @Schedule
	 * methods of the @Job classes.
	 */
	public static void init(String packageName) throws ReflectiveOperationException {
		try (ScanResult scan = new ClassGraph().enableAnnotationInfo().acceptPackages(packageName).scan()) {
			List<Object> made = new ArrayList<Object>();
			for (Class<?> clazz : scan.getClassesWithAnnotation(Resource.class.getName()).loadClasses()) {
				Object resource = clazz.newInstance();
				register(clazz.getAnnotation(Resource.class).name(), clazz, resource);
				made.add(resource);
			}
			for (Class<?> clazz : scan.getClassesWithAnnotation(Dao.class.getName()).loadClasses()) {
				register(clazz.getAnnotation(Dao.class).name(), clazz, DaoFactory.getDao(clazz));
			}
			// a resource's own @Resource fields can name any resource, so they are filled last
			for (Object resource : made) {
				fillResource(resource);
			}

			for (Class<?> clazz : scan.getClassesWithAnnotation(Validate.class.getName()).loadClasses()) {
				validates.put(clazz.getAnnotation(Validate.class).name(), (ValidateHandler) clazz.newInstance());
			}

			List<Class<? extends AopHandler>> globalAops = new ArrayList<Class<? extends AopHandler>>();
			for (Class<?> clazz : scan.getClassesWithAnnotation(Aop.class.getName()).loadClasses()) {
				if (AopHandler.class.isAssignableFrom(clazz) && clazz.getAnnotation(Aop.class).scope() == AopScope.Global) {
					globalAops.add(clazz.asSubclass(AopHandler.class));
				}
			}

			// each method's annotation is named after it: GET is @Get, PROPFIND @Propfind
			Map<HttpMethod, Class<? extends Annotation>> routeTypes = new EnumMap<HttpMethod, Class<? extends Annotation>>(HttpMethod.class);
			for (HttpMethod httpMethod : HttpMethod.values()) {
				routeTypes.put(httpMethod, Class.forName(Get.class.getPackage().getName() + "."
						+ httpMethod.name().charAt(0) + httpMethod.name().substring(1).toLowerCase())
						.asSubclass(Annotation.class));
			}
			for (Class<?> clazz : scan.getClassesWithAnnotation(cn.quatevia.framework.web.annotation.Api.class.getName()).loadClasses()) {
				String typePath = clazz.getAnnotation(cn.quatevia.framework.web.annotation.Api.class).path();
				for (Method method : clazz.getDeclaredMethods()) {
					for (HttpMethod httpMethod : HttpMethod.values()) {
						Class<? extends Annotation> type = routeTypes.get(httpMethod);
						Annotation route = method.getAnnotation(type);
						if (route != null) {
							// @Unlock names its path value()
							String methodPath = (String) type.getMethod(httpMethod == HttpMethod.UNLOCK ? "value" : "path").invoke(route);
							List<Class<? extends AopHandler>> methodAops = new ArrayList<Class<? extends AopHandler>>();
							addHandlers(methodAops, clazz.getAnnotation(Aop.class));
							addHandlers(methodAops, method.getAnnotation(Aop.class));
							Api api = new Api(typePath, methodPath, clazz, method, httpMethod, methodAops, globalAops);
							apis.put(api.getCacheUri(), api);
						}
					}
				}
			}

			Cache jobs = new Cache("jobs");
			for (Class<?> clazz : scan.getClassesWithAnnotation(Job.class.getName()).loadClasses()) {
				Object job = fillResource(clazz.newInstance());
				for (Method method : clazz.getDeclaredMethods()) {
					Schedule schedule = method.getAnnotation(Schedule.class);
					if (schedule != null && schedule.enable()) {
						jobs.put(clazz.getName() + "." + method.getName(), new ScheduledJob(job, method,
								schedule.cron(), schedule.delay(), schedule.repeat(), schedule.repeatInterval()));
					}
				}
			}
			ScheduleExecuter.me().initService(jobs).start();
		}
	}

	// the handler() classes of an @Aop; AopHandler.class, the default, means none
	private static void addHandlers(List<Class<? extends AopHandler>> handlers, Aop aop) {
		if (aop != null) {
			for (Class<? extends AopHandler> handler : aop.handler()) {
				if (handler != AopHandler.class) {
					handlers.add(handler);
				}
			}
		}
	}

	// a resource without a name is registered under its class's name
	private static void register(String name, Class<?> clazz, Object resource) {
		resources.put(name.isEmpty() ? clazz.getName() : name, resource);
	}

	/**
	 * The Api for a request: the exact path first, so a static route wins, then the {} patterns
	 * with the same number of segments.
	 */
	public static Api getApi(String httpMethod, String path) {
		String route = Api.staticPathFilter(path);
		String suffix = "$" + httpMethod + "$";
		Api api = apis.get(route + suffix);
		if (api != null) {
			return api;
		}
		String[] segments = Api.commonPathFilter(route).split("/");
		List<?> patterns = cacheManager.getCache(httpMethod).get(segments.length, List.class);
		if (patterns != null) {
			for (Object pattern : patterns) {
				String[] patternSegments = Api.commonPathFilter(String.valueOf(pattern).replace(suffix, "")).split("/");
				boolean matches = true;
				for (int i = 0; i < segments.length && matches; i++) {
					matches = patternSegments[i].equals("{}") || patternSegments[i].equals(segments[i]);
				}
				if (matches) {
					return apis.get(pattern);
				}
			}
		}
		return null;
	}

	public static ValidateHandler getValidate(String name) {
		return validates.get(name);
	}

	/**
	 * Sets each @Resource field of the object, its superclasses' too, to the resource of that name,
	 * or, when the name is empty, to the resource whose type fits the field.
	 */
	public static Object fillResource(Object object) {
		for (Field field : ReflectionUtils.getFields(object.getClass())) {
			Resource annotation = field.getAnnotation(Resource.class);
			if (annotation == null) {
				continue;
			}
			Object resource = resources.get(annotation.name());
			if (annotation.name().isEmpty()) {
				for (Object candidate : resources.values()) {
					if (field.getType().isInstance(candidate)) {
						resource = candidate;
						break;
					}
				}
			}
			try {
				field.setAccessible(true);
				field.set(object, resource);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return object;
	}
}
