package com.melmezo.travel.service.exception;

/**
 * An error from the travel service: the server's ret code (or a local code) and its message.
 * Unchecked, since callers throw it where no checked exception may be thrown.
 */
public class ServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private int code;

	public ServiceException() {
		super();
	}

	public ServiceException(int code) {
		super("error " + code);
		this.code = code;
	}

	public ServiceException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
