// Stand-in for the host platform's Configuration: gives access to the web context.
package com.fenterix.clerk.conf;

public class Configuration {

    private final WebContext webContext;

    public Configuration(WebContext webContext) {
        this.webContext = webContext;
    }

    /** May be null. */
    public WebContext getWebContext() {
        return webContext;
    }
}
