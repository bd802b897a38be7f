// Stand-in for the host platform's WsServiceDescription: where a service's description lives.
package com.fenterix.clerk.ws.server.service;

import com.fenterix.project.beans.FormatEnum;
import java.net.URL;

public interface WsServiceDescription {

    void setURL(URL url);

    FormatEnum getFormat();

    URL getURL();

    void setNeedTransformation(boolean need);

    boolean needTransformation();
}
