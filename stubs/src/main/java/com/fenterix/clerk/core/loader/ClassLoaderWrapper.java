// Stand-in for the host platform's ClassLoaderWrapper: a URL class loader that also finds parent resources.
package com.fenterix.clerk.core.loader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

public class ClassLoaderWrapper extends URLClassLoader {

    public ClassLoaderWrapper(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /** Looks in the own URLs first, then in the parent. */
    @Override
    public URL findResource(String name) {
        URL url = super.findResource(name);
        if (url == null && getParent() != null) {
            url = getParent().getResource(name);
        }
        return url;
    }

    /** Closes without a checked exception. */
    @Override
    public void close() {
        try {
            super.close();
        } catch (IOException e) {
            // nothing to do on a failed close
        }
    }
}
