/*
 * Intercepts every request under /ws: requests carrying a wsdl or xsd query parameter are answered
 * here with a service description, and all others continue down the filter chain. The WSDL or XSD
 * is located by the proxy server taken from the PicoContainer stored in the servlet context. It is
 * then either copied byte for byte or rendered as a Velocity template with endpoint URLs built
 * from the incoming request. init must find the container for the engine and proxy to be set up,
 * and readService retries the proxy lookup on each description request. Any failure while serving
 * a description becomes a 404 plain-text reply carrying the exception message.
 */
package com.fenterix.wsrt.server.filter;

import com.fenterix.clerk.conf.Configuration;
import com.fenterix.clerk.ws.server.WsProxyServer;
import com.fenterix.clerk.ws.server.WsServerException;
import com.fenterix.clerk.ws.server.service.WsService;
import com.fenterix.project.beans.FormatEnum;
import com.fenterix.wsrt.server.service.WsServiceDescriptionImpl;
import com.fenterix.wsrt.server.service.WsServiceImpl;
import com.fenterix.wsrt.server.soap.WsSoapServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.picocontainer.PicoContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebFilter(filterName="wsSeverFilter",urlPatterns={"/ws/*"})
public class WsServerFilter implements Filter {
	private static Logger LOG = LoggerFactory.getLogger(WsServerFilter.class);

	private static final String HTTP_GET_METHOD = "GET";

	private static final String HTTP_GET_WSDL_PARAMETER = "wsdl";

	private static final String HTTP_GET_WSDL_MEX_PARAMETER = "wsdl/mex";
	private static final String HTTP_GET_WSDL_METADATA_PARAMETER = "wsdl/$metadata";
	private static final String HTTP_GET_XSD_PARAMETER = "xsd";


	private static final String FILTER_KEY_WS = "/ws";
	private static final String FILTER_KEY_COMMONS = "/ws/commons";

	private static final String XSD_COMMONS_PATH = "/commons";
	private static final String XSD_COMMONS_PERSISTENCE_PATH = "/commons/commons-persistence";

	private PicoContainer pico;
    private WsSoapServer proxy;
    // Engine that loads templates by full URL; it is created only in init, and only when the
    // container is present.
    private VelocityEngine ve;

    private void initVelocity()
	{
		ve = new VelocityEngine();
		// Templates are named by absolute URL, so the URL loader gets an empty root, and caching
		// is off so each request reads the description afresh.
		ve.setProperty("resource.loader", "url");
		ve.setProperty("url.resource.loader.class", "org.apache.velocity.runtime.resource.loader.URLResourceLoader");
		ve.setProperty("url.resource.loader.cache", "false");
		ve.setProperty("url.resource.loader.root", "");
		ve.init();
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		LOG.debug("--> Init Ws Server filter");
		// The container is expected as the servlet-context attribute "pico"; without it init
		// returns early, leaving ve and proxy null.
		pico = (PicoContainer) filterConfig.getServletContext().getAttribute("pico");

		if (pico==null) {
		    LOG.warn("Pico not found at context... ws server filter not initialized");
		    return;
		}
		initVelocity();
		initProxyServer();
		LOG.debug("<-- Init Ws Server filter");
	}

	// Looks the proxy up only while it is still null, so repeated calls from readService cost
	// little once it is found. The server is started only when the configuration has an active
	// project, and a start failure aborts with ServletException.
	private void initProxyServer() throws ServletException{
		if(proxy==null){
			proxy = (WsSoapServer) pico.getComponent(WsProxyServer.class);
			if(proxy!=null){
				Configuration conf=pico.getComponent(Configuration.class);
				if(conf.getWebContext().hasActiveProject()){
					try {
						proxy.startServer(conf.getWebContext().getActiveProject());
					} catch (WsServerException e) {
						throw new ServletException(e);
					}
				}
			}
		}
	}

	// Every exception is logged and handed to the container as a ServletException.
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,	FilterChain chain) throws IOException, ServletException {
		try {
			LOG.debug("-> do wsdl filter");
			HttpServletRequest httpRequest =(HttpServletRequest)request;
			HttpServletResponse httpResponse =(HttpServletResponse)response;
			if(!(request instanceof HttpServletRequest)){
				chain.doFilter(request, response);
			}
			LOG.debug("Request PathInfo: {}",httpRequest.getPathInfo());
			LOG.debug("Request URI: {}",httpRequest.getRequestURI());
			LOG.debug("Request URL: {}",httpRequest.getRequestURL());
			Enumeration params = httpRequest.getParameterNames();
			while(params.hasMoreElements()){
				String name = (String)params.nextElement();
				LOG.debug("Parameter {} {}",name, httpRequest.getParameter(name));
			}
			// Any request with neither description parameter is passed on unchanged as a service
			// call.
			switch (getRequestType(httpRequest)) {
				case WSDL_DESCRIPTION:
					sendWSDL(httpRequest, httpResponse);
					break;
				case XSD_DESCRIPTION:
					sendXSD(httpRequest, httpResponse);
					break;
				case SERVICE:
					chain.doFilter(httpRequest, response);
					break;
				default:
					break;
			}
			LOG.debug("<- do wsdl filter");
		} catch (Exception e) {
			LOG.error(e.getMessage(),e);
			throw new ServletException(e);
		}
	}

	private RequestType getRequestType(HttpServletRequest httpRequest) {
		// Only the parameter's presence is tested, not its value; the wsdl check runs first, so it
		// takes precedence when both are given.
		if(httpRequest.getParameter(HTTP_GET_WSDL_PARAMETER)!=null){
			return RequestType.WSDL_DESCRIPTION;
		}
		if(httpRequest.getParameter(HTTP_GET_XSD_PARAMETER)!=null){
			return RequestType.XSD_DESCRIPTION;
		}
		return RequestType.SERVICE;
	}

	// Sets a UTF-8 text/xml 200 response before any body is written. It then renders the
	// description as a template when it needs transformation, or streams it raw otherwise; the
	// description built by readService starts with needTransformation true.
	private void writeService(WsService rs, HttpServletResponse response,URL vmURL, VelocityContext vc) throws WsServerFilterException{
		try {
			response.setCharacterEncoding("utf-8");
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("text/xml");
			if(rs.getDescription().needTransformation()){
				rewriteService( response, vmURL,  vc);
			}else{
				writeService(response, vmURL);
			}
		} catch (Exception e) {
			throw new WsServerFilterException(e);
		}
	}
	// Copies the resource to the servlet output stream one byte at a time and closes that stream,
	// so nothing more can be written to the response afterwards.
	private void writeService(HttpServletResponse response,URL resourceURL) throws WsServerFilterException{
			try (InputStream is=resourceURL.openStream()) {
				ServletOutputStream out=response.getOutputStream();
				int r;
				while((r=is.read())!=-1){
					out.write(r);
				}
				out.flush();
				out.close();
			} catch (Exception e) {
				throw new WsServerFilterException(e);
			}
	}

	private WsService readService(HttpServletRequest request,FormatEnum resourceDescriptionFormat) throws ServletException{
		initProxyServer();
		String requestURI= request.getRequestURI();
		LOG.debug("-->required resource {}",requestURI);
		// request URI layout: .../ws/<format>/<path>
		int resourceStartIndex = requestURI.indexOf(FILTER_KEY_WS);
		// Skips "/ws" plus the slash after it; the first "/ws" in the URI is used, so a context
		// path containing it would shift the split.
		String resourceURI = requestURI.substring(resourceStartIndex+FILTER_KEY_WS.length()+1);
		int resourceTypeStart = resourceURI.indexOf("/");

		// With no slash after the format segment, indexOf gives -1 and substring throws, which the
		// callers turn into a 404.
		String resourceType = resourceURI.substring(0,resourceTypeStart);

		String path = resourceURI.substring(resourceTypeStart+1);
		URI ns = null;
		try {
			ns = new URI("http://"+path);
		} catch (URISyntaxException e) {
			LOG.error(e.getMessage(),e);
		}
		// The segment must match a FormatEnum constant once upper-cased, otherwise valueOf throws
		// IllegalArgumentException.
		FormatEnum format = FormatEnum.valueOf(resourceType.toUpperCase());
		LOG.debug("Resource Format {}",format);
		LOG.debug("Resource Path {}",path);
		return new WsServiceImpl(ns,format, path,new WsServiceDescriptionImpl(resourceDescriptionFormat,null));
	}
	// Resolves the WSDL through the proxy and writes it with the endpoint context. Any exception
	// on the way becomes a 404 with the exception message as plain text.
	private void sendWSDL(HttpServletRequest request, HttpServletResponse response) throws WsServerFilterException{
		try {
			WsService rs=readService(request, FormatEnum.WSDL);
			URL wsdl=proxy.getServiceDescriptionURL(rs);
			writeService(rs, response,wsdl,getRewriteWSDLVelocityContext(request,rs));
		}catch(Exception e){
				try {
					LOG.error(e.getMessage(),e);
					response.setCharacterEncoding("utf-8");
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
					response.setContentType("text/plain");
					// nosniff keeps browsers from treating the echoed message as anything but
					// plain text.
					response.setHeader("X-Content-Type-Options", "nosniff");
					Writer writer = response.getWriter();
					writer.write(e.getMessage());
					writer.flush();
					writer.close();
				} catch (IOException e1) {
					throw new WsServerFilterException(e1);
				}
		}
	}
	// Follows the same flow as sendWSDL, but with the XSD format and the persistence-location
	// context.
	private void sendXSD(HttpServletRequest request, HttpServletResponse response) throws WsServerFilterException {
		try {
			WsService rs=readService(request, FormatEnum.XSD);
			writeService(rs, response,proxy.getServiceDescriptionURL(rs),getRewriteXSDVelocityContext( request, rs));
		}catch(Exception e){
			try {
				LOG.error(e.getMessage(),e);
				response.setCharacterEncoding("utf-8");
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				response.setContentType("text/plain");
				response.setHeader("X-Content-Type-Options", "nosniff");
				Writer writer = response.getWriter();
				writer.write(e.getMessage());
				writer.flush();
				writer.close();
			} catch (IOException e1) {
				throw new WsServerFilterException(e1);
			}
		}

	}
	private VelocityContext getRewriteXSDVelocityContext(	HttpServletRequest request, WsService rs) throws WsServerFilterException{
		VelocityContext vc = new VelocityContext();

		try {
			String requestURL = request.getRequestURL().toString();
			int st = requestURL.indexOf(FILTER_KEY_WS, requestURL.length() - request.getRequestURI().length());

			String host =requestURL.substring(0,st+FILTER_KEY_WS.length());

			// The format's toString is used as is here, unlike the lowercased segment in the WSDL
			// context; the query points the template at the commons persistence XSD.
			String persistenceLocation = host + "/" + rs.getFormat().toString()  + XSD_COMMONS_PERSISTENCE_PATH +"?xsd=0";

			vc.put("persistenceLocation", persistenceLocation);
		} catch (Exception e) {
			throw new WsServerFilterException(e);
		}

		return vc;
	}

	private VelocityContext getRewriteWSDLVelocityContext(		HttpServletRequest request, WsService rs) throws WsServerFilterException{
		VelocityContext vc = new VelocityContext();
		try {
			String requestURL = request.getRequestURL().toString();
			int st = requestURL.indexOf(FILTER_KEY_WS, requestURL.length() - request.getRequestURI().length());

			String host =requestURL.substring(0,st+FILTER_KEY_WS.length());
			String endpoint = host + "/" + rs.getFormat().toString().toLowerCase() ;
			String endpointXsd = host + "/" + rs.getFormat().toString().toLowerCase() + "/" + rs.getPath();
			vc.put("endpoint", endpoint);
			vc.put("xsdLocation0", endpointXsd+"?xsd=0");
		} catch (Exception e) {
			throw new WsServerFilterException(e);
		}
		return vc;
	}

	private void rewriteService(HttpServletResponse response, URL templateURL, VelocityContext vc) throws ResourceNotFoundException, ParseErrorException, MethodInvocationException, IOException, URISyntaxException {
		// The template is identified by the URL's URI string for the URL loader; merging writes
		// through getWriter, so the charset and content type set in writeService apply.
		Template te = ve.getTemplate(templateURL.toURI().toString(),"UTF-8");
		te.merge(vc, response.getWriter());
	}


	@Override
	public void destroy() {
		// Drops the container and proxy references; the proxy server itself is not stopped here.
		pico=null;
		proxy=null;
	}
}
