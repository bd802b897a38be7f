package com.fenterix.wsrt.example;

import com.fenterix.clerk.conf.Configuration;
import com.fenterix.clerk.conf.Project;
import com.fenterix.clerk.conf.WebContext;
import com.fenterix.clerk.conf.WsConf;
import com.fenterix.clerk.conf.WsDeclaredHostImpl;
import com.fenterix.clerk.persistence.api.core.CorePersistenceManager;
import com.fenterix.clerk.psm.api.Index;
import com.fenterix.clerk.psm.api.IndexEvent;
import com.fenterix.clerk.psm.api.IndexListener;
import com.fenterix.clerk.psm.api.PsmUnit;
import com.fenterix.clerk.rdfxml.RDFXMLMapperService;
import com.fenterix.clerk.web.HostExecution;
import com.fenterix.clerk.ws.Message;
import com.fenterix.clerk.ws.Payload;
import com.fenterix.clerk.ws.WsBindingType;
import com.fenterix.external.services.IDGeneratorService;
import com.fenterix.external.services.IDGeneratorServiceImpl;
import com.fenterix.service.ServiceManager;
import com.fenterix.sw.Model;
import com.fenterix.sw.Syntax;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.sw.serial.Serializer;
import com.fenterix.sw.serial.dimpl.DefaultSerializer;
import com.fenterix.wsrt.client.WsSoapClient;
import com.fenterix.wsrt.client.WsSoapFactory;
import com.fenterix.wsrt.core.error.WsErrorManager;
import com.fenterix.wsrt.core.mapper.RDFXMLMapperServiceImpl;
import com.fenterix.wsrt.core.metainfo.WsMetainfoManager;
import com.fenterix.wsrt.server.filter.WsServerFilter;
import com.fenterix.wsrt.server.soap.WsSoapServer;
import com.sun.xml.ws.transport.http.servlet.WSServlet;
import com.sun.xml.ws.transport.http.servlet.WSServletContextListener;

import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.behaviors.Caching;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.http.WebManager;

/**
 * Does the host platform's part for a deployed project folder, and no more: its configuration,
 * the services and the container, an index LOAD event, the server side in Jetty on 127.0.0.1,
 * and calls of the project's clients inside a ZK execution.
 *
 * <pre>
 * serve
 * call|send|receive &lt;serviceId&gt; [request.xml] [host...]
 * </pre>
 */
public class Host {

    /**
     * The container gives components to invoke and component; webApp is the ZK app entered for
     * each call.
     */
    private final MutablePicoContainer pico;
    private final Server jetty;
    private final WebApp webApp;

    private Host(MutablePicoContainer pico, Server jetty, WebApp webApp) {
        this.pico = pico;
        this.jetty = jetty;
        this.webApp = webApp;
    }

    public static void main(String[] args) throws Exception {
        // && binds tighter than ||: the usage message appears for no arguments, or for a command
        // other than serve that has no service id.
        if (args.length == 0 || !args[0].equals("serve") && args.length < 2) {
            System.err.println("usage: serve | call|send|receive <serviceId> [request.xml] [host...]");
            System.exit(2);
        }
        // The project folder comes from the system property "project", by default a folder named
        // project in the working directory.
        File projectDir = new File(System.getProperty("project", "project"));
        Host host = start(projectDir);
        if (args[0].equals("serve")) {
            System.out.println("Serving http://127.0.0.1:" + host.jetty.getURI().getPort() + "/ws/csql, stop with Ctrl-C");
            // Blocks until the process is killed; serve never calls stop.
            host.jetty.join();
            return;
        }
        try {
            // The arguments after the service id: a first one ending in .xml names the request
            // file, and the rest are hosts.
            List<String> rest = new ArrayList<>(Arrays.asList(args).subList(2, args.length));
            // The default request file sits beside the project folder. It is read for every mode,
            // receive included, so it must exist.
            File request = new File(projectDir.getParentFile(), "request.xml");
            if (!rest.isEmpty() && rest.get(0).endsWith(".xml")) {
                request = new File(rest.remove(0));
            }
            print(host.invoke(args[0], args[1], Files.readString(request.toPath()), rest.toArray(new String[0])),
                    System.out);
        } finally {
            // Jetty is stopped whether the call succeeds or throws.
            host.stop();
        }
    }

    /**
     * Starts the host for the project in the folder: settings from host.properties, PSM units
     * from psm/, deployed files from deploy/.
     */
    public static Host start(File projectDir) throws Exception {
        Properties settings = new Properties();
        try (FileReader reader = new FileReader(new File(projectDir, "host.properties"))) {
            settings.load(reader);
        }
        WsConf wsConf = new WsConf();
        Map<String, URIRef> individuals = new HashMap<>();
        // "host.<name>" keys become declared hosts and "individual.<name>" keys become
        // individuals. The offsets 5 and 11 are the lengths of the two prefixes, so "host.orders"
        // declares host "orders".
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("host.")) {
                wsConf.addDeclaredHost(new WsDeclaredHostImpl(key.substring(5), settings.getProperty(key)));
            } else if (key.startsWith("individual.")) {
                individuals.put(key.substring(11), new URIRef(settings.getProperty(key)));
            }
        }
        // These settings are required. A missing one reaches parseLong or valueOf as null and
        // fails. The unit must be a TimeUnit constant name.
        wsConf.setRequestTimeout(Long.parseLong(settings.getProperty("request.timeout")),
                TimeUnit.valueOf(settings.getProperty("request.timeout.unit")));
        wsConf.setDefaultBinding(WsBindingType.valueOf(settings.getProperty("default.binding")));
        File psm = new File(projectDir, "psm");
        Project project = new Project(settings.getProperty("project.name"), new File(projectDir, "deploy"), psm, wsConf);
        Configuration conf = new Configuration(new WebContext(project));

        ServiceManager.INSTANCE.register(IDGeneratorService.class, new IDGeneratorServiceImpl("http://example.org/ids#"));
        RDFXMLMapperServiceImpl mappers = new RDFXMLMapperServiceImpl(conf);
        ServiceManager.INSTANCE.register(RDFXMLMapperService.class, mappers);

        // With Caching, each component is created once and then shared. The container registers
        // itself so that components can take it as a dependency.
        MutablePicoContainer pico = new DefaultPicoContainer(new Caching());
        pico.addComponent(MutablePicoContainer.class, pico);
        pico.addComponent(conf);
        // The persistence folder is resolved against the project folder.
        File persistence = new File(projectDir, settings.getProperty("persistence.folder"));
        pico.addComponent(new CorePersistenceManager(individuals, persistence));
        // Registered by class: the container creates them on first request and fills their
        // constructor parameters from the other components.
        pico.addComponent(WsMetainfoManager.class);
        pico.addComponent(WsErrorManager.class);
        pico.addComponent(mappers);
        pico.addComponent(WsSoapServer.class);
        pico.addComponent(WsSoapFactory.class);

        Index index = new Index(List.of(new PsmUnit("ERROR_PROPERTIES", new File(psm, "ERROR_PROPERTIES.properties")),
                new PsmUnit("METAINFO_PROPERTIES", new File(psm, "METAINFO_PROPERTIES.properties"))));
        // getComponents creates every registered component that is an IndexListener, and each gets
        // its own LOAD event for the same index. This happens before Jetty starts, so the managers
        // are loaded before any request arrives.
        for (IndexListener listener : pico.getComponents(IndexListener.class)) {
            listener.onEvent(new IndexEvent(IndexEvent.Type.LOAD, index));
        }

        // Binds the loopback address only. Port 0 lets Jetty pick a free port, which is why serve
        // prints the port from getURI.
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("port"))));
        ServletContextHandler context = new ServletContextHandler();
        context.setBaseResource(Resource.newClassPathResource("/webapp"));
        // The servlet context and the ZK web app both carry the same container under the attribute
        // "pico".
        context.setAttribute("pico", pico);
        context.addFilter(WsServerFilter.class, "/ws/*", EnumSet.of(DispatcherType.REQUEST));
        context.addEventListener(new WSServletContextListener());
        context.addServlet(WSServlet.class, "/ws/csql/*");
        jetty.setHandler(context);
        try {
            jetty.start();
        } catch (Exception e) {
            // What has started stops, so that the command ends with the error.
            jetty.stop();
            throw e;
        }
        // Built after Jetty has started, from the running servlet context, with /zkau as the
        // update URI.
        WebApp webApp = new WebManager(context.getServletContext(), "/zkau").getWebApp();
        webApp.setAttribute("pico", pico);
        return new Host(pico, jetty, webApp);
    }

    /**
     * Calls the service the way the host does, from a ZK event: hosts by declared name or URL,
     * none for the client's default.
     */
    public Payload invoke(String mode, String serviceId, String requestXml, String... hosts) throws Exception {
        // The whole call, client creation included, runs inside the ZK execution.
        return inExecution(() -> {
            WsSoapClient client = newClient(serviceId, hosts);
            // receive sends nothing, so the request text is unused.
            if (mode.equals("receive")) {
                return client.receive();
            }
            Payload request = client.createPayloadRequest4XML(requestXml);
            // A null request means the XML did not map to the client's request class.
            if (request == null) {
                throw new IllegalArgumentException("The request does not map to the client's request class");
            }
            // Any mode other than receive and send, such as call, goes to client.call.
            return mode.equals("send") ? client.send(request) : client.call(request);
        });
    }

    public WsSoapClient newClient(String serviceId, String... hosts) throws Exception {
        // The last argument is true only when hosts were given, so an empty list leaves the client
        // on its default host.
        return (WsSoapClient) component(WsSoapFactory.class).newInvoker(serviceId, hosts, hosts.length > 0);
    }

    /** Runs the work in a current ZK execution of the host's web app, as a ZK event does. */
    public <T> T inExecution(Callable<T> work) throws Exception {
        // Enter and leave are paired in finally, so a failed call does not leave the execution
        // current.
        HostExecution.enter(webApp);
        try {
            return work.call();
        } finally {
            HostExecution.leave();
        }
    }

    public <T> T component(Class<T> type) {
        return pico.getComponent(type);
    }

    public static void print(Payload payload, PrintStream out) throws Exception {
        // Prints data, then faults, then exceptions, each message as pretty RDF/XML under a "==
        // kind id" line.
        print("data", payload.getData(), out);
        print("fault", payload.getFaults(), out);
        print("exception", payload.getExceptions(), out);
    }

    private static void print(String kind, Message[] messages, PrintStream out) throws Exception {
        Serializer serializer = new DefaultSerializer();
        serializer.setPretty(true);
        for (Message message : messages) {
            out.println("== " + kind + " " + message.getId());
            // Each message's content is cast to Model, so a message whose content is not a model
            // fails here with ClassCastException.
            out.println(serializer.serialize((Model) message.getContent(), Syntax.RDF_XML));
        }
    }

    /**
     * Only Jetty is stopped; the container and the registered services stay as they are.
     */
    public void stop() throws Exception {
        jetty.stop();
    }
}
