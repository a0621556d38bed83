/*
 * Holds four account requirement flags that are set once in the constructor and read through
 * boolean accessors, and nothing in the class changes them afterwards. Each flag is stored as a
 * nullable Boolean but returned as a primitive boolean, so an object can be built with missing
 * values, but reading a flag that is null fails.
 */
package com.alnolix.mpos.sdk.data;

/**
 * Represents and established server side account activation state.
 */
public class AccountFlags {
    /**
     * All four fields are final and may be null. Each getter auto-unboxes its field, so a null
     * here makes the matching isXxxRequired call throw NullPointerException instead of returning
     * false.
     */
    private final Boolean changeEmailRequired;
    private final Boolean changePasswordRequired;
    private final Boolean changeSecurityQuestionsRequired;
    private final Boolean acceptTermsAndConditionsRequired;


    /**
     * AccountFlags object constructor arranges defined fields
     *
     * @param changeEmailRequired               is change email required
     * @param changePasswordRequired            is change password required
     * @param changeSecurityQuestionsRequired   is change security questions required
     * @param acceptTermsAndConditionsRequired  is accept terms and conditions required
     */
    public AccountFlags(Boolean changeEmailRequired, Boolean changePasswordRequired, Boolean changeSecurityQuestionsRequired, Boolean acceptTermsAndConditionsRequired) {
        this.changeEmailRequired = changeEmailRequired;
        this.changePasswordRequired = changePasswordRequired;
        this.changeSecurityQuestionsRequired = changeSecurityQuestionsRequired;
        this.acceptTermsAndConditionsRequired = acceptTermsAndConditionsRequired;
    }

    /**
     * Is change email required.
     *
     * @return true, if is change email required
     */
    public boolean isChangeEmailRequired() {
        // Unboxing happens on this return, so with changeEmailRequired set to null this line
        // throws NullPointerException; the other three getters behave the same way.
        return changeEmailRequired;
    }

    /**
     * Is change password required.
     *
     * @return true, if is change password required
     */
    public boolean isChangePasswordRequired() {
        return changePasswordRequired;
    }

    /**
     * Is change security questions required.
     *
     * @return true, if is change security questions required
     */
    public boolean isChangeSecurityQuestionsRequired() {
        return changeSecurityQuestionsRequired;
    }

    /**
     * Is accept terms and conditions required.
     *
     * @return true, if is accept terms and conditions required
     */
    public boolean isAcceptTermsAndConditionsRequired() {
        return acceptTermsAndConditionsRequired;
    }

    /**
     * Concatenation prints the raw Boolean values, so a null flag shows as "null" here instead of
     * throwing as the getters do.
     */
    @Override
    public String toString() {
        return "AccountFlags{" +
                "changeEmailRequired=" + changeEmailRequired +
                ", changePasswordRequired=" + changePasswordRequired +
                ", changeSecurityQuestionsRequired=" + changeSecurityQuestionsRequired +
                ", acceptTermsAndConditionsRequired=" + acceptTermsAndConditionsRequired +
                '}';
    }
}
