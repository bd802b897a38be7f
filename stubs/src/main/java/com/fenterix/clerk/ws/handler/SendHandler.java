// Stand-in for the host platform's SendHandler: the async callback of a send.
package com.fenterix.clerk.ws.handler;

import javax.xml.ws.AsyncHandler;

public interface SendHandler<T> extends WsHandler<T>, AsyncHandler<T> {
}
