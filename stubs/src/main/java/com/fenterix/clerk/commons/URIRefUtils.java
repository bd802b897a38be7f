// Stand-in for the host platform's URIRefUtils: maps class URIs to Java class names.
package com.fenterix.clerk.commons;

import com.fenterix.sw.elements.URIRef;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class URIRefUtils {

    private URIRefUtils() {
    }

    /**
     * "http://example.org/orders#Order" gives "org.example.orders.Order": host labels reversed
     * (without "www"), then path segments, all lower-cased, then the local name as is.
     */
    public static String getJavaClassStyleFullName(URIRef uriRef) {
        String local = uriRef.getLocalName();
        if (local.isEmpty()) {
            throw new IllegalArgumentException("No local name in " + uriRef);
        }
        URI uri = URI.create(uriRef.getNS());
        List<String> parts = new ArrayList<>();
        String host = uri.getHost();
        if (host != null) {
            String[] labels = host.split("\\.");
            for (int i = labels.length - 1; i >= 0; i--) {
                if (!labels[i].isEmpty() && !labels[i].equalsIgnoreCase("www")) {
                    parts.add(labels[i]);
                }
            }
        }
        String path = host != null ? uri.getPath() : uri.getSchemeSpecificPart();
        if (path != null) {
            for (String segment : path.split("[/:#]")) {
                if (!segment.isEmpty()) {
                    parts.add(segment);
                }
            }
        }
        StringBuilder name = new StringBuilder();
        for (String part : parts) {
            name.append(part.toLowerCase(Locale.ROOT)).append('.');
        }
        return name.append(local).toString();
    }
}
