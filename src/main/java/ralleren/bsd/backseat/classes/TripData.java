/*
 * Holds the state of a single trip: job and confirmation identifiers, card and payment results,
 * fare amounts, tip rules and pickup and drop-off positions. An instance starts either from the
 * field defaults or from the long constructor, and callers then read and update it through the
 * getters and setters. No method computes anything from the stored values, so keeping amounts such
 * as total in step with fare, extra and tip is up to the callers.
 */
package ralleren.bsd.backseat.classes;

import ralleren.bsd.backseat.common.StaticFunctions;

public class TripData {

    /**
     * The identifiers are strings, with "-1" or "0" meaning no value yet, so callers must compare
     * them as text, for example "-1".equals(getServiceID()), and not as numbers.
     */
    private String serviceID = "-1";
    private String confirmationNumber = "-1";
    private String jobID = "0";
    private String cardType = "";
    private String authCode = "";
    /**
     * The pay status is a string code starting at "0", not a boolean or number.
     */
    private String tripPayStatus = "0";
    private double preAuthAmount = 0.0;
    private double prePaySaleAmount = 0.0;
    private String cachedTransactionId = "";
    /**
     * This id defaults to "0", while cachedTransactionId defaults to an empty string, so each
     * needs its own unset check.
     */
    private String cacheCreditRefundableTransactionId = "0";


    /**
     * The payment method starts as "Cash" and the trip state as "NONE" until a setter or the full
     * constructor replaces them.
     */
    private String paymentMethod = "Cash";
    private String tripState = "NONE";
    private String finalSaleResponse = "";
    private String inquiryResponse = "";
    private String cardNumber = "";
    private String cardExpiry = "";
    /**
     * Distance is kept as preformatted text ("0.00") rather than a double, so it can't be used in
     * arithmetic without parsing.
     */
    private String distance = "0.00";
    private String tipState = "";

    /**
     * The full constructor doesn't take the two addresses or the pickup coordinates, so after it
     * runs they keep these defaults until their setters are called.
     */
    private String pickUpAddress = "";
    private String dropOffAddress = "";


    private boolean isSignatureRequired = false;
    /**
     * Tips default to allowed, with no signature required and the maximum tip treated as a plain
     * amount.
     */
    private boolean isTipApplicable = true;
    private boolean isMaxTipInPercentage = false;

    private double pickUpLatitude = 0.0;
    private double pickUpLongitude = 0.0;
    private double dropOFFLatitude = 0.0;
    private double dropOFFLongitude = 0.0;


    /**
     * Money amounts are doubles, so sums of fare, extra and tip can carry binary rounding (0.1 +
     * 0.2 gives 0.30000000000000004) and need rounding before display or comparison.
     */
    private double currentFare = 0.0;
    private double currentExtra = 0.0;
    private double currentTip = 0.0;
    private double paidAmount = 0.0;
    private double minPrice = 0.0;
    private double fixedPrice = 0.0;
    private double total = 0.0;
    /**
     * maxTip defaults to 100 with isMaxTipInPercentage false; the class stores the limit and the
     * flag side by side and never applies either to currentTip.
     */
    private double maxTip = 100;
    private double cardBalance = 0.0;

    /**
     * Leaves every field at its declared default, including "-1" ids, "Cash" and maxTip 100.
     */
    public TripData(){

    }


    /**
     * Arguments are positional and many share a type, so order matters: inquiryResponse comes
     * before finalSaleResponse here, the reverse of the field order, and swapping two strings or
     * two doubles compiles without error.
     */
    public TripData(String serviceID, String confirmationNumber, String jobID, String cardType, String authCode, String tripPayStatus, double preAuthAmount, double prePaySaleAmount, String cachedTransactionId, String cacheCreditRefundableTransactionId, String paymentMethod, String tripState, String inquiryResponse, String finalSaleResponse, String distance, String tipState,double cardBalance,String cardNumber,String cardExpiry,boolean isSignatureRequired,boolean isTipApplicable,boolean isMaxTipInPercentage, double maxTip,double dropOFFLatitude,double dropOFFLongitude,double currentFare,double currentExtra,double currentTip,double paidAmount,double minPrice,double fixedPrice, double total) {

        // Any exception thrown in this block is written to the log file under the "TripData" tag
        // instead of propagating, and fields not yet assigned keep their defaults.
        try {
            this.serviceID = serviceID;
            this.confirmationNumber = confirmationNumber;
            this.jobID = jobID;
            this.cardType = cardType;
            this.authCode = authCode;
            this.tripPayStatus = tripPayStatus;
            this.preAuthAmount = preAuthAmount;
            this.prePaySaleAmount = prePaySaleAmount;
            this.cachedTransactionId = cachedTransactionId;
            this.cacheCreditRefundableTransactionId = cacheCreditRefundableTransactionId;
            this.paymentMethod = paymentMethod;
            this.tripState = tripState;
            this.finalSaleResponse = finalSaleResponse;
            this.distance = distance;
            this.tipState = tipState;
            this.cardBalance = cardBalance;
            this.inquiryResponse = inquiryResponse;
            this.cardNumber = cardNumber;
            this.cardExpiry = cardExpiry;
            this.isSignatureRequired = isSignatureRequired;
            this.isTipApplicable = isTipApplicable;
            this.isMaxTipInPercentage = isMaxTipInPercentage;
            this.maxTip = maxTip;
            this.dropOFFLatitude = dropOFFLatitude;
            this.dropOFFLongitude = dropOFFLongitude;
            this.currentFare = currentFare;
            this.currentExtra = currentExtra;
            this.currentTip = currentTip;
            this.paidAmount = paidAmount;
            this.minPrice = minPrice;
            this.fixedPrice = fixedPrice;
            this.total = total;

        }  catch (Exception e) {
            // The log text names MainActivity, so a log search for this constructor should use the
            // "TripData" tag passed below.
            String s = "[Exception in MainActivity:TripData] \n["+e.getLocalizedMessage()+"]";
            StaticFunctions.WriteinLogFile("TripData",s + "\n");
        }

    }

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public String getConfirmationNumber() {
        return confirmationNumber;
    }

    public void setConfirmationNumber(String confirmationNumber) {
        this.confirmationNumber = confirmationNumber;
    }

    public String getJobID() {
        return jobID;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getTripPayStatus() {
        return tripPayStatus;
    }

    public void setTripPayStatus(String tripPayStatus) {
        this.tripPayStatus = tripPayStatus;
    }

    public double getPreAuthAmount() {
        return preAuthAmount;
    }

    public void setPreAuthAmount(double preAuthAmount) {
        this.preAuthAmount = preAuthAmount;
    }

    public double getPrePaySaleAmount() {
        return prePaySaleAmount;
    }

    public void setPrePaySaleAmount(double prePaySaleAmount) {
        this.prePaySaleAmount = prePaySaleAmount;
    }

    public String getCachedTransactionId() {
        return cachedTransactionId;
    }

    public void setCachedTransactionId(String cachedTransactionId) {
        this.cachedTransactionId = cachedTransactionId;
    }

    public String getCacheCreditRefundableTransactionId() {
        return cacheCreditRefundableTransactionId;
    }

    public void setCacheCreditRefundableTransactionId(String cacheCreditRefundableTransactionId) {
        this.cacheCreditRefundableTransactionId = cacheCreditRefundableTransactionId;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getTripState() {
        return tripState;
    }

    public void setTripState(String tripState) {
        this.tripState = tripState;
    }

    public String getFinalSaleResponse() {
        return finalSaleResponse;
    }

    public void setFinalSaleResponse(String finalSaleResponse) {
        this.finalSaleResponse = finalSaleResponse;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getTipState() {
        return tipState;
    }

    public void setTipState(String tipState) {
        this.tipState = tipState;
    }

    public double getCardBalance() {
        return cardBalance;
    }

    public void setCardBalance(double cardBalance) {
        this.cardBalance = cardBalance;
    }


    public String getInquiryResponse() {
        return inquiryResponse;
    }

    public void setInquiryResponse(String inquiryResponse) {
        this.inquiryResponse = inquiryResponse;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardExpiry() {
        return cardExpiry;
    }

    public void setCardExpiry(String cardExpiry) {
        this.cardExpiry = cardExpiry;
    }

    /**
     * The boolean accessors drop the "is" from the field name, for example isSignatureRequired()
     * and setSignatureRequired(boolean).
     */
    public boolean isSignatureRequired() {
        return isSignatureRequired;
    }

    public void setSignatureRequired(boolean signatureRequired) {
        isSignatureRequired = signatureRequired;
    }

    public double getCurrentFare() {
        return currentFare;
    }

    public void setCurrentFare(double currentFare) {
        this.currentFare = currentFare;
    }

    public double getCurrentExtra() {
        return currentExtra;
    }

    public void setCurrentExtra(double currentExtra) {
        this.currentExtra = currentExtra;
    }

    public double getCurrentTip() {
        return currentTip;
    }

    public void setCurrentTip(double currentTip) {
        this.currentTip = currentTip;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public boolean isTipApplicable() {
        return isTipApplicable;
    }

    public void setTipApplicable(boolean tipApplicable) {
        isTipApplicable = tipApplicable;
    }

    public double getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(double minPrice) {
        this.minPrice = minPrice;
    }

    public double getFixedPrice() {
        return fixedPrice;
    }

    public void setFixedPrice(double fixedPrice) {
        this.fixedPrice = fixedPrice;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public boolean isMaxTipInPercentage() {
        return isMaxTipInPercentage;
    }

    public void setMaxTipInPercentage(boolean maxTipInPercentage) {
        isMaxTipInPercentage = maxTipInPercentage;
    }

    public double getMaxTip() {
        return maxTip;
    }

    public void setMaxTip(double maxTip) {
        this.maxTip = maxTip;
    }

    public String getPickUpAddress() {
        return pickUpAddress;
    }

    public void setPickUpAddress(String pickUpAddress) {
        this.pickUpAddress = pickUpAddress;
    }

    public String getDropOffAddress() {
        return dropOffAddress;
    }

    public void setDropOffAddress(String dropOffAddress) {
        this.dropOffAddress = dropOffAddress;
    }

    public double getPickUpLatitude() {
        return pickUpLatitude;
    }

    public void setPickUpLatitude(double pickUpLatitude) {
        this.pickUpLatitude = pickUpLatitude;
    }

    public double getPickUpLongitude() {
        return pickUpLongitude;
    }

    public void setPickUpLongitude(double pickUpLongitude) {
        this.pickUpLongitude = pickUpLongitude;
    }

    public double getDropOFFLatitude() {
        return dropOFFLatitude;
    }

    public void setDropOFFLatitude(double dropOFFLatitude) {
        this.dropOFFLatitude = dropOFFLatitude;
    }

    public double getDropOFFLongitude() {
        return dropOFFLongitude;
    }

    public void setDropOFFLongitude(double dropOFFLongitude) {
        this.dropOFFLongitude = dropOFFLongitude;
    }
}
