/*
 * Writes web service call metainfo (host and URL) into a model, using URIs read from a properties
 * unit in the index. onEvent drives the state: LOAD reads the first unit of the metainfo type into
 * an enum-keyed map and passes it to init, and UNLOAD clears it. addMetainfo depends on the map
 * and the initialized flag that those calls share. It works only between a load that init accepts
 * and the next unload.
 */
package com.fenterix.wsrt.core.metainfo;

import com.fenterix.clerk.commons.Util;
import com.fenterix.clerk.psm.api.Index;
import com.fenterix.clerk.psm.api.IndexEvent;
import com.fenterix.clerk.psm.api.IndexListener;
import com.fenterix.clerk.psm.api.PsmUnit;
import com.fenterix.external.services.IDGeneratorService;
import com.fenterix.service.ServiceManager;
import com.fenterix.sw.Model;
import com.fenterix.sw.elements.Element;
import com.fenterix.sw.elements.Literal;
import com.fenterix.sw.elements.URIRef;
import com.fenterix.sw.elements.XSD;
import com.fenterix.sw.util.IDGenerator;

import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for index events: it loads the metainfo properties unit on LOAD and drops it on UNLOAD.
 * addMetainfo works only after a load has found all three required keys, until an UNLOAD or a
 * failed load.
 */
public class WsMetainfoManager implements IndexListener {

    private static Logger LOG = LoggerFactory
            .getLogger(WsMetainfoManager.class);

    /**
     * Taken from the service manager once, when the class loads; it supplies the new node that
     * carries each call's metainfo.
     */
    private static IDGenerator ID_GENERATOR = (IDGenerator) ServiceManager.INSTANCE 
            .getService(IDGeneratorService.class);

    private static final String PSM_TYPE = "METAINFO_PROPERTIES";

    /**
     * Maps each WsMetainfoProperty to its value read from the unit, and addMetainfo uses the three
     * values as URIs. It is null before the first load and after an unload.
     */
    private Properties properties;

    /**
     * Returns its argument unchanged, so callers can check and use a value in one expression.
     */
    protected static <T> T checkNonNull(T t) {
        if (t == null)
            throw new IllegalArgumentException("Null not allowed");
        return t;
    }

    private boolean initialized = false;
    
    /**
     * Checks the keys in a fixed order and logs only the first one missing. It sets initialized
     * only when all three keys are present and never clears it, so load must clear the flag first.
     * It returns the same map.
     */
    private Properties init(Properties metainfoProperties) {

        checkNonNull(metainfoProperties);

        if (!metainfoProperties.containsKey(WsMetainfoProperty.CALL_METAINFO)) {
            LOG.error("Error at Ws Metainfo Manager intialization: CALL_METAINFO");
        } else if (!metainfoProperties
                .containsKey(WsMetainfoProperty.CALL_METAINFO__HOST)) {
            LOG.error("Error at Ws Metainfo Manager intialization: CALL_METAINFO__HOST");
        } else if (!metainfoProperties
                .containsKey(WsMetainfoProperty.CALL_METAINFO__URL)) {
            LOG.error("Error at Ws Metainfo Manager intialization: CALL_METAINFO__URL");
        } else { // all required properties present
            this.initialized = true;
        }
        
        
        return metainfoProperties;
    }

    public Model addMetainfo(Model target, String host, String url, URIRef root)
            throws WsMetainfoManagerException {

        checkNonNull(target);
        checkNonNull(host);
        checkNonNull(url);
        checkNonNull(root);

        if (!this.initialized) {
            throw new WsMetainfoManagerException("Could not add metainfo: manager not initialized properly.");
        }
        
        // When the model holds no instance of the root type, nothing is added and the model comes
        // back unchanged.
        if ((target.findByType(root)).iterator().hasNext()) {

            // A fresh node whose type is the CALL_METAINFO URI and which carries the host and URL
            // as xsd:string literals.
            Element pSubjectWsMetaInfo = ID_GENERATOR.newURIRef();
            target.setType(pSubjectWsMetaInfo, new URIRef(
                    (String) properties.get(WsMetainfoProperty.CALL_METAINFO)));
            target.add(pSubjectWsMetaInfo, new URIRef(
                    (String) properties.get(WsMetainfoProperty.CALL_METAINFO__HOST)),
                    new Literal(host, XSD.STRING));
            target.add(pSubjectWsMetaInfo, new URIRef(
                    (String) properties.get(WsMetainfoProperty.CALL_METAINFO__URL)),
                    new Literal(url, XSD.STRING));

            // Only the first instance of the root type is linked, through a predicate built from
            // the root URI plus "_metainfo"; a root with URI R gives predicate R_metainfo.
            target.add(target.findByType(root).iterator().next(),
                    new URIRef(root.getURI() + "_metainfo"),
                    pSubjectWsMetaInfo);
        }

        return target;
    }

    @Override
    public void onEvent(IndexEvent pEvent) {
        // Exceptions are logged and not rethrown, so a failed load reaches the caller only as a
        // log entry.
        try {
            switch (pEvent.getType()) {
            case UNLOAD:
                unload();
                break;
            case LOAD:
                load(pEvent.getSource());
                break;
            default:
                break;
            }
        } catch (Exception e) {
            LOG.error("Error reloading WsMetainfoManager", e);
        }
    }

    private void load(Index index) throws WsMetainfoManagerException {
        InputStreamReader isr = null;
        try {
            // Only the first unit of this type is read. The else branch throws before any field
            // changes, so an earlier loaded map and flag stay in place.
            Iterator<PsmUnit> it = index.getPsmUnitsByType(PSM_TYPE)
                    .iterator();
            if (it.hasNext()) {
                PsmUnit psm = it.next();
                isr = new InputStreamReader(psm.asStream());
                // The map is replaced before parsing, so a load that fails part way leaves a
                // partial map, and the manager stays uninitialized until init accepts it.
                this.initialized = false;
                this.properties = new Properties();
                Properties tmp = new Properties();
                tmp.load(isr);
                for (Object key : tmp.keySet()) {
                    // Every key in the file must spell an enum constant exactly. Any other key
                    // makes valueOf throw, which ends the load with the map holding only the keys
                    // read so far.
                    WsMetainfoProperty property = WsMetainfoProperty
                            .valueOf((String) key);
                    this.properties.put(property, tmp.get(key));
                }
                init(this.properties);
                LOG.debug("WS metainfo manager loaded.");
            } else {
                throw new WsMetainfoManagerException(
                        "Cannot load metainfo manager properties psm: compilation did not generate it or not loaded.");
            }
        } catch (Exception e) {
            throw new WsMetainfoManagerException(e);
        } finally {
            Util.close(isr);
        }
    }

    private void unload() {
        this.properties = null;
        this.initialized = false;
    }

}
