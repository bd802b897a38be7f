// Stand-in for the host platform's persistence gateway: a plain module that keeps each request
// document per service and answers with it.
package com.fenterix.clerk.persistence.gw;

import com.fenterix.clerk.persistence.api.core.CorePersistenceManager;
import com.fenterix.clerk.ws.server.module.WsServerModule;
import com.fenterix.clerk.ws.server.request.WsRequest;
import com.fenterix.clerk.ws.server.response.WsResponse;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;

public class CsqlGateway implements WsServerModule {

    private final CorePersistenceManager manager;

    public CsqlGateway(CorePersistenceManager manager) {
        this.manager = manager;
    }

    @Override
    public Collection<String> getSupportedType() {
        return List.of("CSQL");
    }

    /**
     * Keeps the request's document as the service's, in the manager's folder, and answers with it.
     * A request without a document is answered with the last document kept for its service, or,
     * with none kept, with no document.
     */
    @Override
    public WsResponse newRequest(WsRequest request) {
        File kept = new File(manager.getFolder(),
                URLEncoder.encode(request.getNamespace().toString(), StandardCharsets.UTF_8) + ".xml");
        try {
            byte[] document = request.getRequest().readAllBytes();
            if (document.length > 0) {
                kept.getParentFile().mkdirs();
                Files.write(kept.toPath(), document);
            } else if (kept.isFile()) {
                document = Files.readAllBytes(kept.toPath());
            }
            byte[] answer = document;
            return () -> new ByteArrayInputStream(answer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
