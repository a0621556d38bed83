/*
 * Groups what belongs to a signed-in user: chain, store and terminal identifiers, configuration,
 * session, processor and the nested UserInfo. Every field except version is final and set once by
 * the constructor, and each getter returns the stored reference. version always starts at "1", and
 * no method here changes it.
 */
package com.alnolix.mpos.sdk.data;

public class UserProfile {
    private final String chainId;
    private final Configuration configuration;
    private final Session session;
    private final String storeId;
    private final String terminalId;
    private final UserInfo userInfo;
    private final Processor processor;
    /**
     * Not a constructor argument and not final; toString is the only method here that reads it.
     */
    private String version = "1";

    public UserProfile(String chainId, Configuration configuration, Session session, String storeId,
                       String terminalId, UserInfo userInfo, Processor processor) {
        this.chainId = chainId;
        this.configuration = configuration;
        this.session = session;
        this.storeId = storeId;
        this.terminalId = terminalId;
        this.userInfo = userInfo;
        this.processor = processor;
    }

    public String getChainId() {
        return chainId;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Session getSession() {
        return session;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public Processor getProcessor() {
        return processor;
    }

    /**
     * Nests the toString output of configuration, session, userInfo and processor. The result
     * therefore also carries UserInfo's contact fields.
     */
    @Override
    public String toString() {
        return "UserProfile{" +
                "chainId='" + chainId + '\'' +
                ", configuration=" + configuration +
                ", session=" + session +
                ", storeId='" + storeId + '\'' +
                ", terminalId='" + terminalId + '\'' +
                ", userInfo=" + userInfo +
                ", processor=" + processor +
                ", version='" + version + '\'' +
                '}';
    }
}
