// Stand-in for the host platform's WsProxyServer: serves a project's web services.
package com.fenterix.clerk.ws.server;

import com.fenterix.clerk.conf.Project;
import com.fenterix.clerk.devcycle.event.DeployEvent;
import com.fenterix.clerk.psm.api.IndexListener;
import com.fenterix.clerk.ws.WsFeature;
import com.fenterix.clerk.ws.server.request.WsRequest;
import com.fenterix.clerk.ws.server.response.WsResponse;
import com.fenterix.clerk.ws.server.service.WsService;
import com.fenterix.project.beans.FormatEnum;
import java.net.URI;
import java.net.URL;
import java.util.Collection;

public interface WsProxyServer extends IndexListener {

    WsService getService(URI serviceUri) throws WsServerException;

    void start();

    void stop();

    void stopServer() throws WsServerException;

    void startServer(Project project) throws WsServerException;

    void restartServer(Project project) throws WsServerException;

    Collection<WsFeature> getSupportedFeatures();

    URL getServiceDescriptionURL(WsService service) throws WsServerException;

    Collection<FormatEnum> getSupportedTypes();

    void onEvent(DeployEvent event, Project project) throws Exception;

    String getDeployPhase();

    String getInfoMsg();

    String getInfoMsgHeader();

    WsResponse doRequest(WsRequest request);
}
