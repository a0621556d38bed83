/*
 * Names a payment processor together with its processor profile and that profile's last-modified
 * value, all immutable strings set once in the constructor.
 */
package com.alnolix.mpos.sdk.data;

/**
 * Payment Gateway processor.
 */
public class Processor {

    private final String  name;
    private final String  processorProfile;
    /**
     * Kept as a raw String, with no date parsing or comparison done here.
     */
    private final String  processorProfileLastModified;


    public Processor(String name, String processorProfile, String processorProfileLastModified) {
        this.name = name;
        this.processorProfile = processorProfile;
        this.processorProfileLastModified = processorProfileLastModified;
    }


    public String getName() {
        return name;
    }

    public String getProcessorProfile() {
        return processorProfile;
    }

    public String getProcessorProfileLastModified() {
        return processorProfileLastModified;
    }


    @Override
    public String toString() {
        // Each value is quoted, so null prints as 'null'.
        return "Processor{" +
                "name='" + name + '\'' +
                ", processorProfile='" + processorProfile + '\'' +
                ", processorProfileLastModified='" + processorProfileLastModified + '\'' +
                '}';
    }
}
