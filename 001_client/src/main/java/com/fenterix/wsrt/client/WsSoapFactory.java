/*
 * Builds SOAP client invokers from client classes that a deployed jar, or the factory's own class
 * path, provides, and rebuilds them when a project is deployed or indexed. A constructor,
 * loadFactory(Project) or an event runs unloadFactory, then init to locate the jar, then
 * loadFactory. loadFactory fills the configuration property map, the declared-host maps keyed by
 * name and by URL, and the id-to-class map read through a dedicated class loader. The loadNeeded
 * flag ties these steps together: unloadFactory sets it, it turns false only when all three loads
 * succeed, and newInvoker refuses to run while it is true. Each invoker is a new instance of the
 * class registered under the requested id, given the timeout, unit, binding and provider settings
 * and its endpoints split into valid declared hosts and invalid entries.
 */
package com.fenterix.wsrt.client;

import com.fenterix.clerk.commons.Util;
import com.fenterix.clerk.conf.Configuration;
import com.fenterix.clerk.conf.Project;
import com.fenterix.clerk.conf.WsConf;
import com.fenterix.clerk.conf.WsConfException;
import com.fenterix.clerk.conf.WsDeclaredHost;
import com.fenterix.clerk.conf.WsDeclaredHostImpl;
import com.fenterix.clerk.core.loader.ClassLoaderWrapper;
import com.fenterix.clerk.devcycle.event.DeployEvent;
import com.fenterix.clerk.psm.api.IndexEvent;
import com.fenterix.clerk.ws.WsBindingType;
import com.fenterix.clerk.ws.WsFactory;
import com.fenterix.clerk.ws.WsFactoryException;
import com.fenterix.clerk.ws.WsInvoker;
import com.fenterix.clerk.ws.WsInvokerException;
import com.fenterix.clerk.ws.client.provider.WsProvider;
import com.fenterix.wsrt.core.util.WsDeclaredHostUtils;
import com.fenterix.wsrt.core.util.WsUtils;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WsSoapFactory implements WsFactory {

  //TODO quitar dependencia con conf para un plugin web (?)
  //TODO quitar log
  private static Logger LOG = LoggerFactory.getLogger(WsSoapFactory.class);

  /**
   * Relative path ws/client/soap, built with the platform separator, under a project's deploy
   * folder, where init(Project) looks for the clients jar.
   */
  private static final String PSM_WS_RELATIVE_DIR = "ws" + File.separator + "client" + File.separator + "soap";

  // region [Properties]

  private boolean loadNeeded;
  /**
   * Set only by the Configuration constructor; an IndexEvent LOAD reads the active project through
   * it, so a factory built from a jar path ignores LOAD.
   */
  private Configuration conf;// TODO quitar
  /**
   * Taken from the active project in init(Project) and read only by loadWsConfProperties;
   * unloadDeclaredHosts clears it.
   */
  private WsConf wsConf;

  /** properties loaded from Configuration */
  private Map<String, Object> wsConfProperties;

  /**
   * Loader the client classes come from; loadClients closes the previous one before replacing it,
   * and unloadClients closes it.
   */
  private ClassLoaderWrapper customClassLoader;
  /** clients indexed by classname. Values are the classes but cannot create instances
   * and so on until adding dependencies to its own ClassLoader. */
  private Map<String, Class> clientByClassName;
  /** cliens indexed by wscliente id */
  private Map<String, Class> clientById;

  /**
   * Both host maps are built by loadDeclaredHosts and later extended by addDeclaredHosts when a
   * client's default endpoint is not declared yet.
   */
  private Map<String, WsDeclaredHost> _hostsByName;
  private Map<String, WsDeclaredHost> _hostsByUrl;
  /**
   * Null for the jar-path constructor, which makes getJarContentInfoFilename derive the info file
   * name from the jar name.
   */
  private Project activeProject;

  /**
   * May point at a missing file; init then only logs a warning and leaves loadNeeded as
   * unloadFactory set it.
   */
  private File clientClassesJar;

  // endregion [Properties]

  private static final String SOAP_CLIENTS_PREFFIX = "soap_clients";

  /**
   * This constructor loads the factory by loading the ws classes from the
   * given jar, using the given ws configuration properties.
   */
  public WsSoapFactory(String jarClientsUrl, Map<String, Object> wsCfgProperties) {
    // TODO Remove constructors. Inject properties in a pure way (i.e. trough constructor params)
    try {
      // Unloading first clears all state and sets loadNeeded to true, so loadFactory does a full
      // load; any failure here, including an IllegalArgumentException for a null argument, is only
      // logged and leaves newInvoker throwing.
      unloadFactory();
      // Properties given here are used as they are, because loadWsConfProperties skips building
      // them; they must hold the keys that loadDeclaredHosts and setWsConfProperties read, with
      // hosts as a collection of declared hosts and client.timeout as a Long.
      wsConfProperties = checkNonNull(wsCfgProperties);
      init(checkNonNull(jarClientsUrl));
      loadFactory();
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }


  /**
   * This constructor loads the factory by loading the ws classes from the
   * artifacts installed in the project path.
   */
  public WsSoapFactory(Configuration config) {
    conf = checkNonNull(config);

    // Without an active project nothing is loaded and loadNeeded stays false, so newInvoker passes
    // its loaded check but finds no client map and throws.
    try {
      // Solo si hay proyecto activo
      if (conf.getWebContext() != null && conf.getWebContext().hasActiveProject()) {
        // loadNeeded still holds its default false here, so construction always unloads first,
        // resetting every map and setting loadNeeded to true before init.
        if (!loadNeeded) {
          unloadFactory();
        }
        init(conf.getWebContext().getActiveProject());
        loadFactory();
      }
    } catch (WsFactoryException e) {
      LOG.error(e.getMessage(), e);
    }

  }

  /**
   * Builds the maps only when one is missing, so a later call keeps them and returns true. Returns
   * false with no properties or no hosts entry; in the second case both maps already exist empty.
   * Hosts rejected by isCallable are skipped, and on a repeated name the first host is kept in
   * both maps.
   */
  private boolean loadDeclaredHosts() {
    // TODO Si no tiene porque usar factory ???
    if (wsConfProperties == null) {
      return false;
    }

    if (_hostsByName == null || _hostsByUrl == null) {
      _hostsByName = new HashMap<String, WsDeclaredHost>();
      _hostsByUrl = new HashMap<String, WsDeclaredHost>();
      if (!wsConfProperties.containsKey("hosts")) {
        return false;
      }

      @SuppressWarnings("unchecked")
      Collection<WsDeclaredHost> dhs = (Collection<WsDeclaredHost>) wsConfProperties.get("hosts");
      for (WsDeclaredHost host : dhs) {
        if (WsDeclaredHostUtils.isCallable(host)) {
          // TODO Change name property for id
          String name = host.getName();
          String url = host.getValue();

          if (_hostsByName.containsKey(host.getName())) {// if host already
                                                         // exists
            LOG.warn("Declared host already exists {}.Please check that this isnt an error", name);
          } else {
            _hostsByName.put(name, host);
            _hostsByUrl.put(url, host);
          }
        } else {
          LOG.debug("Ignored host {}", host.toString());
        }
      }
    }

    LOG.debug("Loaded Declared Hosts");
    return true;
  }

  /**
   * pService is a client id from the jar info file, not a class name. A multihost call needs a
   * non-empty location list without nulls; otherwise null or empty locations fall back to the
   * client's default endpoint in setEndpoints.
   */
  @Override
  public WsInvoker newInvoker(String pService, String[] locations, boolean isMultihost)
      throws WsFactoryException {
    checkNonNull(pService);
    checkNonNull(isMultihost);
    // True after unloadFactory and until every step of loadFactory succeeds.
    if (loadNeeded) {
      throw new WsFactoryException(
          "Cannot create invoker due to factory is not loaded yet. Check if there are previous errors.");
    }

    if (isMultihost) {
      if (locations == null || locations.length == 0) {
        throw new WsFactoryException("Cannot create multihost invoker with no locations defined for "
            + pService);
      } else {
        for (String location : locations) {
          if (location == null) {
            throw new WsFactoryException(
                "Cannot create multihost invoker. Locations contains null element" + pService);
          }
        }
      }
    }

    WsSoapClient wsc = null;
    if (clientById != null && clientById.containsKey(pService)) {
      // Items indexed by id. This way allows to work with multiple wsclients from
      // one client implementation class.
      try {
        // Each call creates a new instance through the no-argument constructor, so invokers share
        // no client object; a class that is not a WsSoapClient fails the cast inside the try and
        // is wrapped in the exception.
        wsc = (WsSoapClient) clientById.get(pService).newInstance();
      } catch (Exception e) {
        throw new WsFactoryException(e); // shouldnt happen
      }

      setWsConfProperties(wsc);
      setEndpoints(wsc, locations);

      LOG.debug("SOAP client {} created...", wsc.getId());

      return wsc;
    }

    // Reached for an id with no loaded class, including when clientById is null because nothing
    // was loaded.
    throw new WsFactoryException("Cannot create ws client to " + pService);
  }

  private void setEndpoints(WsSoapClient wsc, String[] locations) throws WsFactoryException {
    if (locations == null || locations.length == 0) {
      // An empty or null location list becomes the client's single default endpoint, declared
      // as a host when it is not one yet.
      locations = new String[] {wsc.getDefaultEndpoint()};
      addDeclaredHosts(locations);
    }

    // Each location lands in exactly one list, and both lists go to the client even when ValidDH
    // is empty.
    Map<String, Collection> hosts = classifyEndpoints(locations);

    try {
      // TODO Quitar collections
      wsc.setEndpoints(hosts.get("ValidDH"), hosts.get("InvalidDH"));
    } catch (WsInvokerException e) {
      throw new WsFactoryException(e);
    }
  }

  private void addDeclaredHosts(String[] locations) {
    for (String endpointUrl : locations) {
      if (!_hostsByUrl.containsKey(endpointUrl) && !_hostsByName.containsKey(endpointUrl)) {
        String hostName = null;
        try {
          URL url = new URL(endpointUrl);
          hostName = url.getHost();
        } catch (MalformedURLException e) {
          LOG.error(e.getMessage(), e);
          continue;
        }
        WsDeclaredHost wdh = new WsDeclaredHostImpl(hostName, hostName);
        wdh.setValue(endpointUrl);
        _hostsByUrl.put(endpointUrl, wdh);
        _hostsByName.put(hostName, wdh);
      }
    }
  }

  /**
   * Returns its argument so it can wrap an assignment, and throws IllegalArgumentException on
   * null.
   */
  protected static <T> T checkNonNull(T t) {

    if (t == null) {
      throw new IllegalArgumentException("Null not allowed");
    }

    return t;

  }

  /**
   * The URL map is tried before the name map, so a location may be a full URL or a declared host
   * name. InvalidDH is a raw collection holding both unmatched strings and non-callable
   * WsDeclaredHost objects.
   */
  private Map<String, Collection> classifyEndpoints(String[] endpoints) {

    Map<String, Collection> hosts = new HashMap<String, Collection>();
    hosts.put("ValidDH", new ArrayList<WsDeclaredHost>());
    hosts.put("InvalidDH", new ArrayList<String>());

    for (String endpointUrl : endpoints) {
      WsDeclaredHost host = null;
      if (_hostsByUrl.containsKey(endpointUrl)) {
        host = _hostsByUrl.get(endpointUrl);
      } else if (_hostsByName.containsKey(endpointUrl)) {
        host = _hostsByName.get(endpointUrl);
      } else {
        LOG.error(
            "Invalid host: no reference to given hostname or url {}.Make sure that given property matches a valid and callable host.",
            endpointUrl);
        hosts.get("InvalidDH").add(endpointUrl);
      }

      if (host != null) {
        if (WsDeclaredHostUtils.isCallable(host)) {
          hosts.get("ValidDH").add(host);
        } else {
          LOG.error("Invalid host: no callable host {}", host.toString());
          hosts.get("InvalidDH").add(host);
        }
      }

    }

    return hosts;

  }

  @Override
  public WsInvoker newInvoker(String pService) throws WsFactoryException {
    // No locations and single host, so setEndpoints uses the client's default endpoint.
    return newInvoker(pService, new String[0], false);
  }

  /**
   * Loads the client id to class name mapping from the jar content info file.
   */
  private Properties loadClientInfo(ClassLoaderWrapper cl) throws WsFactoryException {
    checkNonNull(cl);

    Properties clientsInfoProperties = new Properties();

    InputStream is = null;
    InputStreamReader isr = null;
    try {
      String clName = getJarContentInfoFilename();
      // A missing info file yields empty properties rather than an error; loadClients then
      // registers no clients yet still reports success.
      if (cl.findResource(clName) != null) {
        is = cl.getResourceAsStream(clName);
        isr = new InputStreamReader(is, "UTF8");
        clientsInfoProperties.load(isr);
      }
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
      throw new WsFactoryException(e);
    } finally {
      // Runs whatever happened, so the stream and reader are closed on failure too.
      Util.close(is);
      Util.close(isr);
      is = null;
      isr = null;
    }

    return clientsInfoProperties;
  }

  /**
   * Only locates the jar under the deploy folder using the project's jar name; loading happens in
   * loadFactory. With the jar missing, loadNeeded keeps the true set by unloadFactory, and
   * loadClients can still succeed if the info file is on the factory's own class path.
   */
  private void init(Project project) throws WsFactoryException {
    activeProject = checkNonNull(project);
    wsConf = activeProject.getWsConf();

    String jarName = WsUtils.getJarFilename(activeProject);
    // TODO: falta test de esto
    File deployFolder = activeProject.getDeployFolder();
    File wsPsmFolder = new File(deployFolder, PSM_WS_RELATIVE_DIR);
    clientClassesJar = new File(wsPsmFolder, jarName);

    if (!clientClassesJar.exists()) {
      LOG.warn(
          "Cannot init factory, doesnt exists client's jar file or project has not web services.");
    } else {
      loadNeeded = true;
    }
  }

  /**
   * Same as init(Project) but for an explicit path; activeProject stays null, so the info file
   * name comes from the jar name.
   */
  private void init(String jarPath) throws WsFactoryException {
    checkNonNull(jarPath);
    try {
      clientClassesJar = new File(jarPath);
      if (!clientClassesJar.exists()) {
        LOG.warn(
            "Cannot init factory, doesnt exists client's jar file or project has not web services.");
      } else {
        loadNeeded = true;
      }
    } catch (Exception e) {
      throw new WsFactoryException(e);
    }

  }

  /**
   * True when the info file is not visible through the loader that defined this class, meaning the
   * client classes must come from clientClassesJar.
   */
  private boolean needLoadClientsJar() {

    /*
     * ¿POR QUÉ ESTO Y NO COGER EL JAR? SI YA ESTA EL JAR CARGADO EN EL CLASSPATH DEL CONTEXTLOADER,
     * CREO QUE CONVIENE VOLVER A CREAR UN NUEVO URLCLASSLOADER PARA QUE SEA EL PROPIO DEL FACTORY.
     */

    return getClass().getClassLoader().getResource(getJarContentInfoFilename()) == null;
  }

  /**
   * The project's info file name or, for a factory built from a clients jar, the one named after
   * the jar: "X_ws.jar" gives "X_ws.properties".
   */
  private String getJarContentInfoFilename() {
    return activeProject != null ? WsUtils.getJarContentInfoFilename(activeProject)
        : clientClassesJar.getName().replaceFirst("\\.jar$", ".properties");
  }

  /**
   * Returns false only when the jar is needed but unavailable. An unreadable info file or a loader
   * error throws, while a single class that fails to load is logged and left out of both maps.
   */
  private boolean loadClients() throws WsFactoryException {

    try {
      LOG.debug("--> Load SOAP clients");

      if (this.needLoadClientsJar()) {
        if (clientClassesJar == null || !clientClassesJar.exists()) {
          LOG.warn("Cannot load clients: clients jar not available or project has not web services.");
          return false;
        }

        LOG.debug("SOAP clients loading from jar {}", clientClassesJar.getName());
        URL[] urls = new URL[] {clientClassesJar.toURI().toURL()};

        Util.close(this.customClassLoader);
        this.customClassLoader = new ClassLoaderWrapper(urls, WsSoapFactory.class.getClassLoader());
      } else {
        Util.close(this.customClassLoader);
        // With the info file already on the parent class path, an empty-URL loader delegates to
        // the parent, so the clients resolve from there.
        this.customClassLoader =
            new ClassLoaderWrapper(new URL[] {}, WsSoapFactory.class.getClassLoader());
      }

      Properties clientClassesInfo = loadClientInfo(customClassLoader);

      clientById = new HashMap<String, Class>();
      clientByClassName = new HashMap<String, Class>();

      // Each entry maps a client id to a class name; several ids may name the same class, and
      // clientByClassName then keeps one entry for it.
      for (Map.Entry<Object, Object> entry : clientClassesInfo.entrySet()) {
        try {
          String clientId = (String) entry.getKey();
          String clientName = (String) entry.getValue();
          Class cl = this.customClassLoader.loadClass(clientName);
          clientById.put(clientId, cl);
          clientByClassName.put(clientName, cl);

          LOG.debug("SOAP client {} loaded", clientName);
        } catch (Exception e) {
          LOG.error(e.getMessage(), e);
        }
      }

    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
      throw new WsFactoryException(e);
    }
    LOG.debug("<-- Load SOAP clients");

    return true;
  }

  /**
   * Copies each setting onto the client with a direct cast, so values must have exactly these
   * types, such as a boxed Long for the timeout. A missing timeout, unit or binding is only logged
   * and that setter is not called; a missing provider is skipped without a log.
   */
  private void setWsConfProperties(WsSoapClient client) throws WsFactoryException {

    if (wsConfProperties == null) {
      return;
    }

    if (wsConfProperties.containsKey("client.timeout")) {
      long requestTimeout = (Long) wsConfProperties.get("client.timeout");
      client.setRequestTimeout(requestTimeout);
    } else {
      LOG.error("Cannot init soap client: request timeout unavailable.");
    }

    if (wsConfProperties.containsKey("client.timeout_unit")) {
      TimeUnit requestTimeoutUnit = (TimeUnit) wsConfProperties.get("client.timeout_unit");
      client.setRequestTimeoutUnit(requestTimeoutUnit);
    } else {
      LOG.error("Cannot init soap client: request timeout unit unavailable.");
    }

    if (wsConfProperties.containsKey("client.default_binding")) {
      WsBindingType bindingType = (WsBindingType) wsConfProperties.get("client.default_binding");
      client.setDefaultBinding(bindingType);
    } else {
      LOG.error("Cannot init soap client: default binding unavailable.");
    }

    if (wsConfProperties.containsKey("client.provider")) {
      WsProvider provider = (WsProvider) wsConfProperties.get("client.provider");
      client.setProvider(provider);
    }
  }

  private boolean loadFactory() throws WsFactoryException {

    try {
      if (loadNeeded) {

        // The ORs short-circuit, so a failed step skips the later ones, and loadNeeded becomes
        // false only when all three return true. For example, if loadDeclaredHosts fails,
        // loadClients never runs and newInvoker keeps throwing.
        loadNeeded = !(loadWsConfProperties())
            || !(
            /*Si ha habido problemas al cargar los Declared Hosts no esta correctamente cargado*/
            loadDeclaredHosts())
            || !(
            /*Si ha habido problemas al cargar los Clients no esta correctamente cargado*/
            loadClients());

      } else {
        // Reached when loadNeeded was false on entry, so the current state is kept.
        LOG.debug("Soap factory was not loaded: project has not change.");
      }

    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
      throw new WsFactoryException(e);
    }

    if (loadNeeded) {
      LOG.warn("Could not load ws factory");
    } else {
      LOG.debug("Soap Factory loaded successfully");
    }

    // True means the factory is ready for newInvoker.
    return !loadNeeded;

  }

  /**
   * Existing properties, such as those given to the jar-path constructor, are kept and count as
   * success. Otherwise wsConf must exist and declare a request timeout, a declared host and a
   * default binding, or the load fails.
   */
  private boolean loadWsConfProperties() throws WsConfException {

    if (wsConfProperties == null) {

      if (wsConf == null) {
        return false;
      }

      if (!wsConf.hasRequestTimeout()) {
        LOG.warn("No request timeout");
        return false;
      }

      if (!wsConf.hasDeclaredHost()) {
        LOG.warn("No declared host");
        return false;
      }

      if (!wsConf.hasDefaultBinding()) {
        // TODO Change to LOG.previous nullcheck
        LOG.warn("No default binding");
        return false;
      }
      wsConfProperties = new HashMap<String, Object>();
      wsConfProperties.put("client.timeout", wsConf.getRequestTimeout());
      wsConfProperties.put("client.timeout_unit", wsConf.getRequestTimeoutUnit());
      wsConfProperties.put("hosts", wsConf.getAllDeclaredHost());
      wsConfProperties.put("client.default_binding", wsConf.getDefaultBinding());

      if (wsConf.hasProvider()) {
        try {
          // Resolved by Class.forName through this class's loader and built with a no-argument
          // constructor; any failure is logged and the factory loads without a provider.
          Class<?> providerClass = Class.forName(wsConf.getProvider());

          WsProvider provider = (WsProvider) providerClass.newInstance();

          wsConfProperties.put("client.provider", provider);

        } catch (Exception e) {
          LOG.error("Cannot load provider", e);
        }
      }
    }



    return true;
  }

  /**
   * Clears project, properties, clients with their loader, and hosts together with wsConf, then
   * marks the factory as needing a load, so newInvoker throws until loadFactory succeeds again.
   */
  private void unloadFactory() {
    unloadProject();
    unloadWsConfProperties();
    unloadClients();
    unloadDeclaredHosts();

    // TODO: cuando la factory es cargada desde otro, se utiliza esta unload (para
    // deploys y tal) y solo cuando se utiliza desde el WsSoapFacory
    loadNeeded = true;

    LOG.debug("Soap Factory unloaded");
  }

  private void unloadProject() {
    this.activeProject = null;
    this.clientClassesJar = null;

  }

  private void unloadWsConfProperties() {
    this.wsConfProperties = null;

  }

  private void unloadClients() {
    // TODO Cerrar los class loader cada vez que se actualiza el factoria
    if (customClassLoader != null) {
      customClassLoader.close();
    }

    this.customClassLoader = null;
    this.clientByClassName = null;
    this.clientById = null;

  }

  private void unloadDeclaredHosts() {
    this._hostsByName = null;
    this._hostsByUrl = null;
    this.wsConf = null;

  }

  @Override
  public void onEvent(DeployEvent pEvent, Project pProject) throws Exception {
    switch (pEvent.getType()) {
      // After a deploy finishes the factory is rebuilt from the deployed project; other deploy
      // event types leave it untouched.
      case DEPLOY_END: {
        unloadFactory();
        init(pProject);
        loadFactory();
        break;
      }
      default:
        break;
    }

  }

  @Override
  public String getDeployPhase() {
    return "Deploy Ws: loading soap factory ....";
  }

  @Override
  public String getInfoMsg() {
    return null;
  }

  @Override
  public String getInfoMsgHeader() {
    return null;
  }

  public void loadFactory(Project project) throws WsFactoryException {
    // A null project is rejected before unloading, so a bad call keeps the current state.
    checkNonNull(project);
    unloadFactory();
    init(project);
    // The success flag is dropped; callers learn of a failed load only when newInvoker throws.
    loadFactory();
  }

  @Override
  public void onEvent(IndexEvent pEvent) {
    switch (pEvent.getType()) {
      // Rebuilds only for a factory made with a Configuration that has an active project; a
      // WsFactoryException is logged, not thrown.
      case LOAD:
        try {
          // Solo si hay proyecto activo
          if (conf != null && conf.getWebContext() != null
              && conf.getWebContext().hasActiveProject()) {
            unloadFactory();
            init(conf.getWebContext().getActiveProject());
            loadFactory();
          }
        } catch (WsFactoryException e) {
          LOG.error(e.getMessage(), e);
        }
        break;
      // Always clears the factory, whichever constructor built it; other event types do nothing.
      case UNLOAD:
        unloadFactory();
        break;
    }

  }
}
