/*
 * Kinds of request the web-service filter tells apart when routing calls.
 */
package com.fenterix.wsrt.server.filter;

public enum RequestType
{
	WSDL_DESCRIPTION,
	XSD_DESCRIPTION,
	SERVICE
}
