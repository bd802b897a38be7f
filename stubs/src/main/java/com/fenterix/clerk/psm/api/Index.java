// Stand-in for the host platform's Index: the project's units, looked up by type.
package com.fenterix.clerk.psm.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Index {

    private final List<PsmUnit> units;

    public Index(Collection<PsmUnit> units) {
        this.units = new ArrayList<>(units);
    }

    public Collection<PsmUnit> getPsmUnitsByType(String type) {
        List<PsmUnit> found = new ArrayList<>();
        for (PsmUnit unit : units) {
            if (unit.getType().equals(type)) {
                found.add(unit);
            }
        }
        return found;
    }
}
