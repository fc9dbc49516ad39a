package cn.quatevia.framework.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Transaction is used for method
 * and examples previously:
 * <code> 
 * @Transaction
 * void updateUser(@SqlParam(name = "alias")User user);
 * </code>
 * when executive the updateUser method, it will auto build transaction environment
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target( {ElementType.METHOD})
public @interface Transaction {

}
