package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;

/**
 * A payment application on a chip card, offered to the cardholder when the card holds several.
 */
public class ApplicationIdentifier implements Serializable {

    private final String aid;
    private final String applicationLabel;

    /**
     * @param aid              the application identifier (hex)
     * @param applicationLabel the name the card gives the application, shown to the cardholder
     */
    public ApplicationIdentifier(String aid, String applicationLabel) {
        this.aid = aid;
        this.applicationLabel = applicationLabel;
    }

    /**
     * @return the label, or the identifier when the card gives no label
     */
    @Override
    public String toString() {
        return applicationLabel != null && !applicationLabel.isEmpty() ? applicationLabel : aid;
    }
}
