/*
 * Holds a store-and-forward sale of a keyed card, carrying flags that say whether CVV and AVS data
 * are requested and whether the card is present, plus a UCI format. Public overloads chain toward
 * one full constructor, and each fills the defaults for what it omits. The superclass receives the
 * type CreditSale and the shared fields, and this class keeps the four extras in final fields.
 * Parcelling appends the extras after the superclass data in a fixed order (CVV, AVS, format,
 * card-present), and the Parcel constructor reads them in that same order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

public class StoreAndForwardKeyedCardSaleTransactionRequest extends BaseStoreAndForwardTransactionRequest {

    /**
     * Boxed and nullable. The shortest overloads set it to true, but a caller of the two longest
     * overloads can pass null.
     */
    private final Boolean cardCVVRequested;
    /**
     * Defaults to false through the chain unless a caller supplies a value.
     */
    private final Boolean cardAVSRequested;
    /**
     * Unknown by default. Unlike the other extras, a null format does not survive parcelling.
     */
    private final UCIFormat uciFormat;
    /**
     * Defaults to false. Only the longest constructor lets a caller set it.
     */
    private final Boolean cardPresent;

    public StoreAndForwardKeyedCardSaleTransactionRequest(@NonNull Amount amount, @Nullable Boolean registerCard) {
        // Sets only amount and registerCard. The chain ends with AVS false, CVV true, format
        // Unknown and card-present false.
        this(amount, null, null, null, null, registerCard);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products,
                                                          @Nullable String invoiceNumber, @Nullable String orderNumber, @Nullable String customerReference,
                                                          @Nullable Boolean registerCard) {
        // Adds a null purchase order number and forwards the rest.
        this(amount, products, invoiceNumber, orderNumber, customerReference, null, registerCard);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products,
                                                           @Nullable String invoiceNumber, @Nullable String orderNumber, @Nullable String customerReference,
                                                           @Nullable String purchaseOrderNumber, @Nullable Boolean registerCard) {
        // Nulls here are description, descriptionExtended, recurring and ticketNumber.
        this(amount, products, invoiceNumber, orderNumber, customerReference, purchaseOrderNumber, null, null, null, null, registerCard);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String invoiceNumber, @Nullable String orderNumber,
                                                          @Nullable String customerReference, @Nullable String purchaseOrderNumber,
                                                          @Nullable String description, @Nullable String descriptionExtended, @Nullable Boolean recurring, @Nullable String ticketNumber, @Nullable Boolean registerCard) {
        // Supplies AVS false and then CVV true. The positions matter because both are Boolean: the
        // thirteen-argument constructor takes AVS before CVV.
        this(amount, products, invoiceNumber, orderNumber, customerReference, purchaseOrderNumber, description, descriptionExtended, recurring, ticketNumber, registerCard, false, true);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String invoiceNumber, @Nullable String orderNumber,
                                                          @Nullable String customerReference, @Nullable String purchaseOrderNumber,
                                                          @Nullable String description, @Nullable String descriptionExtended, @Nullable Boolean recurring, @Nullable String ticketNumber, @Nullable Boolean registerCard,
                                                          @Nullable Boolean cardAVSRequested) {
        // The caller picks the AVS value, and CVV is fixed to true.
        this(amount, products, invoiceNumber, orderNumber, customerReference, purchaseOrderNumber, description, descriptionExtended, recurring, ticketNumber, registerCard, cardAVSRequested, true);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String invoiceNumber, @Nullable String orderNumber,
                                                          @Nullable String customerReference, @Nullable String purchaseOrderNumber,
                                                          @Nullable String description, @Nullable String descriptionExtended, @Nullable Boolean recurring, @Nullable String ticketNumber, @Nullable Boolean registerCard,
                                                          @Nullable Boolean cardAVSRequested, @Nullable Boolean cardCVVRequested) {
        // Adds UCIFormat.Unknown after the two flags.
        this(amount, products, invoiceNumber, orderNumber, customerReference, purchaseOrderNumber, description, descriptionExtended, recurring, ticketNumber, registerCard, cardAVSRequested, cardCVVRequested, UCIFormat.Unknown);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String invoiceNumber, @Nullable String orderNumber,
                                                          @Nullable String customerReference, @Nullable String purchaseOrderNumber,
                                                          @Nullable String description, @Nullable String descriptionExtended, @Nullable Boolean recurring, @Nullable String ticketNumber, @Nullable Boolean registerCard,
                                                          @Nullable Boolean cardAVSRequested, @Nullable Boolean cardCVVRequested, @Nullable UCIFormat uciFormat) {
        // Adds card-present as false. This is the last default in the chain.
        this(amount, products, invoiceNumber, orderNumber, customerReference, purchaseOrderNumber, description, descriptionExtended, recurring, ticketNumber, registerCard, cardAVSRequested, cardCVVRequested, uciFormat, false);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(@NonNull Amount amount, @Nullable List<Product> products, @Nullable String invoiceNumber, @Nullable String orderNumber,
                                                          @Nullable String customerReference, @Nullable String purchaseOrderNumber,
                                                          @Nullable String description, @Nullable String descriptionExtended, @Nullable Boolean recurring, @Nullable String ticketNumber, @Nullable Boolean registerCard,
                                                          @Nullable Boolean cardAVSRequested, @Nullable Boolean cardCVVRequested, @Nullable UCIFormat uciFormat, @Nullable Boolean cardPresent) {
        // The type passed on is CreditSale, the same constant the plain credit sale request uses.
        super(TransactionType.CreditSale, amount, products, invoiceNumber, orderNumber, customerReference, purchaseOrderNumber, description, descriptionExtended, recurring, ticketNumber, registerCard);
        this.cardCVVRequested = cardCVVRequested;
        this.cardAVSRequested = cardAVSRequested;
        this.uciFormat = uciFormat;
        this.cardPresent = cardPresent;
    }

    /**
     * Returns the boxed value, so callers must handle null when a constructor received null.
     */
    public Boolean isCardCVVRequested() {
        return cardCVVRequested;
    }
    public Boolean isCardAVSRequested() {
        return cardAVSRequested;
    }
    public UCIFormat getUCIFormat() { return uciFormat; }

    public Boolean isCardPresent() {
        return cardPresent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeValue tags the type, so a null Boolean is written and read back as null, unlike the
        // format.
        dest.writeValue(this.cardCVVRequested);
        dest.writeValue(this.cardAVSRequested);
        // A null format is written as Unknown, because name() on null would throw.
        dest.writeString((uciFormat == null ? UCIFormat.Unknown : uciFormat).name());
        dest.writeValue(this.cardPresent);
    }

    /**
     * The reads must follow writeToParcel exactly: superclass data, CVV, AVS, format, then
     * card-present. Swapping the first two would silently exchange the CVV and AVS flags, since
     * both are Booleans.
     */
    protected StoreAndForwardKeyedCardSaleTransactionRequest(Parcel in) {
        super(in);
        // readValue returns Object, so the cast restores Boolean. A parcelled null comes back as
        // null.
        this.cardCVVRequested = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.cardAVSRequested = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // valueOf throws if the string is not one of the enum's constant names.
        this.uciFormat = UCIFormat.valueOf(in.readString());
        this.cardPresent = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Public static field that Android requires for rebuilding this type from a Parcel.
     */
    public static final Creator<StoreAndForwardKeyedCardSaleTransactionRequest> CREATOR = new Creator<StoreAndForwardKeyedCardSaleTransactionRequest>() {
        public StoreAndForwardKeyedCardSaleTransactionRequest createFromParcel(Parcel source) {
            return new StoreAndForwardKeyedCardSaleTransactionRequest(source);
        }

        public StoreAndForwardKeyedCardSaleTransactionRequest[] newArray(int size) {
            // Returns an array of the given size with every slot null.
            return new StoreAndForwardKeyedCardSaleTransactionRequest[size];
        }
    };
}
