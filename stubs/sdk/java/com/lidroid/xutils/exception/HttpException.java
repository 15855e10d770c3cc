// Stand-in for xUtils 2's HttpException (com.lidroid.xutils.exception): a failed HTTP request.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	/**
	 * exceptionCode is dropped here, while xUtils keeps it for getExceptionCode().
	 */
	public HttpException(int exceptionCode, String detailMessage) {
		super(detailMessage);
	}

	public HttpException(Throwable throwable) {
		super(throwable);
	}
}
