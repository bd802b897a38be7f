/*
 * Static helpers for SOAP and RDF handling. They serialise DOM nodes and SOAP bodies to streams,
 * wrap an RDF Model as a one-message Payload and read it back, and add attachments and elements to
 * SAAJ messages. They also read parent and son uriref pairs from a PSM unit's XML file, check that
 * a request model has a single root, and build the file names of a project's deployed ws jar and
 * its companion files. The methods share no mutable state; only the logger and the file-name
 * constants are static.
 */
package com.fenterix.wsrt.core.util;

import com.fenterix.clerk.conf.DeclaredConfigObject;
import com.fenterix.clerk.conf.Project;
import com.fenterix.clerk.psm.api.PsmUnit;
import com.fenterix.clerk.ws.Message;
import com.fenterix.clerk.ws.Payload;
import com.fenterix.clerk.ws.WsInvokerException;
import com.fenterix.sw.Model;
import com.fenterix.sw.Syntax;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.sw.mimpl.MemMultiIndexModel;
import com.fenterix.sw.serial.Serializer;
import com.fenterix.sw.serial.dimpl.DefaultSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.soap.SOAPFaultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WsUtils {

    private static Logger LOG = LoggerFactory.getLogger(WsUtils.class);

    /**
     * Every file name is built from the project name without whitespace, an underscore,
     * WS_PSM_PREFFIX and one of these extensions.
     */
    private static final String PROPERTIES_EXTENSION = ".properties";

    private static final String CSV_EXTENSION = ".csv";

    private static final String JAR_EXTENSION = ".jar";

    private static final String WS_PSM_PREFFIX = "ws";

    public static InputStream getInputStream2BResponse(SOAPMessage message)
            throws TransformerException, SOAPException {
        // Takes the body's first child node, which is a whitespace text node rather than the
        // payload element when the body content is indented.
        return nodeToInputStream(message.getSOAPBody().getFirstChild());
    }

    /**
     * Transforms a DOM node into an InputStream
     * @param node
     *            to convert
     * @return InputStream
     * @throws TransformerException
     *             Transformation error
     */
    public static InputStream nodeToInputStream(Node node) throws TransformerException {
        // The whole node is serialised into memory by an identity transformer without an XML
        // declaration, so the returned stream can be read independently of the DOM. The debug line
        // logs the full text.
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final Result outputTarget = new StreamResult(outputStream);
        final Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.transform(new DOMSource(node), outputTarget);
        LOG.debug("Transformed {}", outputStream.toString());
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    /**
     * Same case-insensitive first-match lookup as WsDeclaredHostUtils.getWsDeclaredHostByName, but
     * without its null checks.
     */
    public static DeclaredConfigObject findWsDeclaredHostByName(
            Collection<DeclaredConfigObject> hosts, String declaredHostName) {
        for (final DeclaredConfigObject dh : hosts) {
            if (dh.getName().equalsIgnoreCase(declaredHostName)) {
                return dh;
            }
        }
        return null;
    }

    public static Payload createPayload4Model(Model model) {
        // The model's toString becomes the message id; retrieveModel4Payload reverses this by
        // reading element 0 back.
        final String idMsg = model.toString();
        final Message[] message = new Message[1];
        message[0] = new Message(idMsg, model);
        return new Payload(message);
    }

    public static Model retrieveModel4Payload(Payload payload) {
        // Precondition: the payload holds at least one message and the first one's content is a
        // Model; otherwise an index or cast exception is thrown.
        final Message[] data = payload.getData();
        return (Model) data[0].getContent();
    }

    public static Model createWSResponse4SOAPException(SOAPFaultException se) {
        // The result is a new empty MemMultiIndexModel, or null if its construction throws.
        Model response = null;
        try {
            response = new MemMultiIndexModel();
        } catch (Exception e) {
            LOG.error("Cannot create rdf model ", e);
        }
        se.getFault();
        se.getFault().getOwnerDocument();
        return response;
    }

    public static AttachmentPart attach2SOAPMessage(SOAPMessage request, URL attUrl, String attId, String attTypeId) {
        // The attachment's data comes from attUrl through a DataHandler; the content id and type
        // given by the caller are then set on the part explicitly.
        final DataHandler attHandler = new DataHandler(attUrl);
        final AttachmentPart att = request.createAttachmentPart(attHandler);
        att.setContentId(attId);
        att.setContentType(attTypeId);
        request.addAttachmentPart(att);
        return att;
    }

    public static SOAPBody setupSOAPBody(SOAPBody body, Element inEl) {
        // A node from another document cannot be appended directly, so a deep copy is imported
        // into the body's document and inEl itself stays where it was.
        final Node el = body.getOwnerDocument().importNode(inEl, true);
        body.appendChild(el);
        return body;
    }

    /**
     * Streams the unit's XML file and records, for each element carrying a uriref attribute, the
     * later uriref elements found before it closes, as a map from parent to its list of sons in
     * document order. The map is returned even when reading fails partway, holding whatever was
     * collected up to then.
     */
    public static HashMap<URIRef, List<URIRef>> retrieve2dMap(PsmUnit psmUnit) {

        final HashMap<URIRef, List<URIRef>> map = new HashMap<URIRef, List<URIRef>>();

        final XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
        factory.setProperty(XMLInputFactory.IS_COALESCING, false);
        // do not resolve external entities
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        URIRef parent = null;
        URIRef son = null;
        String ns = null;

        try (FileReader reader = new FileReader(psmUnit.getLocation())) {
            final XMLStreamReader streamReader = factory.createXMLStreamReader(reader);

            while (streamReader.hasNext()) {
                switch (streamReader.next()) {

                    case XMLStreamConstants.START_ELEMENT: {

                        // checks if has attribute uriref
                        if (streamReader.getAttributeCount() > 0 && streamReader.getAttributeLocalName(0).equalsIgnoreCase("uriref")) {
                            //first match
                            if (parent == null) {
                                // Only the element's first attribute is examined. The first uriref
                                // seen opens a parent; any later one replaces the pending son, so
                                // a son nested inside another son overwrites it before it is
                                // recorded.
                                parent = new URIRef(streamReader.getAttributeValue(0));
                            } else {
                                // try to get son uriref
                                son = new URIRef(streamReader.getAttributeValue(0));
                            }
                        }
                        break;
                    }
                    case XMLStreamConstants.END_ELEMENT: {
                        // While a son is pending, only its own end tag is acted on, so the parent
                        // cannot close until that son has been recorded. Matching compares the
                        // tag's local name with the URIRef's local name, so the two must agree.
                        if ((parent != null && son != null)) {
                            if (son instanceof URIRef && streamReader.getLocalName().equals(
                                    son.getLocalName())) {
                                // add son
                                if (!map.containsKey(parent)) {
                                    map.put(parent, new ArrayList<URIRef>());
                                }
                                // Sons are appended rather than merged, so a parent with two son
                                // elements lists both in order, and a son URI met twice appears
                                // twice.
                                map.get(parent).add(son);


                                son = null;

                            }
                        } else {
                            if (parent != null && streamReader.getLocalName().equals(parent.getLocalName())) {
                                // Closing the parent resets the scan, so the next uriref element
                                // opens a parent again; if it has the same URI, its sons extend
                                // the existing list.
                                parent = null;
                            }
                        }
                    }
                    default:
                }

            }

        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

        return map;
    }

    protected static <T> T checkNonNull(T t) {
        if (t == null) {
            throw new IllegalArgumentException("Null not allowed");
        }
        return t;
    }

    public static boolean validateModel(Model model) throws WsInvokerException {
        if (model == null) {
            throw new WsInvokerException("Cannot invoke ws, request rdf model is null.");
        }

        // The root count decides the outcome. None gives a warning but still returns true, exactly
        // one returns true, and more than one is logged with the model's RDF/XML and returns
        // false.
        final int nRoots = model.getRootNodes().size();

        if (nRoots == 0) {
            LOG.warn("Empty model,make sure that this is right.");
        } else if (nRoots > 1) {

            final Serializer serializer = new DefaultSerializer();
            serializer.setPretty(true);
            String serializedModel = null;
            try {
                // Serialisation is only for the log message; if it fails, the model is logged as
                // null and the result is still false.
                serializedModel = serializer.serialize(model, Syntax.RDF_XML);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
            LOG.error("Wrong request model {}", serializedModel);

            return false;
        }
        return true;
    }

    public static File getJarFile(Project project, String relativeJarPath) throws FileNotFoundException {
        checkNonNull(project);
        checkNonNull(relativeJarPath);
        String jarFileName = WsUtils.getJarFilename(project);
        // For a project named My Project and relativeJarPath lib, this resolves to
        // <deployFolder>/lib/MyProject_ws.jar, and FileNotFoundException is thrown if no file
        // exists there.
        File jarFileDirectory = new File(project.getDeployFolder(), relativeJarPath);
        File jarFile = new File(jarFileDirectory, jarFileName);
        if (!jarFile.exists()) {
            throw new FileNotFoundException("Jar file " + jarFile.getAbsolutePath() + " does not exists");
        }
        return jarFile;
    }

    public static String getJarFilename(Project project) {
        checkNonNull(project);
        // Each whitespace run is dropped, not replaced, so My  Project gives MyProject_ws.jar.
        return new StringBuilder().append(project.getName().replaceAll("\\s+", "")).
                append("_").append(WS_PSM_PREFFIX).
                append(JAR_EXTENSION).toString();
    }

    public static String getJarContentInfoFilename(Project project) {
        checkNonNull(project);
        // Same base name with the properties extension, e.g. MyProject_ws.properties.
        return new StringBuilder().append(project.getName().replaceAll("\\s+", "")).
                append("_").append(WS_PSM_PREFFIX).append(PROPERTIES_EXTENSION).toString();
    }

    public static String getCsvInfoFilename(Project project, String prefix) {
        checkNonNull(project);
        // Same base name with the csv extension, e.g. MyProject_ws.csv.
        return new StringBuilder().append(project.getName().replaceAll("\\s+", "")).
                append("_").append(WS_PSM_PREFFIX).append(CSV_EXTENSION).toString();
    }
}
