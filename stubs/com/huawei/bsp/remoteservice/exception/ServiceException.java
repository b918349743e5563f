package com.huawei.bsp.remoteservice.exception;

/**
 * Stand-in for the platform's remote-service library: a failed call to another service.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}
