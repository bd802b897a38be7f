// Stand-in for the host platform's WsServerException: a server error, with optional fault properties.
package com.fenterix.clerk.ws.server;

import com.fenterix.clerk.ws.WsFaultPropertyEnum;
import com.fenterix.sw.elements.Element;
import java.util.Map;

public class WsServerException extends Exception {

    private static final long serialVersionUID = 1L;

    private transient Map<WsFaultPropertyEnum, Element> props;

    public WsServerException(String message) {
        super(message);
    }

    public WsServerException(Throwable cause) {
        super(cause);
    }

    public void setProps(Map<WsFaultPropertyEnum, Element> props) {
        this.props = props;
    }

    public Map<WsFaultPropertyEnum, Element> getProps() {
        return props;
    }
}
