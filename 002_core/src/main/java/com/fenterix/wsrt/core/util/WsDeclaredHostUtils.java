/*
 * Looks up declared hosts by id, name or address, and rewrites the authority or host part of their
 * address URLs in place. Each update parses the address with java.net.URL, rewrites it with a
 * regular expression, and checks that the result still parses. Only then does it set the new value
 * and store the host back through wsconf.addDeclaredHost. A host whose address fails either parse
 * is logged and left as it was, and the loop goes on. isCallable checks only the address syntax
 * and opens no connection.
 */
package com.fenterix.wsrt.core.util;

import com.fenterix.clerk.conf.DeclaredConfigObject;
import com.fenterix.clerk.conf.WsConf;
import com.fenterix.clerk.conf.WsConfException;
import com.fenterix.clerk.conf.WsDeclaredHost;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for looking up and updating declared hosts.
 *
 */
public class WsDeclaredHostUtils {

    private static Logger LOG = LoggerFactory.getLogger(WsDeclaredHostUtils.class);

    /**
     * Shared argument guard: null is rejected with IllegalArgumentException, anything else is
     * handed back unchanged.
     */
    protected static <T> T checkNonNull(T t) {
        if (t == null) {
            throw new IllegalArgumentException("Null not allowed");
        }
        return t;
    }

    public static DeclaredConfigObject getWsDeclaredHost(WsConf wsconf, String id) throws WsConfException {
        checkNonNull(wsconf);
        checkNonNull(id);
        return wsconf.getDeclaredHost(id);
    }

    /**
     * Returns the first host, in the collection's iteration order, whose name equals
     * declaredHostName ignoring case, or null when none does.
     */
    public static DeclaredConfigObject getWsDeclaredHostByName(Collection<DeclaredConfigObject> _wsDeclaredHosts,
            String declaredHostName) {
        checkNonNull(_wsDeclaredHosts);
        checkNonNull(declaredHostName);
        for (final DeclaredConfigObject dh : _wsDeclaredHosts) {
            if (dh.getName().equalsIgnoreCase(declaredHostName)) {
                return dh;
            }
        }
        return null;
    }

    /**
     * Unlike the name and address lookups, the id comparison is case-sensitive.
     */
    public static DeclaredConfigObject getWsDeclaredHostById(Collection<DeclaredConfigObject> _wsDeclaredHosts, String id) {
        checkNonNull(_wsDeclaredHosts);
        checkNonNull(id);
        for (final DeclaredConfigObject dh : _wsDeclaredHosts) {
            if (dh.getId().equals(id)) {
                return dh;
            }
        }
        return null;
    }

    /**
     * The whole address string is compared ignoring case, so the same endpoint written with and
     * without a trailing slash does not match.
     */
    public static DeclaredConfigObject getWsDeclaredHostByUrl(Collection<DeclaredConfigObject> _wsDeclaredHosts,
            String endPointURL) {
        checkNonNull(_wsDeclaredHosts);
        checkNonNull(endPointURL);
        for (final DeclaredConfigObject dh : _wsDeclaredHosts) {
            if (dh.getValue().equalsIgnoreCase(endPointURL)) {
                return dh;
            }
        }
        return null;
    }

    public static int updateURLAuthority(WsConf wsconf, Collection<WsDeclaredHost> dhs, String newAuthority) {
        checkNonNull(dhs);
        checkNonNull(newAuthority);
        int nreplacements = 0;

        for (final WsDeclaredHost dh : dhs) {
            String newUrlString = null;
            try {

                //the src url
                final URL url = new URL(dh.getValue());

                //create a new url with only replacing the authority.
                newUrlString = dh.getValue().replaceFirst("//" + Pattern.quote(url.getAuthority()),
                        Matcher.quoteReplacement("//" + newAuthority));
                new URL(newUrlString);
                dh.setValue(newUrlString);
                //stores the updated host in the configuration
                wsconf.addDeclaredHost(dh);
                // The count includes every host whose rewritten address parsed, even one whose
                // string came out unchanged.
                nreplacements++;
            } catch (MalformedURLException e) {
                // newUrlString is still null here when the original address itself failed to
                // parse.
                LOG.error("Cannot replace authority: {}", newUrlString, e);
            }
        }

        return nreplacements;
    }

    public static int updateURLHost(WsConf wsconf, Collection<WsDeclaredHost> dhs, String newHostName) {
        checkNonNull(dhs);
        checkNonNull(newHostName);
        int nreplacements = 0;

        for (final WsDeclaredHost dh : dhs) {
            String newUrlString = null;
            try {

                //the src url
                final URL url = new URL(dh.getValue());

                //create a new url with only replacing the host.
                newUrlString = dh.getValue().replaceFirst("//([^/?#]*@)?" + Pattern.quote(url.getHost()),
                        "//$1" + Matcher.quoteReplacement(newHostName));
                new URL(newUrlString);
                dh.setValue(newUrlString);
                //stores the updated host in the configuration
                wsconf.addDeclaredHost(dh);
                nreplacements++;
            } catch (MalformedURLException e) {
                LOG.error("Cannot replace host:{}", newUrlString, e);
            }
        }
        return nreplacements;
    }

    /**
     * Applies updateURLHost to every host that WsConf returns; updateAllURLAuthority below does
     * the same for the authority.
     */
    public static int updateAllURLHost(WsConf wsconf, String newHostName) {
        return updateURLHost(wsconf, wsconf.getAllDeclaredHost(), newHostName);
    }

    public static int updateAllURLAuthority(WsConf wsconf, String newAuthority) {
        return updateURLAuthority(wsconf, wsconf.getAllDeclaredHost(), newAuthority);
    }

    public static boolean isCallable(WsDeclaredHost host) {
        checkNonNull(host);
        // A null or empty address is reported as not callable with a warning, before any parsing
        // is tried.
        if (host.getValue() == null || host.getValue().isEmpty()) {
            LOG.warn("Invalid ws declared host address: empty or null. {}", host.toString());
            return false;
        }
        try {
            // Only URI syntax is checked, so a relative reference such as a bare path also counts
            // as callable.
            new URI(host.getValue());
            return true;
        } catch (URISyntaxException e) {
            LOG.error(e.getMessage(), e);
            return false;
        }
    }

}
