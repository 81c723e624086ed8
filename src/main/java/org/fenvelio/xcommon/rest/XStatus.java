package org.fenvelio.xcommon.rest;

/**
 * HTTP status codes that XRestServer answers with.
 */
public final class XStatus {
	public static final int BAD_REQUEST = 400;
	public static final int INTERNAL_SERVER_ERROR = 500;
}
