/*
 * Unchecked exception whose constructors pass a message, a cause, both or neither straight to
 * RuntimeException.
 */
package org.soldatec.exception;

/**
 * 运行时异常类
 * 
 * 
 */
public class ZReportException extends RuntimeException{

	/**
	 * 构造函数
	 * @param message
	 */
	public ZReportException(String message) {
		super(message);
	}
	
	public ZReportException(Throwable cause) {
		super(cause);
	}
	public ZReportException(String message,Throwable cause) {
		super(message,cause);
	}
	public ZReportException() {
		super();
	}
}
