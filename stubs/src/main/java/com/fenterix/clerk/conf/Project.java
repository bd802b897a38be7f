// Stand-in for the host platform's Project: a named project with its folders and ws settings.
package com.fenterix.clerk.conf;

import java.io.File;

public class Project {

    private final String name;
    private final File deployFolder;
    private final File psmFolder;
    private final WsConf wsConf;

    public Project(String name, File deployFolder, File psmFolder, WsConf wsConf) {
        this.name = name;
        this.deployFolder = deployFolder;
        this.psmFolder = psmFolder;
        this.wsConf = wsConf;
    }

    public String getName() {
        return name;
    }

    public File getDeployFolder() {
        return deployFolder;
    }

    public File getPsmFolder() {
        return psmFolder;
    }

    public WsConf getWsConf() {
        return wsConf;
    }
}
