/*
 * Holds a service description's format, its location URL and whether it must be rendered as a
 * template before sending. The two-argument constructor turns transformation on, while the
 * no-argument one leaves it false; getUrl and getURL read the same field.
 */
package com.fenterix.wsrt.server.service;

import com.fenterix.clerk.ws.server.service.WsServiceDescription;
import com.fenterix.project.beans.FormatEnum;

import java.net.URL;

public class WsServiceDescriptionImpl implements WsServiceDescription {

    private FormatEnum format;
    private URL url;
    /**
     * Decides in the filter between template rendering and a raw byte copy.
     */
    private boolean needTransformation;

    public URL getUrl() {
        return url;
    }

    @Override
    public void setURL(URL url) {
        this.url = url;
    }

    public void setFormat(FormatEnum format) {
        this.format = format;
    }

    public WsServiceDescriptionImpl(FormatEnum format, URL url) {
        this.format=format;
        this.url=url;
        this.needTransformation=true;
    }

    public WsServiceDescriptionImpl() {
    }

    @Override
    public FormatEnum getFormat() {
        return format;
    }

    @Override
    public URL getURL() {
        return url;
    }


    @Override
    public void setNeedTransformation(boolean b) {
        this.needTransformation=b;
    }

    @Override
    public boolean needTransformation() {
        return needTransformation;
    }
}
