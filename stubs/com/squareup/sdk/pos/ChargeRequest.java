/*
 * Stand-in for the Square Point of Sale charge request and its results (a billing app's SDK, not
 * served): what the payment screen builds and reads.
 */
package com.squareup.sdk.pos;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class ChargeRequest {

    /**
     * Only CARD exists in this stub, unlike the Square Point of Sale SDK, whose TenderType also
     * offers CASH among other tenders.
     */
    public enum TenderType {
        CARD
    }

    /**
     * This stub has just two codes, while the SDK's ErrorCode has more, such as
     * TRANSACTION_CANCELED for a charge cancelled in Point of Sale.
     */
    public enum ErrorCode {
        NOT_INSTALLED,
        TRANSACTION_ALREADY_IN_PROGRESS
    }

    public final int amount;
    public final CurrencyCode currencyCode;
    public final String requestMetadata;
    public final String note;
    public final long autoReturnMillis;
    public final Set<TenderType> tenderTypes;

    private ChargeRequest(Builder builder) {
        amount = builder.amount;
        currencyCode = builder.currencyCode;
        requestMetadata = builder.requestMetadata;
        note = builder.note;
        autoReturnMillis = builder.autoReturnMillis;
        tenderTypes = Collections.unmodifiableSet(builder.tenderTypes);
    }

    public static final class Builder {
        private final int amount;
        private final CurrencyCode currencyCode;
        private String requestMetadata;
        private String note;
        private long autoReturnMillis;
        private Set<TenderType> tenderTypes = EnumSet.allOf(TenderType.class);

        public Builder(int amount, CurrencyCode currencyCode) {
            this.amount = amount;
            this.currencyCode = currencyCode;
        }

        public Builder requestMetadata(String requestMetadata) {
            this.requestMetadata = requestMetadata;
            return this;
        }

        public Builder autoReturn(long timeout, TimeUnit unit) {
            autoReturnMillis = unit.toMillis(timeout);
            return this;
        }

        public Builder note(String note) {
            this.note = note;
            return this;
        }

        public Builder restrictTendersTo(TenderType... types) {
            tenderTypes = EnumSet.copyOf(Arrays.asList(types));
            return this;
        }

        public ChargeRequest build() {
            return new ChargeRequest(this);
        }
    }

    public static final class Success {
        public final String clientTransactionId;

        public Success(String clientTransactionId) {
            this.clientTransactionId = clientTransactionId;
        }
    }

    public static final class Error {
        public final ErrorCode code;
        public final String debugDescription;

        public Error(ErrorCode code, String debugDescription) {
            this.code = code;
            this.debugDescription = debugDescription;
        }
    }
}
