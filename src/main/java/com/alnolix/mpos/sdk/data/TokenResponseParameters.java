package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 * Result of a tokenization request.
 */
public class TokenResponseParameters implements Parcelable {

    private final String tokenIdentifier;
    private final String tokenSource;

    /**
     * Details of the source of the token. Linked with the tokenSource.
     */
    @Nullable
    private final String tokenSourceData;

    /**
     * The result of the tokenization request.
     */
    private final TokenResponseCode tokenResponseCode;

    /**
     * Token fee in cents
     */
    private final Integer tokenFeeInCents;

    /**
     * TokenResponseParameters constructor
     *
     * @param tokenResponseCode The result of the tokenization request
     * @param tokenIdentifier   The token id
     * @param tokenSource       Identifies the source of the token
     * @param tokenSourceData   Details of the source of the token. Linked with the tokenSource.
     * @param tokenFeeInCents   Token fee in cents
     */
    public TokenResponseParameters(TokenResponseCode tokenResponseCode,
                                   String tokenIdentifier,
                                   String tokenSource,
                                   String tokenSourceData,
                                   Integer tokenFeeInCents) {
        this.tokenResponseCode = tokenResponseCode;
        this.tokenIdentifier = tokenIdentifier;
        this.tokenSource = tokenSource;
        this.tokenSourceData = tokenSourceData;
        this.tokenFeeInCents = tokenFeeInCents;
    }

    public String getTokenIdentifier() {
        return tokenIdentifier;
    }

    public String getTokenSource() {
        return tokenSource;
    }

    @Nullable
    public String getTokenSourceData() {
        return tokenSourceData;
    }

    public TokenResponseCode getTokenResponseCode() {
        return tokenResponseCode;
    }

    public Integer getTokenFeeInCents() {
        return tokenFeeInCents;
    }

    /**
     * Result code of a tokenization request
     */
    public enum TokenResponseCode {
        /**
         * Successful tokenization response
         */
        Approved,
        /**
         * Tokenization was declined.
         */
        Declined,
        /**
         * Error
         */
        Error,
        /**
         * A communication issue caused the request to fail.
         */
        CommunicationError,
        /**
         * No response code.
         */
        Unknown
    }

    @Override
    public String toString() {
        return "TokenResponseParameters{" +
                "\n tokenIdentifier='" + tokenIdentifier + '\'' +
                "\n tokenSource='" + tokenSource + '\'' +
                "\n tokenSourceData='" + tokenSourceData + '\'' +
                "\n tokenResponseCode=" + tokenResponseCode +
                "'\n tokenFeeInCents='" + tokenFeeInCents + '\'' +
                '}';
    }

    protected TokenResponseParameters(Parcel in) {
        tokenIdentifier = in.readString();
        tokenSource = in.readString();
        tokenSourceData = in.readString();
        tokenFeeInCents = (Integer) in.readValue(Integer.class.getClassLoader());
        tokenResponseCode = TokenResponseCode.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tokenIdentifier);
        dest.writeString(tokenSource);
        dest.writeString(tokenSourceData);
        dest.writeValue(tokenFeeInCents);
        dest.writeString(tokenResponseCode.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TokenResponseParameters> CREATOR = new Creator<TokenResponseParameters>() {
        @Override
        public TokenResponseParameters createFromParcel(Parcel in) {
            return new TokenResponseParameters(in);
        }

        @Override
        public TokenResponseParameters[] newArray(int size) {
            return new TokenResponseParameters[size];
        }
    };
}
