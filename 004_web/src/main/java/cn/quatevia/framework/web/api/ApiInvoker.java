/*
 * ApiInvoker carries the state of one call to an API method and turns request data into that
 * method's arguments by reflection. init() matches the route pattern against the request path to
 * fill the path-parameter map, and interceptors can add values through addAopScopeParam. preLog()
 * runs prepareApiArguments once, which reads parameter names through Javassist and fills each
 * argument from the interceptor map, the path map, servlet objects or request parameters, queuing
 * validators as it goes. invoke() then runs every queued validator, calls the method only if all
 * pass, and logs the result. The preLoged, afterLoged and argumentsReady flags, checked under
 * synchronized(this), keep preparation and each log entry from repeating.
 */
package cn.quatevia.framework.web.api;

import cn.quatevia.framework.base.util.Assert;
import cn.quatevia.framework.base.util.ClassUtils;
import cn.quatevia.framework.base.util.EncryptUtils;
import cn.quatevia.framework.base.util.ObjectUtils;
import cn.quatevia.framework.base.util.ReflectionUtils;
import cn.quatevia.framework.base.util.StringUtils;
import cn.quatevia.framework.jdbc.annotation.NoAutoLog;
import cn.quatevia.framework.log.LogFactory;
import cn.quatevia.framework.log.LogType;
import cn.quatevia.framework.log.Logger;
import cn.quatevia.framework.upload.FileRequestResolver;
import cn.quatevia.framework.upload.UploadFile;
import cn.quatevia.framework.web.annotation.HttpParam;
import cn.quatevia.framework.web.validate.ValidateEntity;
import cn.quatevia.framework.web.validate.ValidateHandler;
import cn.quatevia.framework.web.validate.ValidateSet;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.ezmorph.object.DateMorpher;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

public class ApiInvoker {

    /**
     * Entries are written under ApiLogger's name, not under this class.
     */
    private Logger log = LogFactory.getLogger(LogType.QuateVia, ApiLogger.class);

    private Class<?> apiClass;

    private Object api;

    private Method apiMethod;

    private HttpRequest request;

    private HttpResponse response;

    private Type[] paramTypes;

    private String[] paramNames;

    /**
     * Starts as an empty array, so code that reads it before preparation sees length zero rather
     * than null.
     */
    private Object[] arguments = new Object[0];

    /**
     * Shared by arrayParamValue and primitiveValue: rebuilt from HttpParam.datePattern whenever a
     * parameter carries the annotation, and reset for each parameter in prepareApiArguments.
     */
    private DateFormat dateFormat;

    private String apiUri;

    private String reqUri;

    /**
     * Holds the API method's return value; getResult and setResult read and write this same field.
     */
    private Object view;

    private boolean preLoged = false;

    private boolean afterLoged = false;

    /**
     * Set on entry to prepareApiArguments; addAopScopeParam writes straight into arguments only
     * once it is true.
     */
    private boolean argumentsReady = false;

    /**
     * A null here means either not yet looked up or absent, so the annotation lookup repeats on
     * each log call when the method has no NoAutoLog.
     */
    private NoAutoLog noAutoLog = null;

    private ApiInvocation invocation;

    /**
     * Filled by addValidate during preparation and read entry by entry through hasNext and next in
     * validate().
     */
    private ValidateSet validateSet = new ValidateSet();

    // 经过拦截器添加的参数
    private Map<String, Object> aopScopeParamMap = new HashMap<String, Object>();

    // 动态路由的参数
    private Map<String, String> uriScopeParamMap = new HashMap<String, String>();

    /**
     * Computed only when the request is logged, and printed in both the request and response
     * entries so the two can be paired.
     */
    private String md5Key;

    static {
        // The ClassClassPath lets the default Javassist pool find classes through this class's
        // loader, not only the system class path. It is inserted once, since each insert adds
        // another entry to the shared pool.
        ClassPool.getDefault().insertClassPath(new ClassClassPath(ApiInvoker.class));
    }

    public ApiInvocation getInvocation() {
        return invocation;
    }

    public void setInvocation(ApiInvocation invocation) {
        this.invocation = invocation;
    }

    public Logger getLog() {
        return log;
    }

    public void setLog(Logger log) {
        this.log = log;
    }

    public HttpRequest getRequest() {
        return request;
    }

    public void setRequest(HttpRequest request) {
        this.request = request;
    }

    public Type[] getParamTypes() {
        return paramTypes;
    }

    public void setParamTypes(Type[] paramTypes) {
        this.paramTypes = paramTypes;
    }

    public String[] getParamNames() {
        return paramNames;
    }

    public void setParamNames(String[] paramNames) {
        this.paramNames = paramNames;
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public Object getResult() {
        return view;
    }

    public void setResult(Object result) {
        this.view = result;
    }

    /**
     * Reports only the request-side log flag; the response-side flag is separate.
     */
    public boolean isLoged() {
        return preLoged;
    }

    public void setLoged(boolean isLoged) {
        this.preLoged = isLoged;
    }

    /**
     * Returns the live map, so changes made by the caller are seen by getParam and
     * prepareApiArguments.
     */
    public Map<String, Object> getAopAttr() {
        return aopScopeParamMap;
    }

    public void setAopAttr(Map<String, Object> aopAttr) {
        this.aopScopeParamMap = aopAttr;
    }

    public Map<String, String> getDynamicReqRouteParamMap() {
        return uriScopeParamMap;
    }

    public void setDynamicReqRouteParamMap(Map<String, String> dynamicReqRouteParamMap) {
        this.uriScopeParamMap = dynamicReqRouteParamMap;
    }

    /**
     * Reads only path parameters, not query or form parameters.
     */
    public String getParameter(String paramName) {
        return uriScopeParamMap.get(paramName);
    }

    public Class<?> getApiClass() {
        return apiClass;
    }

    public Method getApiMethod() {
        return apiMethod;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public String getApiRoute() {
        return apiUri;
    }

    public String getReqRoute() {
        return reqUri;
    }

    /**
     * prepareApiArguments replaces this array when it runs, so arguments set earlier are
     * overwritten.
     */
    public void setArguments(Object[] arguments) {
        this.arguments = arguments;
    }

    public void setApiRoute(String apiRoute) {
        this.apiUri = apiRoute;
    }

    public void setReqRoute(String reqRoute) {
        this.reqUri = reqRoute;
    }

    public void setApiClass(Class<?> apiClass) {
        this.apiClass = apiClass;
    }

    /**
     * 添加经过拦截器设置的参数
     * 
     * @param paramName
     *            参数名
     * @param paramValue
     *            参数值
     */
    public void addAopScopeParam(String paramName, Object paramValue) {
        // After preparation the value also replaces every argument slot whose name matches; no
        // validator is added for a value set this way. Before preparation only the map is updated,
        // and prepareApiArguments picks it up there.
        if (argumentsReady && paramNames != null) {
            for (int i = 0; i < paramNames.length; i++) {
                if (paramNames[i].equals(paramName)) {
                    this.arguments[i] = paramValue;
                }
            }
        }
        this.aopScopeParamMap.put(paramName, paramValue);
    }

    /**
     * apiClass is taken from the object's runtime class, replacing any value given to setApiClass.
     */
    public void setApi(Object apiObject) {
        Assert.notNull(apiObject);
        this.api = apiObject;
        this.apiClass = apiObject.getClass();
    }

    public Object getApi() {
        return api;
    }

    public void setResponse(HttpResponse response) {
        this.response = response;
    }

    public void setApiMethod(Method apiMethod) {
        this.apiMethod = apiMethod;
    }

    /**
     * 优先使用拦截器参数，其次是URL参数，最后是Request参数
     */
    private Object getParam(String paramName) {
        // With "id" both in the interceptor map and in the query string, the interceptor's value
        // wins; a request parameter is read only when neither map has the key, and may be null.
        if (aopScopeParamMap.containsKey(paramName)) {
            return aopScopeParamMap.get(paramName);
        }
        if (uriScopeParamMap.containsKey(paramName)) {
            return uriScopeParamMap.get(paramName);
        }
        return request.getParameter(paramName);
    }

    /**
     * 准备Api参数 把请求中的参数解析成java类型，保存到参数数组中
     * 
     * @throws NotFoundException
     * @throws ParseException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void prepareApiArguments() throws NotFoundException, ParseException,
            IllegalAccessException, InstantiationException, IOException, ClassNotFoundException {
        // Because the flag is set first, preLog will not call this again even if preparation
        // throws part way.
        argumentsReady = true;
        ClassPool cp = ClassPool.getDefault();
        // Javassist's view of the class supplies the CtMethod from which
        // ClassUtils.getMethodParamNames reads the names; the method is looked up by its name
        // alone.
        CtClass clazz = cp.getCtClass(apiClass.getName());
        CtMethod method = clazz.getDeclaredMethod(apiMethod.getName());
        paramTypes = apiMethod.getParameterTypes();
        paramNames = ClassUtils.getMethodParamNames(method);
        // Without names every entry is null and becomes "" below, so a parameter can then be bound
        // only through an HttpParam name or by its servlet type.
        if (paramNames == null) {
            paramNames = new String[paramTypes.length];
        }
        arguments = new Object[paramTypes.length];
        // Indexed by parameter position, parallel to paramTypes and paramNames.
        Object[][] annotations = method.getAvailableParameterAnnotations();
        for (int i = 0; i < paramTypes.length; i++) {
            HttpParam httpParam = null;
            // Cleared so a date pattern from an earlier parameter does not carry over to this one.
            dateFormat = null;
            Type paramType = paramTypes[i];
            // 参数名
            String paramName = paramNames[i];
            if (paramName == null) {
                paramName = "";
            }
            for (Object anno : annotations[i]) {
                // Param注解
                if (anno instanceof HttpParam) {
                    httpParam = (HttpParam) anno;
                    // A parameter compiled as id with @HttpParam(name = "userId") binds to
                    // "userId", and paramNames records "userId" for logging and for
                    // addAopScopeParam.
                    if (StringUtils.isNotEmpty(httpParam.name())) { // 声明参数名就替换
                        paramName = httpParam.name();
                        paramNames[i] = paramName;
                    }
                }
            }
            // 拦截器参数
            if (aopScopeParamMap.containsKey(paramName)) {
                arguments[i] = aopScopeParamMap.get(paramName);
                addValidate(httpParam, paramName, arguments[i]);
                continue;
            }
            // 动态路由参数
            if (uriScopeParamMap.containsKey(paramName)) {
                if (paramType == String.class) {
                    arguments[i] = uriScopeParamMap.get(paramName);
                } else if (paramType == int.class || paramType == Integer.class) {
                    arguments[i] = Integer.parseInt(uriScopeParamMap.get(paramName));
                } else if (paramType == long.class || paramType == Long.class) {
                    arguments[i] = Long.parseLong(uriScopeParamMap.get(paramName));
                } else if (paramType == float.class || paramType == Float.class) {
                    arguments[i] = Float.parseFloat(uriScopeParamMap.get(paramName));
                } else if (paramType == double.class || paramType == Double.class) {
                    arguments[i] = Double.parseDouble(uriScopeParamMap.get(paramName));
                } else if (paramType == short.class || paramType == Short.class) {
                    arguments[i] = Short.parseShort(uriScopeParamMap.get(paramName));
                } else if (paramType == char.class || paramType == Character.class) {
                    // A char parameter takes exactly one character; an empty value becomes null
                    // and a longer one is rejected.
                    String chars = uriScopeParamMap.get(paramName);
                    if (chars != null && !chars.equals("")) {
                        if (chars.length() > 1) {
                            throw new IllegalArgumentException("参数 [" + paramName + "]长度超出范围");
                        }
                        arguments[i] = chars.charAt(0);
                    } else {
                        arguments[i] = null;
                    }
                } else if (paramType == short.class || paramType == Short.class) {
                    arguments[i] = Short.parseShort(uriScopeParamMap.get(paramName));
                } else if (paramType == boolean.class || paramType == Boolean.class) {
                    arguments[i] = Boolean.parseBoolean(uriScopeParamMap.get(paramName));
                } else {
                    // Types other than String, the numeric wrappers and primitives, char and
                    // boolean cannot come from the path.
                    throw new IllegalArgumentException("路径参数不可以为" + paramType + "类型");
                }
                addValidate(httpParam, paramName, arguments[i]);
                continue;
            }
            // HTTP参数
            if (paramType == HttpServletRequest.class) {
                arguments[i] = request.getRequest();
            } else if (paramType == HttpServletResponse.class) {
                arguments[i] = response;
            } else if (paramType == HttpSession.class) {
                arguments[i] = request.getRequest().getSession();
            } else if (paramType == Cookie[].class) {
                arguments[i] = request.getRequest().getCookies();
            } else {
                arguments[i] = getParamValue(paramType, paramName, httpParam);
            }
            // Validators are queued for each annotated parameter, including injected servlet
            // objects and null values.
            addValidate(httpParam, paramName, arguments[i]);
        }
    }

    /**
     * 加入参数输入验证方法
     * 
     * @param httpParam
     * @param paramName
     * @param paramValue
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    public void addValidate(HttpParam httpParam, String paramName, Object paramValue)
            throws InstantiationException, IllegalAccessException {
        // One entry is queued per validator name, so @HttpParam(validate = {"a", "b"}) adds two;
        // empty names are skipped, and an unknown name fails the Assert and stops preparation.
        if (ObjectUtils.isNotNull(httpParam)) {
            for (String validate : httpParam.validate()) {
                if ("".equals(validate)) {
                    continue;
                }
                ValidateHandler valid = ApiContext.getValidate(validate);
                Assert.notNull(valid, String.format("找不到适配的验证器:%s", validate));
                // The handler returned by ApiContext is passed through fillResource before use.
                valid = (ValidateHandler) ApiContext.fillResource(valid);
                validateSet.add(new ValidateEntity(valid, paramName, paramValue));
            }
        }
    }

    /**
     * 解析客户端传过来的参数
     * 
     * @param paramType
     *            参数类型
     * @param paramName
     *            参数名
     * @return 转换后的参数值
     * @throws IllegalAccessException
     * @throws ParseException
     * @throws InstantiationException
     */
    private Object getParamValue(Type paramType, String paramName, HttpParam httpParam)
            throws IllegalAccessException, ParseException, InstantiationException {
        Object paramValue = null;
        String tempParamName = paramName;
        // Simple types and single uploads go to primitiveValue; arrays go to JSON or
        // repeated-parameter parsing; any other class is built from JSON or field by field.
        if (ClassUtils.isCommonTypeOrWrapper((Class<?>) paramType) || paramType == UploadFile.class) {
            paramValue = primitiveValue(paramType, paramName, httpParam);
        } else {
            if (((Class<?>) paramType).isArray()) {
                if (ObjectUtils.isNotNull(httpParam) && httpParam.fromJson()) {
                    paramValue = jsonParamValue(paramType, paramName, httpParam);
                } else {
                    paramValue = arrayParamValue(paramType, paramName, httpParam);
                }
            } else {
                if (ObjectUtils.isNotNull(httpParam) && httpParam.fromJson()) {
                    paramValue = jsonParamValue(paramType, paramName, httpParam);
                } else {
                    // 按"参数名.字段名"逐个填充对象字段
                    Class<?> beanType = (Class<?>) paramType;
                    List<Field> fields = ReflectionUtils.getFields(beanType);
                    for (Field field : fields) {
                        field.setAccessible(true);
                        // paramName and paramType are reused per field; tempParamName keeps the
                        // parameter's own name as the prefix.
                        paramName = tempParamName + "." + field.getName();
                        paramType = field.getType();
                        // A field of a type primitiveValue does not handle throws only when the
                        // request actually holds a value for it.
                        Object value = primitiveValue(paramType, paramName, httpParam);
                        if (value != null) {
                            if (paramValue == null) {
                                paramValue = beanType.newInstance();
                            }
                            field.set(paramValue, value);
                        }
                    }

                }
            }
        }
        return paramValue;
    }

    /**
     * 解析JSON参数
     * 
     * @param paramType
     * @param paramName
     * @param httpParam
     * @return
     */
    private Object jsonParamValue(Type paramType, String paramName, HttpParam httpParam) {
        Object value = null;
        // A blank or absent parameter leaves the argument null.
        if (StringUtils.isNotBlank(request.getParameter(paramName))) {
            String[] pattern = { httpParam.datePattern() };
            if (!((Class<?>) paramType).isArray()) { // 解析成对象
                JSONObject jsonObject = JSONObject.fromObject(request.getParameter(paramName));
                // The DateMorpher goes into json-lib's process-wide morpher registry, so its
                // pattern applies to later conversions as well.
                JSONUtils.getMorpherRegistry().registerMorpher(new DateMorpher(pattern));
                // a copy of the keys, since the key set can't be changed while it is walked
                Set<String> set = new HashSet<String>(jsonObject.keySet());
                Iterator<String> ite = set.iterator();
                while (ite.hasNext()) {
                    String key = ite.next();
                    // Keys with empty values are dropped so the bean keeps its defaults instead of
                    // converting "".
                    if (StringUtils.isEmpty(jsonObject.getString(key))) {
                        jsonObject.remove(key);
                    }
                }
                value = JSONObject.toBean(jsonObject, ((Class<?>) paramType));
            } else {// 解析成数组
                JSONArray jsonArray = JSONArray.fromObject(request.getParameter(paramName));
                Class<?> arrayInnerType = null;
                try {
                    // The element class comes from the array's binary name: "[Lcom.x.User;"
                    // becomes "com.x.User". A primitive array such as "[I" leaves an empty name,
                    // which fails and is reported as an unsupported type.
                    arrayInnerType = Class.forName(((Class<?>) paramType).getName().substring(2).replaceFirst(";", ""));
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("不支持该参数类型：" + paramType, e);
                }
                JSONUtils.getMorpherRegistry().registerMorpher(new DateMorpher(pattern));
                value = JSONArray.toArray(jsonArray, arrayInnerType);
            }
        }
        return value;
    }

    /**
     * 解析数组参数
     * 
     * @param paramType
     * @param paramName
     * @param httpParam
     * @return
     */
    private Object arrayParamValue(Type paramType, String paramName, HttpParam httpParam) {
        // The date format is rebuilt only when the parameter is annotated; otherwise the value
        // from earlier steps stays.
        if (ObjectUtils.isNotNull(httpParam)) {
            dateFormat = new SimpleDateFormat(httpParam.datePattern());
        }
        Object value = null;
        // Returns every value sent under this name, as with a repeated key.
        String[] paramValues = request.getParameters(paramName);
        // The branch runs when the request carries values or uploaded files under this name;
        // otherwise the argument is null (getUploadFile gives null when there are no files).
        if (paramValues != null || request.getUploadFile(paramName) != null) {
            if (paramType == Date[].class) {
                Assert.notNull(httpParam, "参数" + paramName + "必须声明@Param且在@Param注解中注明日期解析模式");
                Assert.notEmpty(httpParam.datePattern(), "参数 [" + paramName + " ]必须在@Param注解中注明日期解析模式");
                // Each non-empty string is parsed with the annotated pattern; empty strings leave
                // a null slot and an unparsable one throws.
                Date[] dates = new Date[paramValues.length];
                for (int i = 0; i < paramValues.length; i++) {
                    try {
                        if (StringUtils.isNotEmpty(paramValues[i])) {
                            dates[i] = dateFormat.parse(paramValues[i]);
                        }
                    } catch (ParseException e) {
                        dates[i] = null;
                        throw new IllegalArgumentException("参数  [" + paramValues[i] + "] 不能被解析为日期：");
                    }
                }
                value = dates;
            } else if (paramType == UploadFile[].class) {
                // File arrays need a multipart request; all files under the name are returned.
                Assert.isTrue(FileRequestResolver.isMultipart(request.getRequest()),
                        "上传文件时,表单属性enctype必须为multipart/form-data");
                if (request.getUploadFile(paramName) != null) {
                    value = request.getUploadFile(paramName).toArray(new UploadFile[0]);
                }
            } else if (paramType == Integer[].class) {
                // Only the wrapper arrays listed here are converted; primitive arrays such as
                // int[] reach the final branch and are rejected.
                value = StringUtils.strArr2IntArr(paramValues);
            } else if (paramType == Short[].class) {
                value = StringUtils.strArr2ShortArr(paramValues);
            } else if (paramType == Float[].class) {
                value = StringUtils.strArr2FloatArr(paramValues);
            } else if (paramType == Long[].class) {
                value = StringUtils.strArr2LongArr(paramValues);
            } else if (paramType == Double[].class) {
                value = StringUtils.strArr2DoubleArr(paramValues);
            } else if (paramType == String[].class) {
                value = paramValues;
            } else {
                throw new IllegalArgumentException("不支持该参数类型：" + paramType);
            }
        }
        return value;
    }

    /**
     * 获取基础类型值
     * 
     * @param paramType
     * @param paramName
     * @param httpParam
     * @return
     * @throws ParseException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    private Object primitiveValue(Type paramType, String paramName, HttpParam httpParam)
            throws ParseException, IllegalAccessException, InstantiationException {
        // Rebuilt from the annotation each call, so bean fields share the outer parameter's date
        // pattern.
        if (ObjectUtils.isNotNull(httpParam)) {
            dateFormat = new SimpleDateFormat(httpParam.datePattern());
        }
        Object value = null;
        // 若在请求中找不到参数值则忽略
        if (this.getParam(paramName) != null || hasExtendParam(paramName)
                || request.getUploadFile(paramName) != null) {
            // an absent value stays null rather than becoming the text "null"
            String tempVal = Objects.toString(this.getParam(paramName), null);
            // An empty string leaves the value null, so "" for an Integer parameter gives null
            // rather than a parse error.
            if (StringUtils.isNotEmpty(tempVal) || request.getUploadFile(paramName) != null) {
                if (paramType == int.class || paramType == Integer.class) {
                    // Malformed numbers propagate as NumberFormatException.
                    value = Integer.parseInt(tempVal);
                } else if (paramType == short.class || paramType == Short.class) {
                    value = Short.parseShort(tempVal);
                } else if (paramType == float.class || paramType == Float.class) {
                    value = Float.parseFloat(tempVal);
                } else if (paramType == long.class || paramType == Long.class) {
                    value = Long.parseLong(tempVal);
                } else if (paramType == double.class || paramType == Double.class) {
                    value = Double.parseDouble(tempVal);
                } else if (paramType == char.class || paramType == Character.class) {
                    if (tempVal != null && !tempVal.equals("")) {
                        if (tempVal.length() > 1) {
                            throw new IllegalArgumentException("参数 [" + paramName + "]长度超出范围");
                        }
                        value = tempVal.charAt(0);
                    } else {
                        value = null;
                    }
                } else if (paramType == boolean.class || paramType == Boolean.class) {
                    value = Boolean.parseBoolean(tempVal);
                } else if (paramType == String.class) {
                    value = tempVal;
                } else if (paramType == UploadFile.class) {
                    Assert.isTrue(FileRequestResolver.isMultipart(request.getRequest()),
                            "上传文件时,表单属性enctype必须为multipart/form-data.");

                    // At most one file is allowed: one yields that file, none yields null, more
                    // fails the Assert.
                    Assert.isTrue(request.getUploadFile(paramName).size() <= 1,
                            "文件数量超出范围:" + request.getUploadFile(paramName).size());
                    if (request.getUploadFile(paramName).size() == 1) {
                        value = request.getUploadFile(paramName).get(0);
                    } else {
                        value = null;
                    }
                } else if (paramType == Date.class || paramType == java.sql.Date.class) {
                    // Dates need an HttpParam with a non-empty pattern; with "yyyy-MM-dd",
                    // "2020-01-31" parses and "31/01" is rejected.
                    Assert.notNull(httpParam, "参数" + paramName + "必须声明@Param且在@Param注解中注明日期解析模式");
                    Assert.notEmpty(httpParam.datePattern(), "参数 [" + paramName + " ]必须在@Param注解中注明日期解析模式");
                    if (StringUtils.isNotEmpty(tempVal)) {
                        try {
                            value = dateFormat.parse(tempVal);
                        } catch (ParseException e) {
                            throw new IllegalArgumentException("参数  [" + tempVal + "] 不能被解析为日期：");
                        }
                    }
                } else {
                    throw new IllegalArgumentException("不支持该参数类型：" + paramType);
                }
            }
        }
        return value;
    }
    
    /**
     * 是否含有扩展参数
     * @param paramName
     * @return
     */
    private boolean hasExtendParam(String paramName){
        // Matches by substring at any position, so "user" is found in "user.age".
        boolean hasExtendParam = false;
        Enumeration<String> paramNames= request.getParameterNames();
        while (paramNames.hasMoreElements()) {
            if(paramNames.nextElement().indexOf(paramName)!=-1){
                hasExtendParam = true;
                break;
            }
        }
        return hasExtendParam;
    }
    
    /**
     * 运行该API处理该请求
     * 
     * @return Http视图
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws NotFoundException
     * @throws ParseException
     * @throws ClassNotFoundException
     * @throws IOException
     * @throws InstantiationException
     */
    public Object invoke() throws InvocationTargetException, IllegalAccessException,
            NotFoundException, ParseException, ClassNotFoundException, IOException,
            InstantiationException {
        // Allows non-public API methods to be called.
        ReflectionUtils.makeAccessible(apiMethod);
        // Must come before validate(), since the preparation that preLog may run is what queues
        // the validators.
        preLog();
        // If any validator fails the method is not called, view keeps its earlier value (null
        // unless setResult was used) and the response is still logged.
        if (validate()) {
            view = apiMethod.invoke(api, arguments);
        }
        afterLog();
        return view;
    }

    /**
     * 执行参数输入验证
     * 
     * @return Boolean 是否通过验证
     */
    private boolean validate() {
        // Every queued validator runs even after a failure, so each error reaches the invocation
        // and its handler.
        boolean overValidate = true;
        while (validateSet.hasNext()) {
            ValidateEntity entity = validateSet.next();
            ValidateHandler handler = entity.getValidate();
            try {
                handler.handleValidate(this.invocation, entity.getParamName(),
                        entity.getParamValue());
            } catch (Exception e) {
                this.invocation.addException(e);
                handler.handleError(this.invocation, e);
                overValidate = false;
            }
        }
        return overValidate;
    }

    /**
     * 调用Api之前打印Request
     * 
     * @throws NotFoundException
     * @throws ParseException
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void preLog() throws NotFoundException, ParseException, IllegalAccessException,
            InstantiationException, IOException, ClassNotFoundException {
        // The lock and flags make preparation and the request entry happen at most once per
        // instance.
        synchronized (this) {
            if (!preLoged && !argumentsReady) {
                try {
                    prepareApiArguments();
                } catch (IllegalArgumentException e) {
                    throw e;
                } finally {
                    // The finally block logs and sets preLoged even when preparation throws, so
                    // the entry may show partly filled arguments.
                    if (this.noAutoLog == null) {
                        noAutoLog = apiMethod.getAnnotation(NoAutoLog.class);
                    }
                    if (this.noAutoLog == null) {
                        // The key joins the current time in milliseconds with the class and method
                        // names before hashing.
                        md5Key = EncryptUtils.md5Encrypt(new Date().getTime() + apiClass.getName()
                                + apiMethod.getName());
                        log.info("\n%s\t:\t------------------ %s ------------------\n%s\t:\t%s\n%s\t:\t%s\n%s\t:\t%s\n%s\t:\t%s\n%s\t:\t%s\n%s\t:\t%s\n%s\t:\t%s\n%s\t:\t%s\n ",
                                        "接收请求", md5Key, "请求地址", request.getRequestURI(), "请求方式",
                                        request.getMethod(), "匹配路径", apiUri, "服务对象", api
                                                .getClass().getName()
                                                + "." + apiMethod.getName() + "()", "参数名称",
                                        "[" + StringUtils.join(paramNames, ",") + "]", "传入参数",
                                        "[" + StringUtils.join(arguments, ",") + "]", "拦截器链",
                                        this.invocation.getAopNames(), "验证器链",
                                        validateSet.getValidateNames());
                    }
                    // Set whether or not NoAutoLog suppressed the entry.
                    preLoged = true;
                }
            }
        }
    }

    public void afterLog() {
        afterLog(view);
    }

    /**
     * Accepts a view from the caller, so a result produced outside invoke can be logged;
     * afterLoged is set only when the entry is written.
     */
    public void afterLog(Object view) {
        synchronized (this) {
            if (!afterLoged) {
                if (this.noAutoLog == null) {
                    noAutoLog = apiMethod.getAnnotation(NoAutoLog.class);
                }
                if (this.noAutoLog == null) {
                    log.info("\n%s\t:\t------------------ %s ------------------\n%s\t:\t%s\n ",
                            "响应请求", md5Key, "返回视图", view == null ? "" : view.toString());
                    afterLoged = true;
                }
            }
        }
    }

    /**
     * 获取客户端IP
     * 
     * @param request
     *            Http请求
     * @return
     */
    public static String getIpAddr(HttpRequest request) {
        // Headers are tried in order x-forwarded-for, Proxy-Client-IP, WL-Proxy-Client-IP, each
        // skipped when null, empty or "unknown", and then the socket's remote address. A comma
        // list in x-forwarded-for is returned whole.
        String ip = request.getHeader("x-forwarded-for");
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        return ip;
    }

    public void init() {
        // Route "/user/:id/order/:no" with request "/user/7/order/9" splits into segments and
        // gives id=7 and no=9; repeated slashes are collapsed first. This has to run before
        // prepareApiArguments for the path values to bind.
        if (!apiUri.equals(reqUri)) {
            String[] dynamicPaths = apiUri.replaceAll("/+", "/").split("/");
            String[] reqPaths = reqUri.replaceAll("/+", "/").split("/");
            for (int i = 0; i < dynamicPaths.length; i++) {
                if (dynamicPaths[i].startsWith(":")) {
                    uriScopeParamMap.put(dynamicPaths[i].substring(1), reqPaths[i]);
                }
            }
        }
    }
}
