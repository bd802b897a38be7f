/*
 * Keeps the registry of SOAP services of the active project and dispatches incoming requests to
 * the server modules that handle each service's format. Services are read from a CSV file in the
 * project's deploy folder and indexed both by namespace and by format, while modules are indexed
 * by the format names they report. Deploy and index events drive the life cycle: a finished deploy
 * or an index load restarts the server, which clears both service maps and reloads them, and an
 * unload clears them. It also computes and caches the file URL of a service's WSDL or XSD
 * description under the deploy folder.
 */
package com.fenterix.wsrt.server.soap;

import com.csvreader.CsvReader;
import com.fenterix.clerk.conf.Configuration;
import com.fenterix.clerk.conf.Project;
import com.fenterix.clerk.devcycle.event.DeployEvent;
import com.fenterix.clerk.persistence.api.core.CorePersistenceManager;
import com.fenterix.clerk.persistence.gw.CsqlGateway;
import com.fenterix.clerk.psm.api.IndexEvent;
import com.fenterix.clerk.ws.WsFeature;
import com.fenterix.clerk.ws.server.WsProxyServer;
import com.fenterix.clerk.ws.server.WsServerException;
import com.fenterix.clerk.ws.server.module.WsServerModule;
import com.fenterix.clerk.ws.server.request.WsRequest;
import com.fenterix.clerk.ws.server.request.WsRequestImpl;
import com.fenterix.clerk.ws.server.response.WsResponse;
import com.fenterix.clerk.ws.server.service.WsService;
import com.fenterix.project.beans.FormatEnum;
import com.fenterix.wsrt.core.util.WsUtils;
import com.fenterix.wsrt.server.service.WsServiceImpl;

import java.io.File;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.picocontainer.MutablePicoContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsSoapServer implements WsProxyServer {

  private static Logger LOG = LoggerFactory.getLogger(WsSoapServer.class);
  private static final String PSM_WS_PATH = "ws";
  /**
   * Relative folders under the project's deploy folder, built with the platform separator, for
   * example ws/server/soap/resources on Unix-like systems.
   */
  private static final String PSM_WS_SERVER_PATH = PSM_WS_PATH + File.separator + "server";
  private static final String PSM_WS_SOAP_SERVER_PATH = PSM_WS_SERVER_PATH + File.separator + "soap";
  private static final String PSM_WS_SOAP_SERVER_RESOURCES_PATH = PSM_WS_SOAP_SERVER_PATH + File.separator + "resources";
  private static final String PSM_WS_SOAP_SERVER_XSD_RESOURCES_PATH = PSM_WS_SOAP_SERVER_RESOURCES_PATH + File.separator + "xsd";
  private static final String PSM_WS_SOAP_SERVER_WSDL_RESOURCES_PATH = PSM_WS_SOAP_SERVER_RESOURCES_PATH + File.separator + "wsdl";
  private static final String PSM_WS_SOAP_SERVER_WSDL_RESOURCES_EXTENSION = ".vm";
  private static final String PSM_WS_SOAP_SERVER_XSD_RESOURCES_EXTENSION = ".vm";
  private static final String PSM_WS_SOAP_SERVER_XSD_COMMONS_RESOURCES_EXTENSION = ".xsd";
  private static final String SOAP_CSQL_SERVICES_PREFFIX = "soap_csql_services";
  /**
   * Format to the modules serving it; a key is only created when a module is added, so each list
   * holds at least one module.
   */
  private Map<FormatEnum, Collection<WsServerModule>> modules = new HashMap<FormatEnum, Collection<WsServerModule>>();
  /**
   * Services by namespace; the namespace of an incoming request is looked up here.
   */
  private Map<URI, WsService> services = new HashMap<URI, WsService>();
  /**
   * The same services split by format, used to check that a described service belongs to a loaded
   * format and to find its id.
   */
  private Map<FormatEnum, Map<URI, WsService>> servicesByFormat = new HashMap<FormatEnum, Map<URI, WsService>>();
  /**
   * True after a stop, or after a load that found no services file.
   */
  private boolean loadNeeded;
  private Project activeProject;
  private Configuration conf;

  protected static <T> T checkNonNull(final T t) {
    if (t == null) {
      throw new IllegalArgumentException("Null not allowed");
    }
    return t;
  }

  public WsSoapServer(Configuration conf, MutablePicoContainer pico) {
    LOG.debug("--> Create  ws soap server from configuration");
    this.conf = checkNonNull(conf);
    // A failure to load services is only logged, so the server is still created and modules are
    // still registered; services can be loaded later through the event handlers.
    if (conf.getWebContext().hasActiveProject()) {
      try {
        startServer(conf.getWebContext().getActiveProject());
      } catch (WsServerException e) {
        LOG.error(e.getMessage(), e);
      }
    }
    setModules(getModules(pico));
    LOG.debug("<-- Create  ws soap server from configuration");
  }

  private Collection<WsServerModule> getModules(MutablePicoContainer pico) {
    Collection<WsServerModule> modules = new ArrayList<WsServerModule>();
    // A single module is registered here, a gateway built on the container's persistence manager.
    modules.add(new CsqlGateway(pico.getComponent(CorePersistenceManager.class)));
    return modules;
  }

  public WsSoapServer(Configuration conf, Collection<WsServerModule> mods) {
    LOG.debug("--> Create  ws soap server from configuration");
    this.conf = checkNonNull(conf);
    if (conf.getWebContext().hasActiveProject()) {
      try {
        startServer(conf.getWebContext().getActiveProject());
      } catch (WsServerException e) {
        LOG.error(e.getMessage(), e);
      }
    }
    setModules(mods);
    LOG.debug("<-- Create  ws soap server from configuration");
  }

  /**
   * Registers each module under every format name it reports; FormatEnum.valueOf throws
   * IllegalArgumentException on a name that is not a constant, and a module already listed for a
   * format (by equals) is not added again. Entries are added to the existing map, never replaced.
   */
  public void setModules(Collection<WsServerModule> mods) {
    for (WsServerModule module : mods) {
      for (String suppTyp : module.getSupportedType()) {
        FormatEnum format = FormatEnum.valueOf(suppTyp);
        if (!modules.containsKey(format)) {
          modules.put(format, new ArrayList<WsServerModule>());
        }
        if (!modules.get(format).contains(module)) {
          modules.get(format).add(module);
        }
      }
    }
  }

  @Override
  public WsService getService(URI serviceURI) throws WsServerException {
    checkNonNull(serviceURI);
    if (!services.containsKey(serviceURI)) {
      throw new WsServerException("Service not found " + serviceURI.toString());
    }
    return services.get(serviceURI);
  }

  /**
   * Remembers the project first, since loadServices reads its deploy folder; returns false and
   * keeps loadNeeded set when the services file is missing, and wraps every other failure in a
   * WsServerException.
   */
  private boolean loadServer(Project project) throws WsServerException {
    try {
      checkNonNull(project);
      LOG.debug("--> Load WS Soap Server for {}", project.getName());
      activeProject = project;
      loadNeeded = !loadServices();
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
      throw new WsServerException(e);
    }
    if (loadNeeded) {
      LOG.warn("Ws Soap Server not loaded");
    } else {
      LOG.debug("Ws Soap Server loaded successfully");
    }
    return !loadNeeded;
  }

  /**
   * Adds to the service maps without clearing them, which is why restartServer calls stopServer
   * first.
   */
  private boolean loadServices() throws WsServerException {
    LOG.debug("--> load services");
    CsvReader reader = null;
    try {
      String propertiesFileName = WsUtils.getCsvInfoFilename(activeProject, SOAP_CSQL_SERVICES_PREFFIX);
      File resourcesDir = new File(activeProject.getDeployFolder(), PSM_WS_SOAP_SERVER_RESOURCES_PATH);
      File servicesInfoFile = new File(resourcesDir, propertiesFileName);
      if (!servicesInfoFile.exists()) {
        LOG.error("Cannot load soap server...published services description file does not exist");
        return false;
      }
      reader = new CsvReader(new FileReader(servicesInfoFile), ',');
      // Each record holds the id, the namespace URI and a FormatEnum constant name, in that order;
      // a row that fails to parse is logged and skipped, and a later row with the same namespace
      // replaces the earlier entry in both maps.
      while (reader.readRecord()) {
        try {
          String id = reader.get(0);
          URI serviceNamespace = new URI(reader.get(1));
          FormatEnum format = FormatEnum.valueOf(reader.get(2));
          WsService service = new WsServiceImpl(id, serviceNamespace, format);
          services.put(serviceNamespace, service);
          if (!servicesByFormat.containsKey(format)) {
            servicesByFormat.put(format, new HashMap<URI, WsService>());
          }
          servicesByFormat.get(format).put(serviceNamespace, service);
          LOG.debug("Loaded {}", service.getNamespace().toString());
        } catch (Exception e) {
          LOG.error("Cannot load service ", e);
        }
      }
    } catch (Exception e) {
      throw new WsServerException(e);
    } finally {
      if (reader != null) {
        reader.close();
      }
    }
    return true;
  }

  @Override
  public void start() {
  }

  @Override
  public void stop() {
  }

  @Override
  public void stopServer() throws WsServerException {
    activeProject = null;
    services.clear();
    servicesByFormat.clear();
    loadNeeded = true;
  }

  @Override
  public void startServer(Project project) throws WsServerException {
    loadServer(project);
  }

  @Override
  public void restartServer(Project project) throws WsServerException {
    stopServer();
    startServer(project);
  }

  @Override
  public Collection<WsFeature> getSupportedFeatures() {
    return new ArrayList<WsFeature>();
  }

  @Deprecated
  public void forceLoad(Project project) {
    try {
      restartServer(project);
    } catch (WsServerException e) {
      LOG.error(e.getMessage(), e);
    }
  }

  @Override
  public URL getServiceDescriptionURL(WsService rs) throws WsServerException {
    checkNonNull(rs);
    if (rs.getDescription() != null && rs.getDescription().getURL() != null) {
      return rs.getDescription().getURL();
    }

    FormatEnum format = rs.getFormat();
    if (format == null) {
      throw new WsServerException("Not valid resource type found");
    }
    // A format counts as supported only if at least one module registered it, and some service of
    // that format must also be loaded.
    if (!getSupportedTypes().contains(format)) {
      throw new WsServerException("Server does not support following resource type: " + format.toString());
    }

    if (!servicesByFormat.containsKey(format)) {
      throw new WsServerException("Service not found " + rs);
    }

    File resourceFile = null;

    // Shared resources sit directly under the wsdl or xsd folder as path plus .xsd, for WSDL too,
    // and are marked as needing no transformation.
    if (rs.isCommons()) {
      switch (rs.getDescription().getFormat()) {
        case WSDL:
          File wsdlResourcesDirectory = new File(activeProject.getDeployFolder(), PSM_WS_SOAP_SERVER_WSDL_RESOURCES_PATH);
          resourceFile = new File(wsdlResourcesDirectory, rs.getPath() + PSM_WS_SOAP_SERVER_XSD_COMMONS_RESOURCES_EXTENSION);
          rs.getDescription().setNeedTransformation(false);
          break;
        case XSD:
          File xsdResourcesDirectory = new File(activeProject.getDeployFolder(), PSM_WS_SOAP_SERVER_XSD_RESOURCES_PATH);
          resourceFile = new File(xsdResourcesDirectory, rs.getPath() + PSM_WS_SOAP_SERVER_XSD_COMMONS_RESOURCES_EXTENSION);
          rs.getDescription().setNeedTransformation(false);
          break;
        default:
          throw new WsServerException("Resource description format not supported " + rs.getDescription().getFormat());
      }
    } else {
      // Service-specific descriptions use the id of the loaded service with the same namespace:
      // path a and id svc1 give wsdl/a/svc1.vm or xsd/a/svc1.vm under the resources folder.
      Map<URI, WsService> formatResources = servicesByFormat.get(format);
      URI resourceNS = rs.getNamespace();
      if (!formatResources.containsKey(resourceNS)) {
        throw new WsServerException("Service not found " + rs);
      }
      String resourceId = formatResources.get(resourceNS).getId();
      switch (rs.getDescription().getFormat()) {
        case WSDL:
          File wsdlResourcesDirectory = new File(activeProject.getDeployFolder(), PSM_WS_SOAP_SERVER_WSDL_RESOURCES_PATH);
          resourceFile = new File(wsdlResourcesDirectory, rs.getPath() + "/" + resourceId + PSM_WS_SOAP_SERVER_WSDL_RESOURCES_EXTENSION);
          break;
        case XSD:
          File xsdResourcesDirectory = new File(activeProject.getDeployFolder(), PSM_WS_SOAP_SERVER_XSD_RESOURCES_PATH);
          resourceFile = new File(xsdResourcesDirectory, rs.getPath() + "/" + resourceId + PSM_WS_SOAP_SERVER_XSD_RESOURCES_EXTENSION);
          break;
        default:
          throw new WsServerException("Resource description format not supported " + rs.getDescription().getFormat());
      }
    }
    try {
      // The file URL is stored on the description whether or not the file exists.
      URL resURL = (resourceFile != null ? resourceFile.toURI().toURL() : null);
      rs.getDescription().setURL(resURL);
    } catch (MalformedURLException e) {
      throw new WsServerException(e);
    }

    return rs.getDescription().getURL();
  }

  @Override
  public Collection<FormatEnum> getSupportedTypes() {
    // Returns the live key set of the modules map, so later setModules calls show up in it.
    return modules != null ? modules.keySet() : new ArrayList<FormatEnum>();
  }

  @Override
  public void onEvent(DeployEvent pEvent, Project pProject) throws Exception {
    switch (pEvent.getType()) {
      // Only a completed deploy reloads the services, for the project passed with the event.
      case DEPLOY_END:
        restartServer(pProject);
        break;
      default:
        break;
    }
  }

  @Override
  public void onEvent(IndexEvent pEvent) {
    try {
      switch (pEvent.getType()) {
        // Restarts with the configuration's current active project; without one nothing happens
        // and the services loaded before stay in place.
        case LOAD:
          try {
            if (conf != null && conf.getWebContext() != null) {
              if (conf.getWebContext().hasActiveProject()) {
                restartServer(conf.getWebContext().getActiveProject());
              }
            }
          } catch (WsServerException e) {
            LOG.error(e.getMessage(), e);
          }
          break;
        case UNLOAD:
          // Clears services and project, so doRequest rejects every namespace until the next load.
          stopServer();
          break;
        default:
          break;
      }
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  @Override
  public String getDeployPhase() {
    return "Deploy web services: reload soap server ...";
  }

  @Override
  public String getInfoMsg() {
    return null;
  }

  @Override
  public String getInfoMsgHeader() {
    return null;
  }

  /**
   * Looks up the service by the request's namespace and fails with IllegalArgumentException when
   * it, or any module for its format, is missing.
   */
  @Override
  public WsResponse doRequest(WsRequest request) {
    Collection<WsResponse> responses = new ArrayList<WsResponse>();
    WsService service = services.containsKey(request.getNamespace()) ? services.get(request.getNamespace()) : null;
    if (service == null) {
      throw new IllegalArgumentException("Service not found " + request.getNamespace());
    }
    if (!modules.containsKey(service.getFormat())) {
      throw new IllegalArgumentException("Server does not support following resource type: " + service.getFormat());
    }
    // Every module of the format receives its own request carrying the service, in the order the
    // modules were registered, but only the first module's response is returned; since the list is
    // never empty, next() always finds an element.
    for (WsServerModule requestModule : modules.get(service.getFormat())) {
      WsRequest proxyRequest = new WsRequestImpl(service, request.getAction(), request.getRequest());
      responses.add(requestModule.newRequest(proxyRequest));
    }

    return responses.iterator().next();
  }
}
