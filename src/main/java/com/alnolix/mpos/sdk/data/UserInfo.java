/*
 * Holds a user's account flags, names, locale, contact details and security questions in a record
 * that the constructor fills once. Nothing is validated or copied. Each argument, including the
 * security question list, is stored as given and returned as the same reference by its getter.
 */
package com.alnolix.mpos.sdk.data;

import java.util.List;

public class UserInfo {
    private final AccountFlags accountFlags;
    private final String cellPhone;
    private final String firstName;
    private final String lastName;
    private final String locale;
    private final String middleNameInitial;
    private final String otherPhone;
    private final String primaryEmail;
    private final List<SecurityQuestion> securityQuestions;
    private final String title;
    private final String workPhone;
    private final String userName;

    /**
     * Twelve positional parameters, mostly Strings. Swapping two String arguments compiles but
     * stores the values in the wrong fields.
     */
    public UserInfo(AccountFlags accountFlags, String cellPhone, String firstName,
                    String lastName, String locale, String middleNameInitial, String otherPhone,
                    String primaryEmail, List<SecurityQuestion> securityQuestions,
                    String title, String workPhone, String userName) {
        this.accountFlags = accountFlags;
        this.cellPhone = cellPhone;
        this.firstName = firstName;
        this.lastName = lastName;
        this.locale = locale;
        this.middleNameInitial = middleNameInitial;
        this.otherPhone = otherPhone;
        this.primaryEmail = primaryEmail;
        // Stored by reference, so changes the caller later makes to this list are visible through
        // getSecurityQuestions.
        this.securityQuestions = securityQuestions;
        this.title = title;
        this.workPhone = workPhone;
        this.userName = userName;
    }

    public AccountFlags getAccountFlags() {
        return accountFlags;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLocale() {
        return locale;
    }

    public String getMiddleNameInitial() {
        return middleNameInitial;
    }

    public String getOtherPhone() {
        return otherPhone;
    }

    public String getPrimaryEmail() {
        return primaryEmail;
    }

    public List<SecurityQuestion> getSecurityQuestions() {
        return securityQuestions;
    }

    public String getTitle() {
        return title;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    /**
     * Formats every field for logging, and nulls appear as the text null. accountFlags and
     * securityQuestions render through their own toString. The result contains phone numbers,
     * email and names in plain text.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "accountFlags=" + accountFlags +
                ", cellPhone='" + cellPhone + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", locale='" + locale + '\'' +
                ", middleNameInitial='" + middleNameInitial + '\'' +
                ", otherPhone='" + otherPhone + '\'' +
                ", primaryEmail='" + primaryEmail + '\'' +
                ", securityQuestions=" + securityQuestions +
                ", title='" + title + '\'' +
                ", workPhone='" + workPhone + '\'' +
                ", userName='" + userName + '\'' +
                '}';
    }
}
