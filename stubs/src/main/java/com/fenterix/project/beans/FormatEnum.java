// Stand-in for the host platform's FormatEnum: the service description and module formats.
package com.fenterix.project.beans;

public enum FormatEnum {
    WSDL, XSD, CSQL
}
