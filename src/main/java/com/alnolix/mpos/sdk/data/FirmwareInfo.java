/*
 * Describes one firmware image tied to a processor profile: profile name and version, firmware
 * version and description, and a file size held as a Long. Values are set once in the constructor
 * and only read back; there are no setters, though the fields are not declared final.
 */
package com.alnolix.mpos.sdk.data;

/**
 * POS Terminal and Client send firmware information.
 */
public class FirmwareInfo {
    private String  processorProfileName;
    private String  processorProfileVersion;
    private String  firmwareVersion;
    private String  firmwareDescription;
    /**
     * A boxed Long, so an unknown size can be null, and getFirmwareFileSize passes that null on
     * instead of unboxing it.
     */
    private Long    firmwareFileSize;


    /**
     * FirmwareInfo object constructor arranges defined fields
     *
     * @param processorProfileName      the processor profile name
     * @param processorProfileVersion   the processor profile version
     * @param firmwareVersion           the firmware version
     * @param firmwareDescription       the firmware description
     * @param firmwareFileSize          the firmware file size
     */
    public FirmwareInfo(String processorProfileName, String processorProfileVersion, String firmwareVersion,
                        String firmwareDescription, Long firmwareFileSize) {
        // Version fields are strings, so any comparison is textual. For example, comparing "10"
        // with "9" as strings puts "10" first.
        this.processorProfileName = processorProfileName;
        this.processorProfileVersion = processorProfileVersion;
        this.firmwareVersion = firmwareVersion;
        this.firmwareDescription = firmwareDescription;
        this.firmwareFileSize = firmwareFileSize;
    }


    /**
     * Gets processor profile name.
     *
     * @return the processor profile name
     */
    public String getProcessorProfileName() {
        return processorProfileName;
    }

    /**
     * Gets processor profile version.
     *
     * @return the processor profile version
     */
    public String getProcessorProfileVersion() {
        return processorProfileVersion;
    }

    /**
     * Gets firmware version.
     *
     * @return the firmware version
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Gets firmware description.
     *
     * @return the firmware description
     */
    public String getFirmwareDescription() {
        return firmwareDescription;
    }

    /**
     * Gets firmware file size.
     *
     * @return the firmware file size
     */
    public Long getFirmwareFileSize() {
        // Returns the Long as stored, so callers that need a primitive long must check for null
        // first.
        return firmwareFileSize;
    }


    @Override
    public String toString() {
        return "FirmwareInfo{" +
                "'processorProfileName='" + processorProfileName + '\'' +
                ", processorProfileVersion=" + processorProfileVersion +
                "', firmwareVersion=" + firmwareVersion +
                "', firmwareDescription='" + firmwareDescription + '\'' +
                ", firmwareFileSize=" + firmwareFileSize +
                "'}";
    }
}
