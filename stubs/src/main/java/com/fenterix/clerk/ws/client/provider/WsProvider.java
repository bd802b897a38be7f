// Stand-in for the host platform's WsProvider: a hook that adapts requests and faults for one provider.
package com.fenterix.clerk.ws.client.provider;

import com.fenterix.clerk.ws.WsInvokerException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;

public interface WsProvider {

    /** A fault message for the exception, or null when none is produced. */
    SOAPMessage processException(WsInvokerException exception, SOAPBody body) throws Exception;

    boolean faultBusinnessMsg() throws Exception;

    /** The message to send in place of the given request. */
    SOAPMessage processRequest(SOAPMessage request) throws Exception;
}
