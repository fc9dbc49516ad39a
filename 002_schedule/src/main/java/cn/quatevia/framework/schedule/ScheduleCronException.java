/*
 * Unchecked exception for a bad or out-of-range schedule expression; the varargs constructor
 * formats its message with String.format.
 */
package cn.quatevia.framework.schedule;

/**
 * 定时表达式异常
 */
public class ScheduleCronException extends RuntimeException {
      
      private static final long serialVersionUID = 1L;
      
      public ScheduleCronException(String msg) {
		super(msg);
	}
      
      public ScheduleCronException(String msg, Object... matters) {
  		super(String.format(msg, matters));
  	}
}
