/*
 * Holds a read-only snapshot of merchant settings: feature switches, verification options, tax and
 * small-ticket settings, thresholds, session timeout, tender types and the merchant Currency.
 * Everything is passed to one long constructor and then only read back through getters, since
 * there are no setters. Most flags are stored as nullable Boolean or Integer but returned as
 * primitives, so each such getter depends on its value having been supplied. Per-feature modes use
 * ConfigOptions, while the matching visibility flags are separate booleans.
 */
package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.ConfigOptions;
import com.alnolix.mpos.sdk.constants.TenderType;

import java.util.List;

/**
 * API Credentials available after login. Can be used for your own configuration.
 */
public class Configuration {
    /**
     * Fields are final wrapper types. A null here is kept as null and only fails when a primitive
     * getter unboxes it.
     */
    private final Boolean avsVerification;
    private final Boolean collectGeoLocation;
    private final Boolean collectOptionalInformation;
    private final Currency currency;
    private final Boolean cvvVerification;
    private final Integer defaultTax;
    private final Boolean discount;
    private final Boolean editEmailReceipt;
    private final Boolean inventoryManagement;
    private final Boolean manualEntry;
    private final Boolean refund;
    private final Integer sessionTimeoutInMins;
    private final ConfigOptions signatureCaptureConfig;
    private final Boolean signatureCaptureVisible;
    private final ConfigOptions smallTicketConfig;
    private final ConfigOptions smallTicketContactlessConfig;
    private final Integer smallTicketContactlessThreshold;
    private final Integer smallTicketThreshold;
    private final Boolean smallTicketVisible;
    private final Boolean smallTicketContactlessVisible;
    private final ConfigOptions taxConfig;
    private final Boolean taxVisible;
    /**
     * The list reference passed to the constructor is stored as is, and getTenderTypes returns
     * that same object. Changes the owner makes to that list therefore show up through this
     * Configuration.
     */
    private final List<TenderType> tenderTypes;
    private final Boolean tipEnabled;
    private final String latestAppVersion;
    private final Boolean voidEnabled;
    private final Boolean smartRefund;
    private final Boolean mobileRefund;
    private final Boolean pinpadManualEntryEnabled;
    private final ConfigOptions captureInvoiceNumberConfig;
    private final ConfigOptions capturePurchaseNotesConfig;


    /**
     * Parameters are positional and many share a type (Boolean, ConfigOptions, Integer), so
     * swapping two neighbours compiles but assigns the wrong setting. Several parameters are named
     * differently from the fields they fill.
     */
    public Configuration(Boolean avsVerification, Boolean collectGeoLocation, Boolean collectOptionalInformation, Currency currency,
                         Boolean cvvVerification, Integer defaultTax, Boolean discount, Boolean editEmailReceipt,
                         Boolean inventoryManagement, Boolean manualEntry, Boolean refund,
                         Integer sessionTimeoutInMins, ConfigOptions signatureCapture, Boolean signatureCaptureVisibility,
                         ConfigOptions smallTicket, ConfigOptions smallTicketContactless, Integer smallTicketContactlessThreshold,
                         Integer smallTicketThreshold, Boolean smallTicketVisibility, Boolean smallTicketContactlessVisibility,
                         ConfigOptions tax, Boolean taxVisibility, List<TenderType> tenderTypes,
                         Boolean tipEnabled, String latestAppVersion, Boolean voidEnabled,
                         Boolean smartRefund, Boolean mobileRefund, Boolean pinpadManualEntryEnabled,
						 ConfigOptions captureInvoiceNumberConfig, ConfigOptions capturePurchaseNotesConfig) {
        this.avsVerification = avsVerification;
        this.collectGeoLocation = collectGeoLocation;
        this.collectOptionalInformation = collectOptionalInformation;
        // currency is a Currency object, not a code string, and is returned as the same instance.
        // Because Currency has setters, changes to it show through this Configuration.
        this.currency = currency;
        this.cvvVerification = cvvVerification;
        this.defaultTax = defaultTax;
        this.discount = discount;
        this.editEmailReceipt = editEmailReceipt;
        this.inventoryManagement = inventoryManagement;
        this.manualEntry = manualEntry;
        this.refund = refund;
        this.sessionTimeoutInMins = sessionTimeoutInMins;
        // The renames begin here: signatureCapture fills signatureCaptureConfig, each Visibility
        // parameter fills a Visible field, and smallTicket and tax fill the Config fields.
        this.signatureCaptureConfig = signatureCapture;
        this.signatureCaptureVisible = signatureCaptureVisibility;
        this.smallTicketConfig = smallTicket;
        this.smallTicketContactlessConfig = smallTicketContactless;
        this.smallTicketContactlessThreshold = smallTicketContactlessThreshold;
        this.smallTicketThreshold = smallTicketThreshold;
        this.smallTicketVisible = smallTicketVisibility;
        this.smallTicketContactlessVisible = smallTicketContactlessVisibility;
        this.taxConfig = tax;
        this.taxVisible = taxVisibility;
        this.tenderTypes = tenderTypes;
        this.tipEnabled = tipEnabled;
        this.latestAppVersion = latestAppVersion;
        this.voidEnabled = voidEnabled;
        this.smartRefund = smartRefund;
        this.mobileRefund = mobileRefund;
        this.pinpadManualEntryEnabled = pinpadManualEntryEnabled;
        this.captureInvoiceNumberConfig = captureInvoiceNumberConfig;
        this.capturePurchaseNotesConfig = capturePurchaseNotesConfig;
    }


    public boolean isAvsVerificationEnabled() {
        // Unboxes avsVerification, so if it was constructed as null this throws
        // NullPointerException instead of returning false. The same holds for every boolean and
        // int getter in this class.
        return avsVerification;
    }

    public boolean isCollectGeoLocationEnabled() {
        return collectGeoLocation;
    }

    public boolean isCollectOptionalInformationEnabled() {
        return collectOptionalInformation;
    }

    public Currency getCurrency() {
        return currency;
    }

    public boolean isCvvVerificationEnabled() {
        return cvvVerification;
    }

    public int getDefaultTax() {
        return defaultTax;
    }

    public boolean isDiscountEnabled() {
        return discount;
    }

    public boolean isEditEmailReceiptEnabled() {
        return editEmailReceipt;
    }

    public boolean isInventoryManagementEnabled() {
        return inventoryManagement;
    }

    public boolean isManualEntryEnabled() {
        return manualEntry;
    }

    public boolean isRefundEnabled() {
        return refund;
    }

    public boolean isSmartRefundEnabled() {
        return smartRefund;
    }

    public boolean isMobileRefundEnabled() {
        return mobileRefund;
    }

    public boolean isVoidEnabled() {
        return voidEnabled;
    }

    /**
     * Returns the minutes exactly as given to the constructor, with no conversion or minimum
     * applied, so 0 or a negative value passes through.
     */
    public int getSessionTimeoutInMins() {
        return sessionTimeoutInMins;
    }

    /**
     * Returns the stored ConfigOptions value, possibly null. Which option applies is decided by
     * callers, not here.
     */
    public ConfigOptions getSignatureCaptureConfig() {
        return signatureCaptureConfig;
    }

    public boolean isSignatureCaptureVisible() {
        return signatureCaptureVisible;
    }

    public ConfigOptions getSmallTicketConfig() {
        return smallTicketConfig;
    }

    public ConfigOptions getSmallTicketContactlessConfig() {
        return smallTicketContactlessConfig;
    }

    /**
     * The contactless threshold and the other small-ticket threshold are separate values. Each is
     * returned unchanged, and neither is compared with any amount in this class.
     */
    public int getSmallTicketContactlessThreshold() {
        return smallTicketContactlessThreshold;
    }

    public int getSmallTicketThreshold() {
        return smallTicketThreshold;
    }

    public boolean isSmallTicketVisibile() {
        return smallTicketVisible;
    }

    public boolean isSmallTicketContactlessVisible() {
        return smallTicketContactlessVisible;
    }

    public ConfigOptions getTaxConfig() {
        return taxConfig;
    }

    public boolean isTaxVisible() {
        return taxVisible;
    }

    public List<TenderType> getTenderTypes() {
        return tenderTypes;
    }

    public boolean isTipEnabled() {
        return tipEnabled;
    }

    /**
     * Returned as the raw string supplied. The class makes no comparison with any running app
     * version.
     */
    public String getLatestAppVersion() {
        return latestAppVersion;
    }

    /**
     * Unlike the other flags, this returns Boolean, so a missing value arrives as null instead of
     * throwing. Callers must handle null themselves, for example with Boolean.TRUE.equals(...).
     */
    public Boolean isPinpadManualEntryEnabled() {
        return pinpadManualEntryEnabled;
    }

    public ConfigOptions getCaptureInvoiceNumberConfig() {
        return captureInvoiceNumberConfig;
    }

    public ConfigOptions getCapturePurchaseNotesConfig() {
        return capturePurchaseNotesConfig;
    }


    @Override
    public String toString() {
        // In several places the labels follow constructor parameter names rather than field names
        // (signatureCapture, smallTicket, tax, tip), so searches of logged output should use the
        // labels as printed.
        return "Configuration{" +
                "avsVerification=" + avsVerification +
                ", collectGeoLocation=" + collectGeoLocation +
                ", collectOptionalInformation=" + collectOptionalInformation +
                ", currency=" + currency +
                ", cvvVerification=" + cvvVerification +
                ", defaultTax=" + defaultTax +
                ", discount=" + discount +
                ", editEmailReceipt=" + editEmailReceipt +
                ", inventoryManagement=" + inventoryManagement +
                ", manualEntry=" + manualEntry +
                ", refund=" + refund +
                ", sessionTimeoutInMins=" + sessionTimeoutInMins +
                ", signatureCapture=" + signatureCaptureConfig +
                ", signatureCaptureVisibility=" + signatureCaptureVisible +
                ", smallTicket=" + smallTicketConfig +
                ", smallTicketContactless=" + smallTicketContactlessConfig +
                ", smallTicketContactlessThreshold=" + smallTicketContactlessThreshold +
                ", smallTicketThreshold=" + smallTicketThreshold +
                ", smallTicketVisibility=" + smallTicketVisible +
                ", smallTicketContactlessVisibility=" + smallTicketContactlessVisible +
                ", tax=" + taxConfig +
                ", taxVisibility=" + taxVisible +
                ", tenderTypes=" + tenderTypes +
                ", tip=" + tipEnabled +
                ", latestAppVersion=" + latestAppVersion +
                ", voidTranasctionEnabled=" + voidEnabled +
                ", smartRefund=" + smartRefund +
                ", mobileRefund=" + mobileRefund +
                ", pinpadManualEntryEnabled=" + pinpadManualEntryEnabled +
                ", captureInvoiceNumberConfig=" + captureInvoiceNumberConfig +
                ", capturePurchaseNotesConfig=" + capturePurchaseNotesConfig +
                '}';
    }
}
