package com.alnolix.mpos.sdk.utils;

/**
 * Hands the native layer the folder where it keeps its files.
 */
public class NativeDelegateImpl {

    private final String filesDirectory;

    /**
     * @param filesDirectory absolute path of the application's files directory
     */
    public NativeDelegateImpl(String filesDirectory) {
        this.filesDirectory = filesDirectory;
    }
}
