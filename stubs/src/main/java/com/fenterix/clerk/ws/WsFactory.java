// Stand-in for the host platform's WsFactory: builds invokers for the deployed web-service clients.
package com.fenterix.clerk.ws;

import com.fenterix.clerk.conf.Project;
import com.fenterix.clerk.devcycle.event.DeployEvent;
import com.fenterix.clerk.psm.api.IndexListener;

public interface WsFactory extends IndexListener {

    WsInvoker newInvoker(String service, String[] locations, boolean multihost) throws WsFactoryException;

    WsInvoker newInvoker(String service) throws WsFactoryException;

    void onEvent(DeployEvent event, Project project) throws Exception;

    String getDeployPhase();

    String getInfoMsg();

    String getInfoMsgHeader();
}
