/*
 * Builds the request for a debit sale. Every public constructor passes its arguments down a chain
 * of overloads to the last one, which fixes the transaction type to DebitSale and hands the shared
 * fields to SaleTransactionRequest. The card is not a constructor argument: it is attached
 * afterwards with setCard, and it is the only field here that can change after construction. For
 * parceling, the parent's fields are written first, then the card, then the UCI format name. The
 * Parcel constructor, reached through CREATOR, reads them back in that same order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * Request for a debit sale transaction.
 */
public class DebitSaleTransactionRequest extends SaleTransactionRequest {
  /**
   * Null until setCard is called; it is parceled as a nested Parcelable, so a card that was never
   * set comes back null after a round trip.
   */
  private Card card;
  private UCIFormat uciFormat;

  public DebitSaleTransactionRequest(final Amount amount, final List<Product> products, final String description,
                                     final String extAccountNumber, final String extOrderNumber) {
    // Starts the chain with a null merchant number. The following overloads add null customer
    // mail, number and AVS flag, then a null country, no gratuity and finally UCIFormat.Unknown.
    this(amount, products, null, description, extAccountNumber, extOrderNumber);
  }

  public DebitSaleTransactionRequest(final Amount amount, final List<Product> products, final String merchantNumber,
                                     final String description, final String extAccountNumber, final String extOrderNumber) {
    this(amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, null, null, null);
  }
  
  public DebitSaleTransactionRequest(final Amount amount, final List<Product> products, final String merchantNumber,
                                     final String description, final String extAccountNumber, final String extOrderNumber,
                                     final String customerMail, final String customerNumber, final Boolean cardAVSRequested) {
    this(amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, customerMail, customerNumber,
            cardAVSRequested, null);
  }
  
  public DebitSaleTransactionRequest(final Amount amount, final List<Product> products, final String merchantNumber,
                                     final String description, final String extAccountNumber, final String extOrderNumber,
                                     final String customerMail, final String customerNumber, final Boolean cardAVSRequested,
                                     final String customerCountry) {
    this(amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, customerMail, customerNumber, cardAVSRequested
            , customerCountry, false);
  }
  
  public DebitSaleTransactionRequest(final Amount amount, final List<Product> products, final String merchantNumber,
                                     final String description, final String extAccountNumber, final String extOrderNumber,
                                     final String customerMail, final String customerNumber, final Boolean cardAVSRequested,
                                     final String customerCountry, final boolean gratuity) {
    this(amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, customerMail, customerNumber, cardAVSRequested
            , customerCountry, gratuity, UCIFormat.Unknown);
  }
  
  public DebitSaleTransactionRequest(final Amount amount, final List<Product> products, final String merchantNumber,
                                     final String description, final String extAccountNumber, final String extOrderNumber,
                                     final String customerMail, final String customerNumber, final Boolean cardAVSRequested,
                                     final String customerCountry, final boolean gratuity, UCIFormat uciFormat) {
    // The gratuity flag is a primitive along this chain, so Boolean.valueOf always gives the
    // parent TRUE or FALSE from this class, never null.
    super(TransactionType.DebitSale, amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, customerMail,
            customerNumber, cardAVSRequested, customerCountry, Boolean.valueOf(gratuity));
    // Only an explicit caller of this overload can store null here; the shorter overloads pass
    // UCIFormat.Unknown, and writeToParcel maps null to Unknown.
    this.uciFormat = uciFormat;
  }
  
  public Card getCard() {
    return card;
  }

  public void setCard(Card card) {
    this.card = card;
  }
  
  public UCIFormat getUCIFormat() {
    return uciFormat;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int describeContents() {
    // No file descriptors are flattened into the parcel, so no CONTENTS_FILE_DESCRIPTOR bit is
    // reported.
    return 0;
  }

  /* (non-Javadoc)
   * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
   */
  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    // The parent's data must come first because the Parcel constructor calls super(in) before
    // reading the card and the format; any other order would misalign every later read.
    super.writeToParcel(dest, flags);
    dest.writeParcelable(card, flags);
    // Writes the enum by name and substitutes Unknown for null, so the reader's valueOf always
    // receives a constant name. For example, a request built with a null format comes back from a
    // parcel with UCIFormat.Unknown rather than null.
    dest.writeString((uciFormat == null ? UCIFormat.Unknown : uciFormat).name());
  }
  
  /**
   * Android rebuilds parceled objects through the class's static CREATOR. Declaring one here makes
   * unparceling yield this subclass with its card and format, not the parent type.
   */
  public static final Parcelable.Creator<DebitSaleTransactionRequest> CREATOR = new Parcelable.Creator<DebitSaleTransactionRequest>() {
    @Override
    public DebitSaleTransactionRequest createFromParcel(final Parcel in) {
      return new DebitSaleTransactionRequest(in);
    }

    @Override
    public DebitSaleTransactionRequest[] newArray(final int size) {
      return new DebitSaleTransactionRequest[size];
    }
  };

  /**
   * Reads the fields in the same order as {@link #writeToParcel(Parcel, int)} writes them.
   * @param in the parcel to read from
   */
  protected DebitSaleTransactionRequest(Parcel in) {
    super(in);
    // The Card class loader lets the parcel locate the nested object's creator. A card that was
    // null when written is restored as null.
    card = in.readParcelable(Card.class.getClassLoader());
    // Enum.valueOf throws IllegalArgumentException for a name that matches no constant, so this
    // relies on the writer above always storing a real constant name.
    uciFormat = UCIFormat.valueOf(in.readString());
  }
}
