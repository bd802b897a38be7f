// Stand-in for the host platform's WsBindingInfoImpl: a plain holder of binding settings.
package com.fenterix.clerk.ws;

public class WsBindingInfoImpl implements WsBindingInfo {

    private WsBindingType type;
    private String targetNs;
    private String serviceName;
    private String endpointName;
    private String endpointUrl;
    private String actionUri;

    public WsBindingInfoImpl() {
    }

    public WsBindingInfoImpl(WsBindingType type, String targetNs, String serviceName,
            String endpointName, String endpointUrl, String actionUri) {
        this.type = type;
        this.targetNs = targetNs;
        this.serviceName = serviceName;
        this.endpointName = endpointName;
        this.endpointUrl = endpointUrl;
        this.actionUri = actionUri;
    }

    @Override
    public WsBindingType getType() {
        return type;
    }

    public void setType(WsBindingType type) {
        this.type = type;
    }

    @Override
    public String getTargetNs() {
        return targetNs;
    }

    public void setTargetNs(String targetNs) {
        this.targetNs = targetNs;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public String getEndpointName() {
        return endpointName;
    }

    public void setEndpointName(String endpointName) {
        this.endpointName = endpointName;
    }

    @Override
    public String getEndpointUrl() {
        return endpointUrl;
    }

    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    @Override
    public String getActionUri() {
        return actionUri;
    }

    public void setActionUri(String actionUri) {
        this.actionUri = actionUri;
    }

    @Override
    public boolean hasTargetNs() {
        return targetNs != null;
    }

    @Override
    public boolean hasServiceName() {
        return serviceName != null;
    }

    @Override
    public boolean hasEndpointName() {
        return endpointName != null;
    }

    @Override
    public boolean hasEndpointUrl() {
        return endpointUrl != null;
    }

    @Override
    public boolean hasActionUri() {
        return actionUri != null;
    }

    @Override
    public String toString() {
        return type + " " + targetNs + " " + serviceName + " " + endpointName + " " + endpointUrl;
    }
}
