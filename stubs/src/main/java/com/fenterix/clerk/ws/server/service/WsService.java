// Stand-in for the host platform's WsService: a published service.
package com.fenterix.clerk.ws.server.service;

import com.fenterix.project.beans.FormatEnum;
import java.net.URI;

public interface WsService {

    WsServiceDescription getDescription();

    FormatEnum getFormat();

    String getPath();

    String getId();

    URI getNamespace();

    boolean isCommons();
}
