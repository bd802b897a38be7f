// Stand-in for the host platform's DeployEvent: a deployment phase notification.
package com.fenterix.clerk.devcycle.event;

public class DeployEvent {

    public enum Type {
        DEPLOY_END
    }

    private final Type type;

    public DeployEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
