// Stand-in for the host platform's WsResponse: the answer document of a request.
package com.fenterix.clerk.ws.server.response;

import java.io.IOException;
import java.io.InputStream;

public interface WsResponse {

    /** The caller closes the stream. */
    InputStream getResponse() throws IOException;
}
