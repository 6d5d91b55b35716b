/*
 * Checked exception with an int status code that defaults to -1; the one-argument constructor uses
 * the code's decimal text as the message.
 */
package com.galrazo.library;

/**
 * 库的受检异常：服务器返回的 error_code（或本地错误码）与错误信息。
 */
public class BaseException extends Exception {
	private static final long serialVersionUID = 1L;

	private int statusCode = -1;

	public BaseException() {
		super();
	}

	public BaseException(int statusCode) {
		super(String.valueOf(statusCode));
		this.statusCode = statusCode;
	}

	public BaseException(int statusCode, String msg) {
		super(msg);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
