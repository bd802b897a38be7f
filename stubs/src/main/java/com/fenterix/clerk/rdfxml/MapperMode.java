// Stand-in for the host platform's MapperMode: how strictly a mapper follows the schema.
package com.fenterix.clerk.rdfxml;

public enum MapperMode {
    RELAXED, STRICT
}
