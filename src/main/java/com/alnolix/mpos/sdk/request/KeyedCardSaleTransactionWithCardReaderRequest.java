/*
 * Builds a credit sale request whose card data is to be entered on the card reader, so it carries
 * no Card. Instead it holds flags for whether the card CVV and the card AVS are requested, a UCI
 * format and a card-present flag. Each shorter constructor supplies defaults for the trailing
 * arguments and calls a longer overload, ending in the full constructor that fixes the type to
 * CreditSale. There are two AVS flags: avsRequested goes to the parent request, while
 * cardAVSRequested is stored here, and the two are set independently. Parceling appends the four
 * fields after the parent's data, and the Parcel constructor reads them back in the same order via
 * CREATOR.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;

/**
 * Request for a keyed credit sale transaction entered through the card reader.
 */
public class KeyedCardSaleTransactionWithCardReaderRequest extends TokenizableSaleTransactionRequest {
  /**
   * TRUE by default through the shorter overloads. Only the three overloads that take
   * cardCVVRequested can set it otherwise, and they can also set it to null.
   */
  private final Boolean cardCvvRequested;
  /**
   * Independent of the avsRequested value given to the parent; FALSE by default through the
   * shorter overloads.
   */
  private final Boolean cardAvsRequested;
  /**
   * UCIFormat.Unknown unless a caller passes a format. Null is possible only through the two
   * longest overloads, and it is parceled as Unknown.
   */
  private final UCIFormat uciFormat;
  /**
   * FALSE unless the full constructor is used; a null given there is kept as null, including
   * across a parcel.
   */
  private final Boolean cardPresent;

  /**
   * Creates a request from the amount; the other fields are left empty.
   * @param amount of the transaction
   * @param gratuity the gratuity flag
   */
  public KeyedCardSaleTransactionWithCardReaderRequest(@NonNull final Amount amount, @Nullable final Boolean gratuity) {
    // Ten nulls plus gratuity make twelve arguments, landing on the overload that takes gratuity.
    // The defaults that result are cardAVSRequested FALSE, cardCVVRequested TRUE, format Unknown
    // and cardPresent FALSE. For example, (amount, Boolean.TRUE) gives gratuity TRUE with no
    // products and no tokenization parameters.
    this(amount, null, null, null, null, null, null, null, null, null, null, gratuity);
  }

  public KeyedCardSaleTransactionWithCardReaderRequest(@NonNull final Amount amount, @Nullable final List<Product> products,
                                                       @Nullable final String merchantNumber, @Nullable final String description,
                                                       @Nullable final String extAccountNumber, @Nullable final String extOrderNumber) {
    // Customer mail, customer number and the parent's AVS flag default to null.
    this(amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, null, null, null);
  }
  
  public KeyedCardSaleTransactionWithCardReaderRequest(@NonNull final Amount amount, @Nullable final List<Product> products,
                                                       @Nullable final String merchantNumber, @Nullable final String description,
                                                       @Nullable final String extAccountNumber, @Nullable final String extOrderNumber,
                                                       @Nullable final String customerMail, @Nullable final String customerNumber,
                                                       @Nullable final Boolean avsRequested) {
    // Passes no tokenization parameters; the cast only gives the null literal its parameter type.
    this(amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, customerMail, customerNumber, avsRequested
            , (TokenRequestParameters) null);
  }

  public KeyedCardSaleTransactionWithCardReaderRequest(@NonNull final Amount amount, @Nullable final List<Product> products,
                                                       @Nullable final String merchantNumber, @Nullable final String description,
                                                       @Nullable final String extAccountNumber, @Nullable final String extOrderNumber,
                                                       @Nullable final String customerMail, @Nullable final String customerNumber,
                                                       @Nullable final Boolean avsRequested,
                                                       @Nullable final TokenRequestParameters tokenRequestParams) {
    // The customer country defaults to null.
    this(amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, customerMail, customerNumber, avsRequested
            , tokenRequestParams, null);
  }

  public KeyedCardSaleTransactionWithCardReaderRequest(@NonNull final Amount amount, @Nullable final List<Product> products,
                                                       @Nullable final String merchantNumber, @Nullable final String description,
                                                       @Nullable final String extAccountNumber, @Nullable final String extOrderNumber,
                                                       @Nullable final String customerMail, @Nullable final String customerNumber,
                                                       @Nullable final Boolean avsRequested,
                                                       @Nullable final TokenRequestParameters tokenRequestParams,
                                                       @Nullable final String customerCountry) {
    // This step fills three arguments at once (gratuity FALSE, cardAVSRequested FALSE,
    // cardCVVRequested TRUE) and jumps past the gratuity overload to the one taking card CVV. The
    // end result matches passing gratuity FALSE to the next overload.
    this(amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, customerMail, customerNumber, avsRequested
            , tokenRequestParams, customerCountry, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE);
  }

  public KeyedCardSaleTransactionWithCardReaderRequest(@NonNull final Amount amount, @Nullable final List<Product> products,
                                                       @Nullable final String merchantNumber, @Nullable final String description,
                                                       @Nullable final String extAccountNumber, @Nullable final String extOrderNumber,
                                                       @Nullable final String customerMail, @Nullable final String customerNumber,
                                                       @Nullable final Boolean avsRequested,
                                                       @Nullable final TokenRequestParameters tokenRequestParams,
                                                       @Nullable final String customerCountry, @Nullable final Boolean gratuity) {
    // Card AVS defaults to FALSE and card CVV to TRUE, so a request built without these arguments
    // asks for the CVV but not the card AVS.
    this(amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, customerMail, customerNumber, avsRequested
            , tokenRequestParams, customerCountry, gratuity, Boolean.FALSE, Boolean.TRUE);
  }

  public KeyedCardSaleTransactionWithCardReaderRequest(@NonNull final Amount amount, @Nullable final List<Product> products,
                                                       @Nullable final String merchantNumber, @Nullable final String description,
                                                       @Nullable final String extAccountNumber, @Nullable final String extOrderNumber,
                                                       @Nullable final String customerMail, @Nullable final String customerNumber,
                                                       @Nullable final Boolean avsRequested,
                                                       @Nullable final TokenRequestParameters tokenRequestParams,
                                                       @Nullable final String customerCountry, @Nullable final Boolean gratuity,
                                                       @Nullable final Boolean cardAVSRequested) {
    // Card CVV defaults to TRUE.
    this(amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, customerMail, customerNumber, avsRequested
            , tokenRequestParams, customerCountry, gratuity, cardAVSRequested, Boolean.TRUE);
  }

  public KeyedCardSaleTransactionWithCardReaderRequest(@NonNull final Amount amount, @Nullable final List<Product> products,
                                                       @Nullable final String merchantNumber, @Nullable final String description,
                                                       @Nullable final String extAccountNumber, @Nullable final String extOrderNumber,
                                                       @Nullable final String customerMail, @Nullable final String customerNumber,
                                                       @Nullable final Boolean avsRequested,
                                                       @Nullable final TokenRequestParameters tokenRequestParams,
                                                       @Nullable final String customerCountry, @Nullable final Boolean gratuity,
                                                       @Nullable final Boolean cardAVSRequested, @Nullable final Boolean cardCVVRequested) {
    // The format defaults to UCIFormat.Unknown rather than null.
    this(amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, customerMail, customerNumber, avsRequested
            , tokenRequestParams, customerCountry, gratuity, cardAVSRequested, cardCVVRequested, UCIFormat.Unknown);
  }

  public KeyedCardSaleTransactionWithCardReaderRequest(@NonNull final Amount amount, @Nullable final List<Product> products,
                                                       @Nullable final String merchantNumber, @Nullable final String description,
                                                       @Nullable final String extAccountNumber, @Nullable final String extOrderNumber,
                                                       @Nullable final String customerMail, @Nullable final String customerNumber,
                                                       @Nullable final Boolean avsRequested,
                                                       @Nullable final TokenRequestParameters tokenRequestParams,
                                                       @Nullable final String customerCountry, @Nullable final Boolean gratuity,
                                                       @Nullable final Boolean cardAVSRequested, @Nullable final Boolean cardCVVRequested,
                                                       @Nullable final UCIFormat uciFormat) {
    // cardPresent defaults to FALSE, so only the full constructor can leave it null or set it
    // TRUE.
    this(amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, customerMail, customerNumber, avsRequested
            , tokenRequestParams, customerCountry, gratuity, cardAVSRequested, cardCVVRequested, uciFormat, Boolean.FALSE);
  }

  /**
   * Creates a request with all the fields.
   *
   * @param amount             of the transaction
   * @param products           the products of the transaction
   * @param merchantNumber     merchant number
   * @param description        a short text describing the transaction
   * @param extAccountNumber   the external account number
   * @param extOrderNumber     the external order number
   * @param customerMail       customer's mail
   * @param customerNumber     customer's number
   * @param avsRequested       the AVS flag passed to the base request
   * @param tokenRequestParams tokenization parameters, may be null
   * @param customerCountry    customer's country
   * @param gratuity           the gratuity flag
   * @param cardAVSRequested   whether the card AVS is requested
   * @param cardCVVRequested   whether the card CVV is requested
   * @param uciFormat          the UCI format
   * @param cardPresent        whether the card is present
   */
  public KeyedCardSaleTransactionWithCardReaderRequest(@NonNull final Amount amount, @Nullable final List<Product> products,
                                                       @Nullable final String merchantNumber, @Nullable final String description,
                                                       @Nullable final String extAccountNumber, @Nullable final String extOrderNumber,
                                                       @Nullable final String customerMail, @Nullable final String customerNumber,
                                                       @Nullable final Boolean avsRequested,
                                                       @Nullable final TokenRequestParameters tokenRequestParams,
                                                       @Nullable final String customerCountry, @Nullable final Boolean gratuity,
                                                       @Nullable final Boolean cardAVSRequested, @Nullable final Boolean cardCVVRequested,
                                                       @Nullable final UCIFormat uciFormat, @Nullable final Boolean cardPresent) {
    // The parent receives avsRequested, not cardAVSRequested; the transaction type is always
    // CreditSale for this class.
    super(TransactionType.CreditSale, amount, products, merchantNumber, description, extAccountNumber, extOrderNumber, customerMail,
            customerNumber, avsRequested, tokenRequestParams, customerCountry, gratuity);
    // Each flag is stored exactly as passed, so a null given to the full constructor survives,
    // although the shorter overloads never produce one.
    this.cardCvvRequested = cardCVVRequested;
    this.cardAvsRequested = cardAVSRequested;
    this.uciFormat = uciFormat;
    this.cardPresent = cardPresent;
  }

  /**
   * Returns the boxed flag; it is null only when a longer overload was explicitly given null.
   */
  public Boolean isCardCVVRequested() {
    return cardCvvRequested;
  }
  
  /**
   * Reports the card AVS flag held here, not the avsRequested value handed to the parent.
   */
  public Boolean isCardAVSRequested() {
    return cardAvsRequested;
  }
  
  public UCIFormat getUCIFormat() {
    return uciFormat;
  }
  
  public Boolean isCardPresent() { return cardPresent; }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int describeContents() {
    // No file descriptors are written, so no CONTENTS_FILE_DESCRIPTOR bit is reported.
    return 0;
  }

  /* (non-Javadoc)
   * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
   */
  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    // The parent's data must come first because the Parcel constructor calls super(in) before
    // reading the fields below.
    super.writeToParcel(dest, flags);
    // CVV is written before AVS. The reader must use the same order, because both are Booleans and
    // a swap would exchange the flags without any error.
    dest.writeValue(cardCvvRequested);
    dest.writeValue(cardAvsRequested);
    // Null becomes Unknown, so the reader's valueOf always gets a constant name; a request built
    // with a null format comes back with Unknown.
    dest.writeString((uciFormat == null ? UCIFormat.Unknown : uciFormat).name());
    // writeValue tags the value with its type, so a null flag is stored as a null marker and
    // restored as null.
    dest.writeValue(cardPresent);
  }
  
  /**
   * Android rebuilds parceled objects through this static CREATOR; declaring it here makes
   * unparceling yield this subclass and its flags.
   */
  public static final Parcelable.Creator<KeyedCardSaleTransactionWithCardReaderRequest> CREATOR = new Parcelable.Creator<KeyedCardSaleTransactionWithCardReaderRequest>() {
    @Override
    public KeyedCardSaleTransactionWithCardReaderRequest createFromParcel(final Parcel in) {
      return new KeyedCardSaleTransactionWithCardReaderRequest(in);
    }

    @Override
    public KeyedCardSaleTransactionWithCardReaderRequest[] newArray(final int size) {
      return new KeyedCardSaleTransactionWithCardReaderRequest[size];
    }
  };

  /**
   * Reads the fields in the same order as {@link #writeToParcel(Parcel, int)} writes them.
   * @param in the parcel to read from
   */
  protected KeyedCardSaleTransactionWithCardReaderRequest(Parcel in) {
    super(in);
    // Read CVV then AVS to mirror the writer; the casts match because the writer only stores
    // Booleans or null in these slots.
    cardCvvRequested = (Boolean) in.readValue(Boolean.class.getClassLoader());
    cardAvsRequested = (Boolean) in.readValue(Boolean.class.getClassLoader());
    // Enum.valueOf throws for a name that is not a constant; the writer avoids that by always
    // storing a real constant name.
    uciFormat = UCIFormat.valueOf(in.readString());
    // Read last, in step with the writer, which keeps a null card-present flag as null.
    cardPresent = (Boolean) in.readValue(Boolean.class.getClassLoader());
  }
}
