// Stand-in for the host platform's IndexListener: notified when an index loads or unloads.
package com.fenterix.clerk.psm.api;

public interface IndexListener {

    void onEvent(IndexEvent event);
}
