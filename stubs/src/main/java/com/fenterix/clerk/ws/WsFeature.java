// Stand-in for the host platform's WsFeature: a marker for optional server features.
package com.fenterix.clerk.ws;

public interface WsFeature {
}
