/*
 * Tests of declared-host helpers and general WsUtils helpers. The host helpers look hosts up by
 * name, id or URL, rewrite URL authorities or hosts in a WsConf, and tell whether a host is
 * callable. The WsUtils helpers read a PSM file into a map from each parent URI to its sons, wrap
 * a model in a payload and validate it, and name the project's deployed jar and info files.
 */
package com.fenterix.wsrt.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenterix.clerk.conf.DeclaredConfigObject;
import com.fenterix.clerk.conf.Project;
import com.fenterix.clerk.conf.WsConf;
import com.fenterix.clerk.conf.WsDeclaredHost;
import com.fenterix.clerk.conf.WsDeclaredHostImpl;
import com.fenterix.clerk.psm.api.PsmUnit;
import com.fenterix.clerk.ws.WsInvokerException;
import com.fenterix.sw.Model;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.sw.mimpl.MemMultiIndexModel;
import com.fenterix.wsrt.core.util.WsDeclaredHostUtils;
import com.fenterix.wsrt.core.util.WsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Declared hosts and the general utilities of WsUtils. */
public class HostUtilsTest {

    @Test
    public void declaredHostsAreFoundByNameIdOrUrlAndRewritten() throws Exception {
        WsDeclaredHost a = new WsDeclaredHostImpl("Orders", "http://127.0.0.1:8080/ws/a");
        WsDeclaredHost b = new WsDeclaredHostImpl("stock", "http://127.0.0.1:8080/ws/127.0.0.1:8080/b");
        List<DeclaredConfigObject> hosts = List.of(a, b);
        // The name lookup is expected to ignore case: "orders" finds the host declared as
        // "Orders".
        assertSame(a, WsDeclaredHostUtils.getWsDeclaredHostByName(hosts, "orders"));
        assertSame(b, WsDeclaredHostUtils.getWsDeclaredHostById(hosts, "stock"));
        // The id lookup is case-sensitive, unlike the name lookup.
        assertNull(WsDeclaredHostUtils.getWsDeclaredHostById(hosts, "Stock"));
        // The URL lookup matches even with an upper-case scheme.
        assertSame(b, WsDeclaredHostUtils.getWsDeclaredHostByUrl(hosts, "HTTP://127.0.0.1:8080/ws/127.0.0.1:8080/b"));

        WsConf conf = new WsConf();
        conf.addDeclaredHost(a);
        conf.addDeclaredHost(b);
        assertEquals(2, WsDeclaredHostUtils.updateAllURLAuthority(conf, "127.0.0.1:9090"));
        assertEquals("http://127.0.0.1:9090/ws/a", a.getValue());
        WsDeclaredHost bad = new WsDeclaredHostImpl("bad", "not a url");
        // Of the two hosts passed, only b has a parseable URL, so only it is counted. Its host
        // becomes localhost while port 9090 from the step above stays.
        assertEquals(1, WsDeclaredHostUtils.updateURLHost(conf, List.of(b, bad), "localhost"));
        // only the authority or host changes, not the same text in the path
        assertEquals("http://localhost:9090/ws/127.0.0.1:8080/b", conf.getDeclaredHost("stock").getValue());

        assertTrue(WsDeclaredHostUtils.isCallable(a));
        // An empty URL is not callable, and neither is the unparseable one below.
        assertFalse(WsDeclaredHostUtils.isCallable(new WsDeclaredHostImpl("empty", "")));
        assertFalse(WsDeclaredHostUtils.isCallable(bad));
    }

    @Test
    public void psmFileGivesEachParentItsSons() throws Exception {
        File psm = File.createTempFile("psm", ".xml");
        psm.deleteOnExit();
        // Each element under the root with a uriref is a parent. Its child elements' urirefs are
        // its sons in document order, whether the child is self-closing or has an end tag.
        Files.writeString(psm.toPath(), "<psm><Order uriref='urn:x#Order'><customer uriref='urn:x#customer'/>"
                + "<item uriref='urn:x#item'></item></Order><Item uriref='urn:x#Item'><sku uriref='urn:x#sku'/></Item></psm>");
        assertEquals(Map.of(new URIRef("urn:x#Order"), List.of(new URIRef("urn:x#customer"), new URIRef("urn:x#item")),
                new URIRef("urn:x#Item"), List.of(new URIRef("urn:x#sku"))), WsUtils.retrieve2dMap(new PsmUnit("PSM", psm)));
    }

    @Test
    public void payloadsCarryOneRequestModel() throws Exception {
        Model model = new MemMultiIndexModel();
        model.setType(new URIRef("urn:x#o1"), new URIRef("urn:x#Order"));
        // The model read back is the very instance put in, not a copy.
        assertSame(model, WsUtils.retrieveModel4Payload(WsUtils.createPayload4Model(model)));
        assertTrue(WsUtils.validateModel(model));
        model.setType(new URIRef("urn:x#o2"), new URIRef("urn:x#Order"));
        // One typed resource passes; a second typed resource makes the model fail validation.
        assertFalse(WsUtils.validateModel(model));
        try {
            WsUtils.validateModel(null);
            fail();
        } catch (WsInvokerException expected) {
        }
    }

    @Test
    public void jarAndInfoFilesAreNamedAfterTheProject() throws Exception {
        File deploy = Files.createTempDirectory("deploy").toFile();
        // The name "My  Project" has two spaces. The file names below are expected without them,
        // e.g. "MyProject_ws.jar".
        Project project = new Project("My  Project", deploy, deploy, new WsConf());
        assertEquals("MyProject_ws.jar", WsUtils.getJarFilename(project));
        assertEquals("MyProject_ws.properties", WsUtils.getJarContentInfoFilename(project));
        // The second argument "x" does not appear in the CSV name.
        assertEquals("MyProject_ws.csv", WsUtils.getCsvInfoFilename(project, "x"));
        try {
            // The jar does not exist yet under deploy/ws/client/soap, so the lookup throws instead
            // of returning a path.
            WsUtils.getJarFile(project, "ws/client/soap");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // The jar is found as deploy folder + given subpath + jar name.
        File jar = new File(deploy, "ws/client/soap/MyProject_ws.jar");
        jar.getParentFile().mkdirs();
        jar.createNewFile();
        assertEquals(jar, WsUtils.getJarFile(project, "ws/client/soap"));
    }
}
