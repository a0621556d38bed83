/*
 * Carries the money parts of a sale: a currency code, integer amounts for total, subtotal, tax,
 * discount, tip and surcharge, and a discount label. It can be passed between Android components
 * as a Parcelable or stored through Java serialization. Values stay mutable through fluent setters
 * that return the same instance, so calls can be chained. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, and CREATOR links the two for the framework. No
 * constructor or setter checks that the parts add up to the total; the object only stores what it
 * is given.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Represents the sale amount specification in minimum denomination of currency:
 *  <li> Total sale amount
 *  <li> Subtotal amount
 *  <li> Tax amount
 *  <li> Discount amount
 *  <li> Amount description
 *  <li> Tip amount
 */
public class Amount implements Parcelable, Serializable {
    /**
     * Amount fields are boxed Integers so that a missing value (null) can be told apart from zero.
     * Nulls survive parceling because writeValue and readValue carry a null marker.
     */
    private String currency;
    private Integer total;
    private Integer subtotal;
    private Integer tax;
    private Integer discount;
    private String discountDescription;
    private Integer tip;
    private Integer surcharge;


    /**
     * Amount object constructor arranges defined fields
     *
     * @param currency              the currency
     * @param total                 the total
     * @param subtotal              the subtotal
     * @param tax                   the tax
     * @param discount              the discount
     * @param discountDescription   the discount description
     * @param tip                   the tip
     */
    public Amount(String currency, Integer total, Integer subtotal, Integer tax, Integer discount, String discountDescription, Integer tip) {
        // This seven-argument form never assigns surcharge, so getSurcharge returns null for
        // objects built this way until setSurcharge is called.
        this.currency = currency;
        this.total = total;
        this.subtotal = subtotal;
        this.tax = tax;
        this.discount = discount;
        this.tip = tip;
        this.discountDescription = discountDescription;
    }

    /**
     * Amount object constructor arranges defined fields
     *
     * @param currency              the currency
     * @param total                 the total
     * @param subtotal              the subtotal
     * @param tax                   the tax
     * @param discount              the discount
     * @param discountDescription   the discount description
     * @param tip                   the tip
     * @param surcharge             the surcharge
     */
    public Amount(String currency, Integer total, Integer subtotal, Integer tax, Integer discount, String discountDescription, Integer tip, Integer surcharge) {
        this.currency = currency;
        this.total = total;
        this.subtotal = subtotal;
        this.tax = tax;
        this.discount = discount;
        this.tip = tip;
        this.discountDescription = discountDescription;
        this.surcharge = surcharge;
    }

    /**
     * The read order must mirror writeToParcel field for field: currency, total, subtotal, tax,
     * discount, discountDescription, tip, surcharge. Adding or moving a field in only one of the
     * two methods shifts every later value.
     */
    protected Amount(Parcel in) {
        currency = in.readString();
        // readValue with the Integer class loader gives back a boxed Integer or null, matching
        // writeValue on the writing side.
        total = (Integer) in.readValue(Integer.class.getClassLoader());
        subtotal = (Integer) in.readValue(Integer.class.getClassLoader());
        tax = (Integer) in.readValue(Integer.class.getClassLoader());
        discount = (Integer) in.readValue(Integer.class.getClassLoader());
        discountDescription = in.readString();
        tip = (Integer) in.readValue(Integer.class.getClassLoader());
        surcharge = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Amount object constructor arranges defined fields
     *
     * @param currency  the currency
     * @param total     the total
     */
    public Amount(String currency, Integer total) {
        // Delegates with zero for subtotal, tax, discount, tip and surcharge and null for the
        // description. For example, new Amount("USD", 1000) gives total 1000 and 0 for every other
        // amount.
        this(currency, total, 0, 0, 0, null, 0, 0);
    }

    /**
     * Gets currency.
     *
     * @return the currency
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Sets currency.
     *
     * @param currency the currency
     * @return this amount
     */
    public Amount setCurrency(String currency) {
        this.currency = currency;

        // Returning this lets callers chain. For example, new Amount(c,
        // 500).setTax(40).setTip(100) yields one object with the total, tax and tip all set.
        return this;
    }

    /**
     * Gets total.
     *
     * @return the total
     */
    public Integer getTotal() {
        return total;
    }

    /**
     * Sets total.
     *
     * @param total the total
     * @return this amount
     */
    public Amount setTotal(Integer total) {
        this.total = total;
        return this;
    }

    /**
     * Gets subtotal.
     *
     * @return the subtotal
     */
    public Integer getSubtotal() {
        return subtotal;
    }

    /**
     * Sets subtotal.
     *
     * @param subtotal the subtotal
     * @return this amount
     */
    public Amount setSubtotal(Integer subtotal) {
        this.subtotal = subtotal;
        return this;
    }

    /**
     * Gets tax.
     *
     * @return the tax
     */
    public Integer getTax() {
        return tax;
    }

    /**
     * Sets tax.
     *
     * @param tax the tax
     * @return this amount
     */
    public Amount setTax(Integer tax) {
        this.tax = tax;

        return this;
    }

    /**
     * Gets discount.
     *
     * @return the discount
     */
    public Integer getDiscount() {
        return discount;
    }

    /**
     * Sets discount.
     *
     * @param discount the discount
     * @return this amount
     */
    public Amount setDiscount(Integer discount) {
        this.discount = discount;

        return this;
    }

    /**
     * Gets tip.
     *
     * @return the tip
     */
    public Integer getTip() {
        return tip;
    }

    /**
     * Sets tip.
     *
     * @param tip the tip
     * @return this amount
     */
    public Amount setTip(Integer tip) {
        this.tip = tip;

        return this;
    }

    /**
     * Gets discount description.
     *
     * @return the discount description
     */
    public String getDiscountDescription() {
        return discountDescription;
    }

    /**
     * Sets discount description.
     *
     * @param discountDescription the discount description
     * @return this amount
     */
    public Amount setDiscountDescription(String discountDescription) {
        this.discountDescription = discountDescription;

        return this;
    }

    /**
     * Gets surcharge.
     *
     * @return the surcharge
     */
    public Integer getSurcharge() {
        return surcharge;
    }

    /**
     * Sets surcharge.
     *
     * @param surcharge the surcharge
     * @return this amount
     */
    public Amount setSurcharge(Integer surcharge) {
        this.surcharge = surcharge;

        return this;
    }

    @Override
    public String toString() {
        // Each field goes on its own line, and the two strings are wrapped in quotes, so a null
        // currency or description prints as 'null'.
        return "Amount{" +
                "\n currency='" + currency + '\'' +
                "\n total=" + total +
                "\n subtotal=" + subtotal +
                "\n tax=" + tax +
                "\n discount=" + discount +
                "\n discountDescription='" + discountDescription + '\'' +
                "\n tip=" + tip +
                "\n surcharge=" + surcharge +
                '}';
    }

    @Override
    public int describeContents() {
        // Zero, because the parcel holds only strings and boxed integers and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings go through writeString and Integers through writeValue, so nulls in either kind
        // of field are kept.
        dest.writeString(currency);
        dest.writeValue(total);
        dest.writeValue(subtotal);
        dest.writeValue(tax);
        dest.writeValue(discount);
        dest.writeString(discountDescription);
        dest.writeValue(tip);
        dest.writeValue(surcharge);
    }

    /**
     * Android rebuilds parceled Amounts through this public static field, which must be named
     * exactly CREATOR.
     */
    public static final Parcelable.Creator<Amount> CREATOR = new Parcelable.Creator<Amount>() {
        @Override
        public Amount createFromParcel(Parcel in) {
            return new Amount(in);
        }

        @Override
        public Amount[] newArray(int size) {
            return new Amount[size];
        }
    };
}
