/*
 * Describes one cart line as immutable values that can be passed through an Android Parcel: name,
 * price, note, Base64 image and quantity. The Parcel constructor must read fields in the order
 * writeToParcel writes them, and CREATOR lets the framework rebuild instances. toString prints
 * only the start of the image.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 Represents a sale product specification:
 * <li> Product name how it will appear on receipts
 * <li> Product price in minimum denomination of currency
 * <li> Product note describing additional information
 * <li> Product image in Base64 format
 * <li> Product quantity. If price value requires multiplication by a certain amount of same items on cart
 */
public class Product implements Parcelable {
    private final String name;
    /**
     * Price and quantity are boxed so they may be null. They use writeValue and readValue in the
     * Parcel, which keep null distinct from zero.
     */
    private final Integer price;
    private final String note;
    private final String image;
    private final Integer quantity;


    /**
     * Product object constructor arranges defined fields
     *
     * @param name      the name
     * @param price     the price
     * @param note      the note
     * @param image     the image
     * @param quantity  the quantity
     */
    public Product(String name, Integer price, String note, String image, Integer quantity) {
        this.name = name;
        this.price = price;
        this.note = note;
        this.image = image;
        this.quantity = quantity;
    }

    /**
     * Reads in the order name, price, note, image, quantity. This must match writeToParcel
     * exactly, or later fields receive the wrong values.
     */
    protected Product(Parcel in) {
        name = in.readString();
        price = (Integer) in.readValue(Integer.class.getClassLoader());
        note = in.readString();
        image = in.readString();
        quantity = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets price.
     *
     * @return the price
     */
    public Integer getPrice() {
        return price;
    }

    /**
     * Gets note.
     *
     * @return the note
     */
    public String getNote() {
        return note;
    }

    /**
     * Gets image.
     *
     * @return the image
     */
    public String getImage() {
        return image;
    }

    /**
     * Gets quantity.
     *
     * @return the quantity
     */
    public Integer getQuantity() {
        return quantity;
    }

    @Override
    public String toString() {
        String strToShow = image;
        // A null image skips shortening and prints as null. Otherwise Math.min keeps substring in
        // range: an image "abcd" prints as "abcd...", and a 5000-character image prints as its
        // first 10 characters plus "...".
        if (image != null) {
            // Only the start of the Base64 image is shown
            strToShow = image.substring(0, Math.min(10, image.length())) + "...";
        }

        return "Product{" +
                "\n name='" + name + '\'' +
                "\n price=" + price +
                "\n note='" + note + '\'' +
                "\n image='" + strToShow + '\'' +
                "\n quantity=" + quantity +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeValue(price);
        dest.writeString(note);
        dest.writeString(image);
        dest.writeValue(quantity);
    }

    /**
     * Must be a public static field named CREATOR for Parcel to rebuild Product instances.
     */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
