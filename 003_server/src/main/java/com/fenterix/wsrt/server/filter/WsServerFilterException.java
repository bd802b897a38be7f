/*
 * Checked exception the filter's description helpers use to wrap stream, template and URL
 * failures; its constructors mirror those of Exception.
 */
package com.fenterix.wsrt.server.filter;

public class WsServerFilterException extends Exception {

    public WsServerFilterException(){
        super();
    }

    public WsServerFilterException(String message){
        super(message);
    }

    public WsServerFilterException(Throwable cause){
        super(cause);
    }


    public WsServerFilterException(String message, Throwable cause){
        super(message,cause);
    }

}
