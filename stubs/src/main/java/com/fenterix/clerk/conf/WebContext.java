// Stand-in for the host platform's web context (name chosen here): holds the active project.
package com.fenterix.clerk.conf;

public class WebContext {

    private final Project activeProject;

    /** The active project may be null. */
    public WebContext(Project activeProject) {
        this.activeProject = activeProject;
    }

    public boolean hasActiveProject() {
        return activeProject != null;
    }

    public Project getActiveProject() {
        return activeProject;
    }
}
