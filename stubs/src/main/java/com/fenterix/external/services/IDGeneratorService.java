// Stand-in for the host platform's IDGeneratorService: the ID generator as a registered service.
package com.fenterix.external.services;

import com.fenterix.sw.util.IDGenerator;

public interface IDGeneratorService extends IDGenerator {
}
