/*
 * Pairs a ValidateHandler with the parameter name and value it checks; all three fields are set
 * once in the constructor and only read afterwards.
 */
package cn.quatevia.framework.web.validate;

public class ValidateEntity {
	private final ValidateHandler validate;
	private final String paramName;
	private final Object paramValue;
	public ValidateHandler getValidate() {
		return validate;
	}
	public String getParamName() {
		return paramName;
	}
	public Object getParamValue() {
		return paramValue;
	}
	public ValidateEntity(ValidateHandler validate,String paramName,Object paramValue) {
		this.validate=validate;
		this.paramName = paramName;
		this.paramValue = paramValue;
	}
}
