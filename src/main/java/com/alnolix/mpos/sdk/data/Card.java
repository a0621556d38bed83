/*
 * Holds the details of one card entry: number, expiry, AVS data, CVV and how the card was
 * presented. The first four are immutable strings and the last is a POSEntryMode, and the whole
 * card can be passed through a Parcel. writeToParcel and the Parcel constructor must handle fields
 * in the same order, and the entry mode crosses the Parcel as its enum ordinal.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.POSEntryMode;

/**
 * The type Card.
 */
public class Card implements Parcelable {
    /**
     * All fields are final and set only in the constructors, so a Card never changes after it is
     * built. Any field may be null.
     */
    private final String cardNumber;
    private final String cardExpirationDate;
    private final String cardAVS;
    private final String cardCVV;
    private final POSEntryMode posEntryMode;

    /**
     * Instantiates a new Card.
     *
     * @param cardNumber                the card number
     * @param cardExpirationDate        the card expiration date
     * @param cardAVS                   the card avs
     * @param cardCVV                   the card cvv
     * @param posEntryMode              the pos entry mode
     */
    public Card(String cardNumber, String cardExpirationDate, String cardAVS, String cardCVV, POSEntryMode posEntryMode) {
        this.cardNumber = cardNumber;
        this.cardExpirationDate = cardExpirationDate;
        this.cardAVS = cardAVS;
        this.cardCVV = cardCVV;
        this.posEntryMode = posEntryMode;
    }

    /**
     * Gets card number.
     *
     * @return the card number
     */
    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * Gets card expiration date.
     *
     * @return the card expiration date
     */
    public String getCardExpirationDate() {
        return cardExpirationDate;
    }

    /**
     * Gets card avs.
     *
     * @return the card avs
     */
    public String getCardAVS() {
        return cardAVS;
    }

    /**
     * Gets card cvv.
     *
     * @return the card cvv
     */
    public String getCardCVV() {
        return cardCVV;
    }

    /**
     * Gets pos entry mode.
     *
     * @return the pos entry mode
     */
    public POSEntryMode getPOSEntryMode() {
        return posEntryMode;
    }

    @Override
    public String toString() {
        return "Card{" + 
               "cardNumber='" + maskCardNumber(cardNumber) + '\'' +
               ", cardExpirationDate='" + cardExpirationDate + '\'' +
               ", cardAVS='" + cardAVS + '\'' +
               ", cardCVV='" + (cardCVV == null ? null : "***") + '\'' +
               ", entryMode=" + posEntryMode +
               '}';
    }

    private static String maskCardNumber(String number) {
        if (number == null) {
            return null;
        }
        int n = number.length();
        return n > 4 ? "****" + number.substring(n - 4) : "****";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cardNumber);
        dest.writeString(this.cardExpirationDate);
        dest.writeString(this.cardAVS);
        dest.writeString(this.cardCVV);
        // The enum is sent as its ordinal, with -1 standing for null. For example, the third
        // POSEntryMode constant goes across as 2.
        dest.writeInt(this.posEntryMode == null ? -1 : this.posEntryMode.ordinal());
    }

    protected Card(Parcel in) {
        this.cardNumber = in.readString();
        this.cardExpirationDate = in.readString();
        this.cardAVS = in.readString();
        this.cardCVV = in.readString();
        int tmpPosEntryMode = in.readInt();
        // Rebuilds the enum by indexing values() with the stored ordinal, which only works when
        // both sides use the same POSEntryMode constant order. Inserting or reordering constants
        // changes which mode an ordinal maps to, and an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        this.posEntryMode = tmpPosEntryMode == -1 ? null : POSEntryMode.values()[tmpPosEntryMode];
    }

    public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel source) {
            return new Card(source);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
}
