// Stand-in for the host platform's WsInvoker: calls a web service with RDF payloads.
package com.fenterix.clerk.ws;

import com.fenterix.clerk.ws.handler.ReceiveHandler;
import com.fenterix.clerk.ws.handler.SendHandler;
import java.util.Collection;

@SuppressWarnings("rawtypes")
public interface WsInvoker {

    Payload call(Payload input) throws WsInvokerException;

    Payload send(Payload input, SendHandler handler) throws WsInvokerException;

    Payload send(Payload input) throws WsInvokerException;

    Payload receive() throws WsInvokerException;

    Payload receive(ReceiveHandler handler) throws WsInvokerException;

    void setEndpoints(Collection validDH, Collection invalidDH) throws WsInvokerException;
}
