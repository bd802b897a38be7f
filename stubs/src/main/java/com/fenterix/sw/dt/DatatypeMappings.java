// Stand-in for the host platform's DatatypeMappings: converts typed literals to Java values.
package com.fenterix.sw.dt;

import com.fenterix.sw.elements.Literal;
import java.math.BigDecimal;
import java.math.BigInteger;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public final class DatatypeMappings {

    private static final DatatypeMappings INSTANCE = new DatatypeMappings();

    private DatatypeMappings() {
    }

    public static DatatypeMappings getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the Java value of the literal, chosen by the local name of its XSD datatype.
     * Throws for a lexical form the datatype does not allow.
     */
    public Object toJava(Literal literal) throws DatatypeConfigurationException {
        String value = literal.getValue();
        String type = literal.getDatatype() == null ? "string" : literal.getDatatype().getLocalName();
        String v = value == null ? null : value.trim();
        switch (type) {
            case "int":
                return Integer.valueOf(v);
            case "short":
                return Short.valueOf(v);
            case "byte":
                return Byte.valueOf(v);
            case "integer":
                return new BigInteger(v);
            case "long":
                return Long.valueOf(v);
            case "decimal":
                return new BigDecimal(v);
            case "double":
                return Double.valueOf(v);
            case "float":
                return Float.valueOf(v);
            case "boolean":
                if ("true".equals(v) || "1".equals(v)) {
                    return Boolean.TRUE;
                }
                if ("false".equals(v) || "0".equals(v)) {
                    return Boolean.FALSE;
                }
                throw new IllegalArgumentException("Not a boolean: " + value);
            case "date":
            case "dateTime":
            case "time":
                XMLGregorianCalendar cal = DatatypeFactory.newInstance().newXMLGregorianCalendar(v);
                if (!type.equals(cal.getXMLSchemaType().getLocalPart())) {
                    throw new IllegalArgumentException("Not an xsd:" + type + ": " + value);
                }
                return cal;
            default:
                return value;
        }
    }
}
