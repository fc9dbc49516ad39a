package cn.quatevia.framework.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Body is used to the object set to method parameter
 * and not require that the parameter bind the name using {@link SqlParam}
 * example:
 * <code>update("update xx set userName=:userName, password=:password where id=:id")
 * void updateUser((@Body User user));</code>
 * 
 * or
 *<code>@Body
 * update("update xx set userName=:userName, password=:password where id=:id")
 * void updateUser((User user));</code>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( {ElementType.TYPE,ElementType.METHOD})
public @interface Body {

}
