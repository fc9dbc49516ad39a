/*
 * Collects ValidateEntity items in insertion order and iterates over them one pass only, since the
 * cursor only moves forward and is never reset.
 */
package cn.quatevia.framework.web.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ValidateSet implements Iterator<ValidateEntity>{
	/*
	 * 验证器列表
	 */
	private List<ValidateEntity> validates = new ArrayList<ValidateEntity>();
	private volatile int cursor=0;
	public boolean hasNext() {
		if(cursor<validates.size()){
			return true;
		}
		return false;
	}
	/**
	 * Calling next after hasNext returns false lets the list's get throw
	 * IndexOutOfBoundsException.
	 */
	public ValidateEntity next() {		
		return validates.get(cursor++);
	}
	public void add(ValidateEntity entity){
		validates.add(entity);
	}
	/**
	 * Joins the handlers' class names in list order, giving "[]" for an empty set.
	 */
	public String getValidateNames(){
		String[] validateNames=new String[validates.size()];
		for(int i=0;i<validates.size();i++){
			validateNames[i]=validates.get(i).getValidate().getClass().getName();
		}
		return Arrays.toString(validateNames);
	}
	public void remove() {
		throw new UnsupportedOperationException("");
	}
}
