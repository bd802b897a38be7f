package com.fenterix.wsrt.example;

import com.fenterix.sw.Model;
import com.fenterix.sw.elements.Element;
import com.fenterix.sw.elements.Literal;
import com.fenterix.sw.elements.URIRef;

import java.io.File;
import java.nio.file.Files;

/** The example host, started once for all tests of the JVM, and a way to read models. */
public class TestHost {

    private static Host host;

    public static synchronized Host get() throws Exception {
        if (host == null) {
            host = Host.start(new File("project"));
        }
        return host;
    }

    public static String request() throws Exception {
        return Files.readString(new File("request.xml").toPath());
    }

    /** The objects of the predicate in the model, literals as their values. */
    public static String values(Model model, String predicate) {
        StringBuilder values = new StringBuilder();
        for (var triple : model.find(null, new URIRef(predicate), null)) {
            Element object = triple.getObject();
            values.append(values.length() > 0 ? "," : "").append(object instanceof Literal ? ((Literal) object).getValue() : object);
        }
        return values.toString();
    }
}
