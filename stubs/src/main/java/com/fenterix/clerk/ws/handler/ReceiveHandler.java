// Stand-in for the host platform's ReceiveHandler: the async callback of a receive.
package com.fenterix.clerk.ws.handler;

import javax.xml.ws.AsyncHandler;

public interface ReceiveHandler<T> extends WsHandler<T>, AsyncHandler<T> {
}
