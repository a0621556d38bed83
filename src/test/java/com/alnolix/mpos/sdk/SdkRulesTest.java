package com.alnolix.mpos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alnolix.mpos.sdk.callbacks.DeviceSetupCallback;
import com.alnolix.mpos.sdk.constants.ProgressMessage;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.request.CashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.VoidTransactionRequest;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** The rules and error paths the SDK's jobs rest on. */
public class SdkRulesTest extends SdkTestBase {

    @Test
    public void inputParameterValidationRefusesBadArguments() {
        assertThrows(IllegalArgumentException.class, () -> sdk.initialize(context, "app-key", USER, PASSWORD, 9999, 60000));
        assertThrows(IllegalArgumentException.class, () -> sdk.initialize(context, "app-key", USER, PASSWORD, 10000, 60001));
        assertEquals(0, code(b -> sdk.ping(b::set)));
        assertThrows(IllegalArgumentException.class, () -> sdk.ping(null));
        assertThrows(IllegalArgumentException.class, () -> sdk.payment().processCreditSaleTransactionWithCardReader(null, new Recorder()));
        assertThrows(IllegalArgumentException.class, () -> sdk.payment().processCashTransaction(new CashSaleTransactionRequest(usd(1), false), null));
        assertThrows(IllegalArgumentException.class, () -> sdk.storeAndForward().uploadStoredTransaction(null, new Recorder()));
        assertThrows(IllegalArgumentException.class, () -> sdk.user().getTransactionsSummary(null, "2030-01-01", (e, s) -> { }));
        assertThrows(IllegalArgumentException.class, () -> sdk.device().setDeviceTypes(Collections.<DeviceType>emptyList()));
        assertThrows(IllegalArgumentException.class, () -> sdk.device().setDeviceTypes(Arrays.asList(DeviceType.G4x, DeviceType.MOBY3000)));
        assertThrows(IllegalArgumentException.class, () -> sdk.device().waitForCardRemoval(66, e -> { }));
    }

    @Test
    public void readerOperationsNeedAConnectedReader() {
        sdk.device().setDeviceType(DeviceType.RP450c);
        sdk.release();
        until(() -> !sdk.device().connected());
        assertThrows(IllegalStateException.class, () -> sdk.device().setup((DeviceSetupCallback) e -> { }));
        sdk.initialize(context, "app-key", USER, PASSWORD);
        login();
        assertEquals(Integer.valueOf(6001), pay(r -> sdk.payment().processCreditSaleTransactionWithCardReader(new CreditSaleTransactionRequest(usd(100), false), r)).code);
    }

    @Test
    public void credentialsAndSessionAreChecked() {
        assertEquals(2013, code(b -> sdk.user().login(USER, "wrong", b::set)));
        assertEquals(2013, code(b -> sdk.storeAndForward().loginOffline("someone", PASSWORD, b::set)));
        login();
        assertEquals(2013, code(b -> sdk.user().changePassword("wrong", "n3w", b::set)));
        assertEquals(0, code(b -> sdk.user().logOff(b::set)));
        assertEquals(4995, code(b -> sdk.user().refreshUserSession(b::set)));
        assertEquals(Integer.valueOf(4995), pay(r -> sdk.payment().processCashTransaction(new CashSaleTransactionRequest(usd(100), false), r)).code);
    }

    @Test
    public void unknownTransactionIdsAreRefused() {
        login();
        assertEquals(2400, code(b -> sdk.user().getTransactionDetails("no-such-id", b::set)));
        assertEquals(2400, code(b -> sdk.user().sendEmailReceipt(null, "rider@mail.test", b::set)));
        assertEquals(Integer.valueOf(2400), pay(r -> sdk.payment().processVoidTransaction(new VoidTransactionRequest("no-such-id", null, null, null), r)).code);
        assertEquals(Integer.valueOf(2400), pay(r -> sdk.payment().processCreditRefundTransaction(new CreditRefundTransactionRequest("no-such-id", usd(1), null, null), r)).code);
        assertEquals(Integer.valueOf(2400), pay(r -> sdk.storeAndForward().uploadStoredTransaction("no-such-client-id", r)).code);
    }

    @Test
    public void voidsRefundsAndCompletionsFollowTheOriginal() {
        login();
        connectReader();
        String sale = pay(r -> sdk.payment().processCreditSaleTransactionWithCardReader(new CreditSaleTransactionRequest(usd(1000), false), r)).response.getTransactionId();
        assertEquals(Integer.valueOf(4990), pay(r -> sdk.payment().processCreditRefundTransaction(new CreditRefundTransactionRequest(sale, usd(1001), null, null), r)).code);
        assertEquals(Integer.valueOf(0), pay(r -> sdk.payment().processCreditVoidTransaction(new CreditSaleVoidTransactionRequest(sale, null, null), r)).code);
        assertEquals(Integer.valueOf(4940), pay(r -> sdk.payment().processCreditVoidTransaction(new CreditSaleVoidTransactionRequest(sale, null, null), r)).code);
        assertEquals(Integer.valueOf(4940), pay(r -> sdk.payment().processCreditRefundTransaction(new CreditRefundTransactionRequest(sale, usd(100), null, null), r)).code);

        String auth = pay(r -> sdk.payment().processCreditAuthTransactionWithCardReader(new CreditAuthTransactionRequest(usd(500), false), r)).response.getTransactionId();
        assertEquals(Integer.valueOf(2300), pay(r -> sdk.payment().processCreditVoidTransaction(new CreditSaleVoidTransactionRequest(auth, null, null), r)).code);
        CreditAuthCompleteTransactionRequest complete = new CreditAuthCompleteTransactionRequest(auth, usd(550), null, null, null, null);
        assertEquals(Integer.valueOf(0), pay(r -> sdk.payment().processCreditAuthCompleteTransaction(complete, r)).code);
        assertEquals(Integer.valueOf(4940), pay(r -> sdk.payment().processCreditAuthCompleteTransaction(complete, r)).code);
    }

    @Test
    public void cardsAreCheckedAndDeclinedOverTheirLimit() {
        login();
        connectReader();
        Card badNumber = new Card("4111111111111112", "1230", null, null, POSEntryMode.Keyed);
        Card expired = new Card("4111111111111111", "0120", null, null, POSEntryMode.Keyed);
        assertEquals(Integer.valueOf(4991), pay(r -> sdk.payment().processKeyedTransaction(new KeyedCardSaleTransactionRequest(badNumber, usd(100), false), r)).code);
        assertEquals(Integer.valueOf(4991), pay(r -> sdk.payment().processKeyedTransaction(new KeyedCardSaleTransactionRequest(expired, usd(100), false), r)).code);
        Recorder declined = pay(r -> sdk.payment().processCreditSaleTransactionWithCardReader(new CreditSaleTransactionRequest(usd(500001), false), r));
        assertEquals(Integer.valueOf(4940), declined.code);
        assertEquals(TransactionResponseCode.Declined, declined.response.getTransactionResponseCode());
    }

    @Test
    public void abortAndPendingReversals() {
        login();
        connectReader();
        Recorder selecting = new Recorder();
        sdk.payment().processDebitSaleTransactionWithCardReader(new DebitSaleTransactionRequest(usd(300), null, null, null, null), selecting);
        until(() -> selecting.selection != null);
        sdk.payment().abortTransaction();
        assertEquals(Integer.valueOf(4945), selecting.await().code);
        assertNull(selecting.response);
        assertFalse(sdk.payment().hasPendingTransactions());

        abortedSale(new CreditSaleTransactionRequest(usd(400), false));
        assertTrue(sdk.payment().hasPendingTransactions());
        sdk.payment().ignorePendingReversalsBeforeNextTransaction();
        Recorder next = pay(r -> sdk.payment().processCashTransaction(new CashSaleTransactionRequest(usd(100), false), r));
        assertFalse(next.progress.contains(ProgressMessage.SendingReversal));

        abortedSale(new CreditSaleTransactionRequest(usd(400), false));
        Recorder after = pay(r -> sdk.payment().processCashTransaction(new CashSaleTransactionRequest(usd(100), false), r));
        assertTrue(after.progress.contains(ProgressMessage.SendingReversal));
        assertFalse(sdk.payment().hasPendingTransactions());
    }
}
