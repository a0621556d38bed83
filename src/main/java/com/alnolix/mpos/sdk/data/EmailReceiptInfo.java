/*
 * Collects what goes into an emailed receipt: the recipient address, a merchant message, contact
 * and social links, a Base64 logo, and an optional store address block with a business name. Every
 * field is a plain String with a getter and setter, so the object can be filled in after
 * construction or changed before it is used. The short constructor covers only the contact fields
 * and delegates to the full one with the address part set to null. Nothing is validated, so empty,
 * null or malformed values are stored as given.
 */
package com.alnolix.mpos.sdk.data;

/**
 * Payload for send receipt transaction.
 */
public class EmailReceiptInfo {

    /**
     * All fields are non-final and may be null. The class itself requires none of them, not even
     * emailAddress.
     */
    private String emailAddress;
    private String merchantMessage;
    private String phoneNumber;
    private String twitterUrl;
    private String facebookUrl;
    /**
     * Holds the logo image already encoded as Base64 text. The class does not encode, decode or
     * limit its size.
     */
    private String logoBase64;
    private String websiteUrl;
    private String businessName;
    /**
     * Store address block: businessName through postalCode are left null by the seven-argument
     * constructor and are filled only by the full constructor or the setters.
     */
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String country;
    private String postalCode;


    /**
     * EmailReceiptInfo object constructor arranges defined fields
     *
     * @param emailAddress      the email address
     * @param merchantMessage   the merchant message
     * @param phoneNumber       the phone number
     * @param twitterURL        the twitter url
     * @param facebookUrl       the facebook url
     * @param logoBase64        the logo base 64
     * @param websiteUrl        the website url
     */
    public EmailReceiptInfo(String emailAddress, String merchantMessage, String phoneNumber, String twitterURL,
                            String facebookUrl, String logoBase64, String websiteUrl) {
        // Passes seven nulls for businessName, address1, address2, city, state, country and
        // postalCode, in that order. getBusinessName and the address getters therefore return null
        // until those values are set.
        this(emailAddress, merchantMessage, phoneNumber, twitterURL, facebookUrl, logoBase64, websiteUrl,
                 null, null, null, null, null, null, null);
    }

    /**
     * EmailReceiptInfo object constructor arranges defined fields
     *
     * @param emailAddress      the email address
     * @param merchantMessage   the merchant message
     * @param phoneNumber       the phone number
     * @param twitterUrl        the twitter url
     * @param facebookUrl       the facebook url
     * @param logoBase64        the logo base 64
     * @param websiteUrl        the website url
     * @param businessName      the business name
     * @param address1          the in-store address line 1
     * @param address2          the in-store address line 2
     * @param city              the in-store address city
     * @param state             the in-store address state
     * @param country           the in-store address country
     * @param postalCode        the in-store address postal code
     */
    public EmailReceiptInfo(String emailAddress, String merchantMessage, String phoneNumber, String twitterUrl,
                            String facebookUrl, String logoBase64, String websiteUrl, String businessName,
                            String address1, String address2, String city, String state, String country, String postalCode) {
        // Assigns all fourteen parameters directly. Position alone ties each value to its field,
        // and with fourteen Strings in a row, a swapped pair compiles without error.
        this.emailAddress = emailAddress;
        this.merchantMessage = merchantMessage;
        this.phoneNumber = phoneNumber;
        this.twitterUrl = twitterUrl;
        this.facebookUrl = facebookUrl;
        this.logoBase64 = logoBase64;
        this.websiteUrl = websiteUrl;
        this.businessName = businessName;
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.state = state;
        this.country = country;
        this.postalCode = postalCode;
    }


    /**
     * Gets email address.
     *
     * @return the email address
     */
    public String getEmailAddress() {
        // Returns whatever was last set, including null. The class does not trim the address or
        // check its format.
        return emailAddress;
    }

    /**
     * Sets email address.
     *
     * @param emailAddress the email address
     */
    public void setEmailAddress(String emailAddress) {
        // Setters return void, so unlike the Amount setters they cannot be chained.
        this.emailAddress = emailAddress;
    }

    /**
     * Gets merchant message.
     *
     * @return the merchant message
     */
    public String getMerchantMessage() {
        return merchantMessage;
    }

    /**
     * Sets merchant message.
     *
     * @param merchantMessage the merchant message
     */
    public void setMerchantMessage(String merchantMessage) {
        this.merchantMessage = merchantMessage;
    }

    /**
     * Gets phone number.
     *
     * @return the phone number
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Sets phone number.
     *
     * @param phoneNumber the phone number
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Gets twitter url.
     *
     * @return the twitter url
     */
    public String getTwitterURL() {
        // Reads the twitterUrl field, although the accessor pair spells the name with a capital
        // URL.
        return twitterUrl;
    }

    /**
     * Sets twitter url.
     *
     * @param twitterUrl the twitter url
     */
    public void setTwitterURL(String twitterUrl) {
        this.twitterUrl = twitterUrl;
    }

    /**
     * Gets facebook url.
     *
     * @return the facebook url
     */
    public String getFacebookUrl() {
        return facebookUrl;
    }

    /**
     * Sets facebook url.
     *
     * @param facebookUrl the facebook url
     */
    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    /**
     * Gets logo base 64.
     *
     * @return the logo base 64
     */
    public String getLogoBase64() {
        // Returns the full Base64 text, which for a large logo can be a long string.
        return logoBase64;
    }

    /**
     * Sets logo base 64.
     *
     * @param logoBase64 the logo base 64
     */
    public void setLogoBase64(String logoBase64) {
        this.logoBase64 = logoBase64;
    }

    /**
     * Gets website url.
     *
     * @return the website url
     */
    public String getWebsiteUrl() {
        return websiteUrl;
    }

    /**
     * Sets website url.
     *
     * @param websiteUrl the website url
     */
    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    /**
     * Gets business name.
     *
     * @return the business name
     */
    public String getBusinessName() {
        return businessName;
    }

    /**
     * Sets business name.
     *
     * @param businessName the In Store Address business name
     */
    public void setBusinessName(String businessName) {
        // Setting any single address field leaves the others as they were, so a partly filled
        // address is possible.
        this.businessName = businessName;
    }

    /**
     * Gets address 1.
     *
     * @return the address 1
     */
    public String getAddress1() {
        return address1;
    }

    /**
     * Sets address 1.
     *
     * @param address1 the In Store Address line 1
     */
    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    /**
     * Gets address 2.
     *
     * @return the address 2
     */
    public String getAddress2() {
        return address2;
    }

    /**
     * Sets address 2.
     *
     * @param address2 the In Store Address line 2
     */
    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    /**
     * Gets city.
     *
     * @return the city
     */
    public String getCity() {
        return city;
    }

    /**
     * Sets city.
     *
     * @param city the In Store Address city
     */
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Gets state.
     *
     * @return the state
     */
    public String getState() {
        return state;
    }

    /**
     * Sets state.
     *
     * @param state the In Store Address state
     */
    public void setState(String state) {
        this.state = state;
    }

    /**
     * Gets country.
     *
     * @return the country
     */
    public String getCountry() {
        return country;
    }

    /**
     * Sets country.
     *
     * @param country the In Store Address country
     */
    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Gets postal code.
     *
     * @return the postal code
     */
    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Sets postal code.
     *
     * @param postalCode the In Store Address postal code
     */
    public void setPostalCode(String postalCode) {
        // postalCode is kept as a String, so leading zeros and letters survive.
        this.postalCode = postalCode;
    }


    @Override
    public String toString() {
        // Every value is quoted, so null fields print as 'null'. The logo is printed in full,
        // whereas Product.toString shortens its image.
        return "EmailReceiptInfo{" +
                "emailAddress='" + emailAddress + '\'' +
                ", merchantMessage='" + merchantMessage + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", twitterURL='" + twitterUrl + '\'' +
                ", facebookUrl='" + facebookUrl + '\'' +
                ", logoBase64='" + logoBase64 + '\'' +
                ", websiteUrl='" + websiteUrl + '\'' +
                ", businessName='" + businessName + '\'' +
                ", address1='" + address1 + '\'' +
                ", address2='" + address2 + '\'' +
                ", city='" + city + '\'' +
                ", state='" + state + '\'' +
                ", country='" + country + '\'' +
                ", postalCode='" + postalCode + '\'' +
                '}';
    }
}
