/*
 * Checked exception that carries an HTTP status code and a response body; its message is the code
 * and body joined by a space. Wrapping another FcException copies that exception's code and body.
 */
package com.galrazo.fccinterface;

/**
 * fccinterface 的异常：HTTP 状态码与响应体；包装另一个 FcException 时保留两者。
 */
public final class FcException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The code stays -1 when the wrapped cause is not an FcException.
	 */
	private int statusCode = -1;
	private String body;

	public FcException(int statusCode, String body) {
		super(statusCode + " " + body);
		this.statusCode = statusCode;
		this.body = body;
	}

	public FcException(int statusCode) {
		this(statusCode, null);
	}

	public FcException(Exception e) {
		super(e);
		if (e instanceof FcException) {
			this.statusCode = ((FcException) e).statusCode;
			this.body = ((FcException) e).body;
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getBody() {
		return body;
	}
}
