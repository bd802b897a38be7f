// Stand-in for the host platform's Serializer: writes a Model as text.
package com.fenterix.sw.serial;

import com.fenterix.sw.Model;
import com.fenterix.sw.Syntax;

public interface Serializer {

    void setPretty(boolean pretty);

    String serialize(Model model, Syntax syntax) throws Exception;
}
