/*
 * Runs one request through a route's handler chain and target method, then renders the result
 * once. invoke() is a cursor-driven state machine: each call advances one step, running the next
 * beforeHandle, then the target through ApiInvoker, then the afterHandle calls in reverse order.
 * Handlers move the chain on by calling invoke() again. Exceptions gather in one list that is
 * handed to every handler and to the view renderer. renderException stops the chain, rolls back
 * the thread's connection and renders the given view instead.
 */
package cn.quatevia.framework.web.api;

import cn.quatevia.framework.jdbc.annotation.NoAutoLog;
import cn.quatevia.framework.jdbc.db.ConnectionFactory;
import cn.quatevia.framework.log.LogFactory;
import cn.quatevia.framework.log.LogType;
import cn.quatevia.framework.log.Logger;
import cn.quatevia.framework.upload.UploadFile;
import cn.quatevia.framework.web.aop.AopHandler;
import cn.quatevia.framework.web.view.View;
import cn.quatevia.framework.web.view.ViewDriver;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 请求封装 
 */
public class ApiInvocation {
	
	/*
	 * 目标Api实例
	 */
	private final Object targetApi;

	/*
	 * 日志
	 */
	private Logger log = LogFactory.getLogger(LogType.QuateVia,ApiLogger.class);

	/*
	 * aop列表
	 */
	private final List<AopHandler> aopList;

	/*
	 * 保存的Api实例
	 */
	private final Api api;

	/*
	 * http请求实例
	 */
	private final HttpRequest request;

	/*
	 * http响应实例
	 */
	private final HttpResponse response;
	
	/*
	 * 视图对象
	 */
	private Object view;

	/*
	 * 渲染封装
	 */
	private final ViewDriver viewDriver;
	
	/**
	 * Api实例调用工具
	 */
	private final ApiInvoker invoker;
	
	/**
	 * Chain cursor, with n = stackSize: 0 to n-1 pick the next beforeHandle, n runs the target,
	 * n+1 to 2n pick an afterHandle at index 2n-cur, 2n+1 means finished, and Integer.MAX_VALUE
	 * means rendered or aborted.
	 */
	private int cur = 0;

	/**
	 * Handler count, fixed when the invocation is built.
	 */
	private int stackSize = 0;
	
	private String route;
	
	/**
	 * Set by the first renderException call; after that invoke returns before its try block, so
	 * nothing is rendered again.
	 */
	private boolean isErrored = false;

	/**
	 * The same list is passed to each handler and to the renderer; once it is non-empty, the next
	 * finally block renders without waiting for cur to reach 2n+1.
	 */
	private List<Exception> ex = new ArrayList<Exception>();
	
	/*
	 * 中转请求实例
	 */
	private HttpRequest apiRequest;

	/**
	 * 获取视图对象
	 */
	public Object getView() {
		return view;
	}
	
	/**
	 * 参数注入
	 */
	public void assignApiParam(String attrName , Object attrValue){
		
		// Logging is skipped when the target method carries NoAutoLog.
		if(this.api.getMethod().getAnnotation(NoAutoLog.class)==null){
			log.info("\n%s\t:\t------------------ 参数信息 ------------------\n%s\t:\t%s \n%s\t:\t%s \n " ,
					"参数变更" , "参数名称" , attrName , "注入参数" , attrValue);
		}
			
		invoker.addAopScopeParam(attrName, attrValue);
	}

	/**
	 * 获取请求参数
	 */
	public String getParameter(String paramName) {
		// Lookup order is the invoker's request, then the invoker's own parameters, then the
		// original request; the first non-null value wins, and null means none of them had it.
		String value = this.apiRequest.getParameter(paramName);
		if (value == null) {
			value = invoker.getParameter(paramName);
		}
		if (value == null) {
			value = this.request.getParameter(paramName);
		}
		return value;
	}

	/**
	 * 获取请求参数列表
	 */
	public String[] getParameters(String paramName) {
		// Unlike getParameter, this method and getUploadFile read only the invoker's request.
		return this.apiRequest.getParameters(paramName);
	}

	/**
	 * 获取上传文件列表
	 */
	public List<UploadFile> getUploadFile(String paramName) {
		return this.apiRequest.getUploadFile(paramName);
	}

	/**
	 * 构造
	 */
	public ApiInvocation(final Api api, final Object object,
			final HttpRequest request, final HttpResponse response,final String route) {
		this.api = api;
		this.targetApi = ApiContext.fillResource(object);
		// This is the same list object the Api holds, so the writes below affect every later
		// invocation of this route.
		this.aopList = api.getAopList();
		this.stackSize = aopList.size();
		this.request = request;
		this.response = response;
		this.viewDriver = new ViewDriver();
		this.route = route;
		
		this.invoker = new ApiInvoker();
		this.invoker.setApiMethod(api.getMethod());
		this.invoker.setApi(targetApi);
		this.invoker.setApiClass(api.getApi());
		this.invoker.setRequest(request);
		this.invoker.setResponse(response);
		this.invoker.setReqRoute(route);
		this.invoker.setApiRoute(api.getApiUri());
		
		// 更新AOP对象，填充资源
		for(int i=0;i<aopList.size();i++){
			// The returned objects replace the entries in the shared list; merge creates the
			// handler instances once per Api, so all requests on the route share them.
			aopList.set(i, (AopHandler) ApiContext.fillResource(this.aopList.get(i)));
		}

		this.apiRequest = this.invoker.getRequest();

		this.invoker.init();
		
		this.invoker.setInvocation(this);
	}

	/**
	 * 扩展点  将所有的Aop名字带出使用
	 */
	public String getAopNames(){
		// Handler class names in chain order, formatted by Arrays.toString, e.g. [p.A, p.B].
		String[] aopNames  = new String[aopList.size()];
		for(int i=0;i<aopList.size() ; i++){
			aopNames[i] = aopList.get(i).getClass().getName();
		}
		return Arrays.toString(aopNames);
	}
	
	/**
	 * 获取当前的Api
	 */
	public Object getBean() {
		return targetApi;
	}

	/**
	 * 获取当前方法
	 */
	public Method getMethod() {
		return this.api.getMethod();
	}

	public String getRoute() {
		return route;
	}
	
	protected void addException(Exception e){
		this.ex.add(e);
	}
	
	/**
	 * 调用Api  核心算法在这 并且是线程安全的
	 */
	public synchronized void invoke(){
		// The method is synchronized, and nested calls from a handler on the same thread re-enter
		// the monitor.
		if(isErrored){
			return;
		}
		
		try {
			// Pre-logging runs only on the first step.
			if(cur==0){
				invoker.preLog();
			}
			
			if (cur < stackSize) {
				// cur moves forward before beforeHandle runs, so a handler that calls invoke()
				// reaches the next step; if it returns without doing so, this call ends with
				// nothing rendered.
				aopList.get(cur++).beforeHandle(this, request, response , this.ex);
			} else if (cur == stackSize) {
				// The target step recurses by itself, so the last handler's afterHandle runs
				// without a call from a handler; if the target throws, view keeps its earlier
				// value.
				cur++;
				view = invoker.invoke();
				invoke();
			} else if (cur <= 2 * stackSize) {
				// Example with n=3: cur values 4, 5 and 6 call afterHandle on indexes 2, 1 and 0.
				aopList.get(2 * stackSize - cur++).afterHandle(this, request, response , this.ex);
			}
		} catch (Exception e) {
			// Failures from preLog, a handler or the target are collected rather than rethrown,
			// and the chain keeps stepping.
			this.ex.add(e);
			// Example with n=3 and the handler at index 2 failing: cur is 3 after the increment,
			// becomes 5, and the next call runs afterHandle on index 1; a failure at index 0 jumps
			// straight to 2n+1, so no afterHandle runs.
			if (cur <= stackSize) {
				// A failed beforeHandle skips the later handlers and the target: the chain goes on
				// with the afterHandle of each handler entered before it, last first.
				cur = 2 * stackSize + 2 - cur;
			}
			invoke();
		} finally {
			// Renders once: the outer calls of a nested chain reach here again after cur has moved
			// past every branch.
			if(cur != Integer.MAX_VALUE && (cur==2 * stackSize + 1 || !ex.isEmpty())){
				// cur is set first, so a re-entrant call or a render failure cannot trigger a
				// second render.
				cur = Integer.MAX_VALUE;
				try{
					invoker.preLog();
					viewDriver.render(view, request, response , this.ex);
					invoker.afterLog(view);
				}catch(Exception e){
					// Render and logging failures are logged, not rethrown.
					log.error(Thread.currentThread().toString() , e);
				}
			}
		}
	}
	
	/**
	 * Only the first call acts; setting cur to MAX_VALUE makes any pending invoke step do nothing
	 * and skip its own render.
	 */
	public synchronized void renderException(View view) {
		
		if(isErrored){
			return;
		}else{
			isErrored = true;
		}
		
		this.view = view;
		
		cur = Integer.MAX_VALUE;
		
		try{
			// If the thread's connection is open, its work is rolled back when auto-commit is off
			// and the connection is closed; any failure here or in the logging below is logged,
			// and afterLog still runs.
			Connection conn = ConnectionFactory.getThreadLocalConnection();
			if(!conn.isClosed()){
				if(!conn.getAutoCommit()){
					conn.rollback();
				}
				conn.close();
			}

			invoker.preLog();
			for(Exception e : ex){
				log.error(Thread.currentThread().toString() , e);
			}
			
			invoker.afterLog(view);
			
		}catch(Exception e){
			log.error(Thread.currentThread().toString() , e);
			invoker.afterLog(view);
		}
		
		// The renderer gets a fresh empty list, so the exceptions logged above are not passed to
		// it, while handlers keep a reference to the old list.
		this.ex = new ArrayList<>();
		
		viewDriver.render(view, request, response , this.ex);
	}

}
