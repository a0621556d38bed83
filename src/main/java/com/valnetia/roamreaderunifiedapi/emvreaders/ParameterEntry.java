/*
 * Pairs a Parameter with an enabled flag; the constructor sets both, getters read them, and there
 * are no setters.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

final class ParameterEntry {
    private Parameter parameter;

    private boolean enabled;

    public ParameterEntry(Parameter parameter, boolean enabled) {
        this.parameter = parameter;
        this.enabled = enabled;
    }

    public final Parameter getParameter() {
        return this.parameter;
    }

    public final boolean getEnabled() {
        return this.enabled;
    }
}
