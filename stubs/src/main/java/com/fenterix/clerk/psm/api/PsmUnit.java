// Stand-in for the host platform's PsmUnit: a typed project file.
package com.fenterix.clerk.psm.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PsmUnit {

    private final String type;
    private final File file;

    public PsmUnit(String type, File file) {
        this.type = type;
        this.file = file;
    }

    public String getType() {
        return type;
    }

    /** Opens the file; the caller closes the stream. */
    public InputStream asStream() throws IOException {
        return new FileInputStream(file);
    }

    public String getLocation() {
        return file.getAbsolutePath();
    }
}
