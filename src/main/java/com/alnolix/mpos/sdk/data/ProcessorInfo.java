package com.alnolix.mpos.sdk.data;

/**
 * The payment gateway processor of the logged-in account, as answered by
 * {@link com.alnolix.mpos.sdk.User#getProcessorInfo}.
 */
public class ProcessorInfo extends Processor {

    public ProcessorInfo(String name, String processorProfile, String processorProfileLastModified) {
        super(name, processorProfile, processorProfileLastModified);
    }
}
