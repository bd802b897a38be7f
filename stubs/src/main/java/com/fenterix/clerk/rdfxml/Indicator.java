// Stand-in for the host platform's Indicator: XSD model group kinds.
package com.fenterix.clerk.rdfxml;

public enum Indicator {
    ALL, CHOICE, SEQUENCE
}
