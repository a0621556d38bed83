/*
 * Runs under Robolectric and calls the SDK's callback-style methods through lambdas that pass
 * b::set as the callback to helpers of SdkTestBase. code(...) yields an int, compared with 0 on
 * success and with other codes on expected failures. call(...) yields an array whose elements are
 * cast to the expected result types, and pay(...) yields a Recorder holding a payment's code,
 * progress and response. Most tests begin with login(), and the card-reader tests also call
 * connectReader(). Amounts are given in cents through usd(...).
 */
package com.alnolix.mpos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Parcel;
import android.webkit.WebView;

import com.alnolix.mpos.sdk.callbacks.DeviceSetupWithProgressCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateFirmwareCallback;
import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.CardVerificationMethod;
import com.alnolix.mpos.sdk.constants.FirmwareUpdateAction;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.ProgressMessage;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.EmailReceiptInfo;
import com.alnolix.mpos.sdk.data.InvoiceHistorySummary;
import com.alnolix.mpos.sdk.data.PendingTransaction;
import com.alnolix.mpos.sdk.data.StoredTransactionSummary;
import com.alnolix.mpos.sdk.data.TransactionHistoryDetail;
import com.alnolix.mpos.sdk.data.TransactionHistorySummary;
import com.alnolix.mpos.sdk.data.TransactionQuery;
import com.alnolix.mpos.sdk.data.TransactionQueryBuilder;
import com.alnolix.mpos.sdk.data.TransactionsSummary;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.alnolix.mpos.sdk.jni.FirmwareDownloadCallback;
import com.alnolix.mpos.sdk.request.CashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardVoidTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.alnolix.mpos.sdk.utils.URLConnectionImpl;
import com.sun.net.httpserver.HttpServer;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One test for each of the SDK's jobs, through its public calls as a caller makes them. */
public class SdkJobsTest extends SdkTestBase {

    @Test
    public void lifecycle_pingAnswersUntilReleased() {
        // The second ping is made only after call has returned for release, and it then yields
        // 4981 instead of 0.
        sdk.setLogging(true);
        assertEquals("1.9.0.9", sdk.getVersion());
        assertEquals(0, code(b -> sdk.ping(b::set)));
        call(b -> sdk.release(b::set));
        assertEquals(4981, code(b -> sdk.ping(b::set)));
    }

    @Test
    public void user_loginTermsEmailPasswordAndLogoff() {
        // Element 1 of call's result is the UserProfile, and a session token on it shows the login
        // succeeded.
        UserProfile profile = (UserProfile) call(b -> sdk.user().login(USER, PASSWORD, b::set))[1];
        assertNotNull(profile.getSession().getSessionToken());
        assertEquals(0, code(b -> sdk.user().acceptTermsAndConditions(b::set)));
        assertEquals(0, code(b -> sdk.user().setUserEmail("driver7@fleet.test", b::set)));
        // Refreshing fetches the profile again, so the terms flag and primary email reflect the
        // two calls just made.
        profile = (UserProfile) call(b -> sdk.user().refreshUserSession(b::set))[1];
        assertFalse(profile.getUserInfo().getAccountFlags().isAcceptTermsAndConditionsRequired());
        assertEquals("driver7@fleet.test", profile.getUserInfo().getPrimaryEmail());
        assertEquals(0, code(b -> sdk.user().forgotPassword("driver7@fleet.test", b::set)));
        assertEquals(0, code(b -> sdk.user().getProcessorInfo(b::set)));
        // The password changes here; after logOff, the old password yields 2013 and the new one 0,
        // so these last lines must keep their order.
        assertEquals(0, code(b -> sdk.user().changePassword(PASSWORD, "n3w", b::set)));
        assertEquals(0, code(b -> sdk.user().logOff(b::set)));
        assertEquals(2013, code(b -> sdk.user().login(USER, PASSWORD, b::set)));
        assertEquals(0, code(b -> sdk.user().login(USER, "n3w", b::set)));
    }

    @Test
    public void payments_readerSaleDebitSelectionKeyedAuthCompletionAndRefund() {
        login();
        connectReader();
        // 1250 cents is authorized as 1250, and the progress messages must include both the
        // insert-card prompt and the card-removed notice.
        Recorder sale = pay(r -> sdk.payment().processCreditSaleTransactionWithCardReader(new CreditSaleTransactionRequest(usd(1250), false), r));
        assertEquals(Integer.valueOf(0), sale.code);
        assertTrue(sale.progress.containsAll(Arrays.asList(ProgressMessage.PleaseInsertCard, ProgressMessage.CardRemoved)));
        assertEquals(Integer.valueOf(1250), sale.response.getAuthorizedAmount());
        assertEquals("************1111", sale.response.getRedactedCardNumber());
        assertEquals(CardType.VISA, sale.response.getCardType());
        assertEquals(POSEntryMode.ContactEMV, sale.response.getPosEntryMode());

        // Started without pay because it stops for application selection: the test polls until the
        // Recorder holds the selection callback, checks that two applications were offered,
        // answers with the second, then awaits the end.
        Recorder debit = new Recorder();
        sdk.payment().processDebitSaleTransactionWithCardReader(new DebitSaleTransactionRequest(usd(800), null, null, null, null), debit);
        until(() -> debit.selection != null);
        assertEquals(2, debit.applications.size());
        debit.selection.done(debit.applications.get(1));
        assertEquals(Integer.valueOf(0), debit.await().code);
        assertEquals(CardVerificationMethod.Pin, debit.response.getCardVerificationMethod());

        // A keyed card number beginning 5454 is reported as MasterCard.
        Card card = new Card("5454545454545454", "1230", null, "123", POSEntryMode.Keyed);
        Recorder keyed = pay(r -> sdk.payment().processKeyedTransaction(new KeyedCardSaleTransactionRequest(card, usd(300), false), r));
        assertEquals(Integer.valueOf(0), keyed.code);
        assertEquals(CardType.MasterCard, keyed.response.getCardType());

        Recorder auth = pay(r -> sdk.payment().processCreditAuthTransactionWithCardReader(new CreditAuthTransactionRequest(usd(2000), false), r));
        // Completes the auth by its transaction id for 2300 cents, more than the 2000 authorized,
        // and the completion reports 2300 authorized.
        Recorder completion = pay(r -> sdk.payment().processCreditAuthCompleteTransaction(
                new CreditAuthCompleteTransactionRequest(auth.response.getTransactionId(), usd(2300), null, null, null, null), r));
        assertEquals(Integer.valueOf(0), completion.code);
        assertEquals(Integer.valueOf(2300), completion.response.getAuthorizedAmount());

        // A partial refund of 250 cents against the 1250-cent sale, found by the sale's
        // transaction id, comes back typed CreditRefund.
        Recorder refund = pay(r -> sdk.payment().processCreditRefundTransaction(
                new CreditRefundTransactionRequest(sale.response.getTransactionId(), usd(250), null, null), r));
        assertEquals(Integer.valueOf(0), refund.code);
        assertEquals(TransactionType.CreditRefund, refund.response.getTransactionType());
    }

    @Test
    public void pending_abortedAfterAuthorizationIsPendingUntilReversed() {
        login();
        connectReader();
        CreditSaleTransactionRequest request = new CreditSaleTransactionRequest(usd(700), false);
        // abortedSale yields 4945, and the aborted sale is then counted as pending.
        assertEquals(Integer.valueOf(4945), abortedSale(request).code);
        assertTrue(sdk.payment().hasPendingTransactions());
        List<PendingTransaction> pending = (List<PendingTransaction>) call(b -> sdk.payment().getPendingTransactions(b::set))[0];
        assertEquals(1, pending.size());
        // The pending entry is matched to the request by the client transaction id the request
        // carries, and by its 700 cents.
        assertEquals(request.getClientTransactionId(), pending.get(0).getClientTransactionId());
        assertEquals(Integer.valueOf(700), pending.get(0).getTotalAmount());
        assertEquals(0, code(b -> sdk.payment().reverseAllPendingTransactions(b::set)));
        assertFalse(sdk.payment().hasPendingTransactions());
    }

    @Test
    public void history_queryDetailsInvoicesAndSummary() {
        login();
        // Both dates are formatted in UTC, and yesterday is now minus 86400000 ms, exactly 24
        // hours.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US) {{ setTimeZone(TimeZone.getTimeZone("UTC")); }};
        String today = day.format(new Date()), yesterday = day.format(new Date(System.currentTimeMillis() - 86400000L));
        // Read before the two sales, so the final checks compare against it whatever else was
        // recorded today.
        TransactionsSummary before = (TransactionsSummary) call(b -> sdk.user().getTransactionsSummary(today, today, b::set))[1];
        // A unique invoice id, which the history helper adds to every query, keeps other
        // transactions out of each result.
        String invoice = "INV-" + System.nanoTime();
        List<String> ids = new ArrayList<>();
        for (int cents : new int[] {900, 400}) ids.add(pay(r -> sdk.payment().processCashTransaction(
                new CashSaleTransactionRequest(usd(cents), null, null, null, null, null, null, invoice, true), r)).response.getTransactionId());

        // Sets the invoice on the given builder, runs the history query and collects the
        // transaction ids from element 2 of call's result, in the order returned.
        Function<TransactionQueryBuilder, List<String>> history = query -> {
            List<String> found = new ArrayList<>();
            for (TransactionHistorySummary s : (List<TransactionHistorySummary>) call(b -> sdk.user().getTransactionHistory(
                    query.setInvoiceId(invoice).createQueryCriteria(), b::set))[2]) found.add(s.getTransactionId());
            return found;
        };
        // Both sales match, in the order they were made, since ids was filled in that order.
        assertEquals(ids, history.apply(new TransactionQueryBuilder().setTransactionTypes(Arrays.asList(TransactionType.CashSale)).setPastDays(1)));
        assertEquals(new ArrayList<>(), history.apply(new TransactionQueryBuilder().setStartDate(yesterday).setEndDate(yesterday)));
        // Only the 400-cent sale matches, and it is found under CardType.Unknown, so the VISA
        // filter on the next line finds nothing.
        assertEquals(ids.subList(1, 2), history.apply(new TransactionQueryBuilder().setStartDate(today).setEndDate(today)
                .setAuthAmountInCents(400).setCardTypes(Arrays.asList(CardType.Unknown))));
        assertEquals(new ArrayList<>(), history.apply(new TransactionQueryBuilder().setCardTypes(Arrays.asList(CardType.VISA))));
        // With one result per page, page 2 holds the second sale.
        assertEquals(ids.subList(1, 2), history.apply(new TransactionQueryBuilder().setPageSize(1).setPageNumber(2)));
        // One builder carries both pastDays 1 and a yesterday-only range. With pastDays set, both
        // sales are found, so pastDays wins over the dates; once pastDays is cleared, the
        // yesterday range applies and nothing matches.
        TransactionQueryBuilder reused = new TransactionQueryBuilder().setPastDays(1).setStartDate(yesterday).setEndDate(yesterday);
        assertEquals(ids, history.apply(reused));
        assertEquals(new ArrayList<>(), history.apply(reused.setPastDays(null)));

        TransactionHistoryDetail detail = (TransactionHistoryDetail) call(b -> sdk.user().getTransactionDetails(ids.get(0), b::set))[1];
        assertEquals(Integer.valueOf(900), detail.getAmount().getTotal());

        List<InvoiceHistorySummary> invoices = (List<InvoiceHistorySummary>) call(b -> sdk.user().getInvoiceHistory(
                new TransactionQueryBuilder().setInvoiceId(invoice).createQueryCriteria(), b::set))[2];
        // Both sales share the invoice, so they come back as one invoice holding two transactions.
        assertEquals(1, invoices.size());
        assertEquals(2, invoices.get(0).getTransactions().size());
        // Round-trips a query through a Parcel; setDataPosition(0) rewinds so createFromParcel
        // reads from the start, and the rebuilt query must still find the invoice.
        Parcel parcel = Parcel.obtain();
        new TransactionQueryBuilder().setStartDate(today).setEndDate(today).setInvoiceId(invoice).createQueryCriteria().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TransactionQuery passed = TransactionQuery.CREATOR.createFromParcel(parcel);
        assertEquals(invoice, ((List<InvoiceHistorySummary>) call(b -> sdk.user().getInvoiceHistory(passed, b::set))[2]).get(0).getInvoiceId());

        TransactionsSummary after = (TransactionsSummary) call(b -> sdk.user().getTransactionsSummary(today, today, b::set))[1];
        // Two more transactions and 900 + 400 = 1300 more cents than the earlier summary.
        assertEquals(before.getTotalNumberOfTransactions() + 2, (int) after.getTotalNumberOfTransactions());
        assertEquals(before.getNetTransactionAmount() + 1300, (long) after.getNetTransactionAmount());
    }

    @Test
    public void receipts_emailSignatureAndUpdate() {
        login();
        // This 500-cent cash sale gives the transaction id that the receipt, signature and update
        // calls below act on.
        String id = pay(r -> sdk.payment().processCashTransaction(new CashSaleTransactionRequest(usd(500), true), r)).response.getTransactionId();
        assertEquals(0, code(b -> sdk.user().sendEmailReceipt(id, "rider@mail.test", b::set)));
        EmailReceiptInfo info = new EmailReceiptInfo("fleet@mail.test", "Thank you", "555-0100", null, null, null, null);
        assertEquals(0, code(b -> sdk.user().setEmailReceiptInfo(info, b::set)));
        assertEquals("fleet@mail.test", ((EmailReceiptInfo) call(b -> sdk.user().getEmailReceiptInfo(b::set))[1]).getEmailAddress());
        assertEquals(0, code(b -> sdk.user().uploadSignature(id, "iVBORw0KGgo=", b::set)));
        // After the update sets invoice INV-9, the details read back carry it.
        assertEquals(0, code(b -> sdk.user().updateTransaction(id, null, "INV-9", true, false, b::set)));
        assertEquals("INV-9", ((TransactionHistoryDetail) call(b -> sdk.user().getTransactionDetails(id, b::set))[1]).getInvoiceId());
    }

    @Test
    public void storeAndForward_storedOfflineThenUploadedVoidedAndDeleted() {
        StoreAndForward saf = sdk.storeAndForward();
        // The offline login comes before any online login, and store and forward must then be
        // enabled.
        assertEquals(0, code(b -> saf.loginOffline(USER, PASSWORD, b::set)));
        assertTrue(saf.isEnabled());
        Recorder stored = pay(r -> saf.processStoreAndForwardCashTransaction(new StoreAndForwardCashSaleTransactionRequest(usd(1500), false), r));
        assertEquals(Integer.valueOf(0), stored.code);
        String client = stored.response.getClientTransactionId();
        // Element 2 of call's result lists the stored transactions; the new sale is found among
        // them by its client transaction id.
        List<StoredTransactionSummary> waiting = (List<StoredTransactionSummary>) call(b -> saf.getStoredTransactions(true, b::set))[2];
        List<String> clients = new ArrayList<>();
        for (StoredTransactionSummary s : waiting) clients.add(s.getClientTransactionId());
        assertTrue(clients.contains(client));
        assertEquals(0, code(b -> saf.storeReceiptForStoredTransaction(client, "rider@mail.test", b::set)));
        assertEquals(0, code(b -> saf.updateStoredTransaction(client, null, "INV-7", true, true, "iVBORw0KGgo=", b::set)));

        // The online login comes only now, before the upload; the upload assigns a transaction id,
        // and the stored entry is then marked completed.
        login();
        Recorder uploaded = pay(r -> saf.uploadStoredTransaction(client, r));
        assertEquals(Integer.valueOf(0), uploaded.code);
        assertNotNull(uploaded.response.getTransactionId());
        assertTrue(((StoredTransactionSummary) call(b -> saf.getStoredTransactionWithClientTransactionID(client, b::set))[1]).isCompleted());

        // A second stored sale is voided while still stored, which its summary flags with
        // hasStoredVoid; once it is deleted, looking it up yields 2400 instead of 0.
        String other = pay(r -> saf.processStoreAndForwardCashTransaction(new StoreAndForwardCashSaleTransactionRequest(usd(200), false), r))
                .response.getClientTransactionId();
        assertEquals(Integer.valueOf(0), pay(r -> saf.processVoidStoredTransaction(new StoreAndForwardVoidTransactionRequest(other), r)).code);
        assertTrue(((StoredTransactionSummary) call(b -> saf.getStoredTransactionWithClientTransactionID(other, b::set))[1]).hasStoredVoid());
        assertEquals(0, code(b -> saf.deleteStoredTransactionWithClientTransactionID(other, b::set)));
        assertEquals(2400, code(b -> saf.getStoredTransactionWithClientTransactionID(other, b::set)));
    }

    @Test
    public void device_foundAmongBondedConnectedUpdatedSetUpAndReleased() {
        login();
        connectReader();
        assertEquals(CommunicationType.Bluetooth, sdk.device().getActiveCommunicationType());
        assertEquals("001122334455", call(b -> sdk.device().getDeviceSerialNumber(b::set))[1]);
        // The firmware check says Required before the update and No after it.
        assertEquals(FirmwareUpdateAction.Required, call(b -> sdk.device().checkFirmwareUpdate(b::set))[1]);
        // One list collects the steps of both the firmware update and the setup, so the expected
        // list is the update's 1 to 4 followed by the setup's 1 to 3.
        final List<Integer> steps = new ArrayList<>();
        assertEquals(0, code(b -> sdk.device().updateFirmware(new UpdateFirmwareCallback() {
            public void updateProgress(Integer step, Integer percent) {
                steps.add(step);
            }

            public void downloadProgress(Long done, Long total) {
            }

            public void done(Integer errorCode) {
                b.set(errorCode);
            }
        })));
        assertEquals(FirmwareUpdateAction.No, call(b -> sdk.device().checkFirmwareUpdate(b::set))[1]);
        assertEquals(Boolean.TRUE, call(b -> sdk.device().checkDeviceSetup(b::set))[1]);
        assertEquals(0, code(b -> sdk.device().setup(new DeviceSetupWithProgressCallback() {
            public void setupProgress(int step, int total) {
                steps.add(step);
            }

            public void done(Integer errorCode) {
                b.set(errorCode);
            }
        })));
        assertEquals(Arrays.asList(1, 2, 3, 4, 1, 2, 3), steps);
        assertFalse(sdk.device().isSetupRequired());
        assertEquals(0, code(b -> sdk.device().displayText(10, 0, "Welcome", b::set)));
        assertEquals(";4111111111111111=3012101?", call(b -> sdk.device().readMagneticCardData(b::set))[1]);
        assertEquals(0, code(b -> sdk.device().waitForCardRemoval(30, b::set)));

        // The listener confirms any pairing request that arrives; success sets true and any
        // failure or lack of support sets false, which is read back as element 0.
        assertEquals(Boolean.TRUE, call(b -> sdk.device().requestPairing(new AudioJackPairingListener() {
            public void onPairConfirmation(String code, String name) {
                sdk.device().confirmPairing(true);
            }

            public void onPairSucceeded() {
                b.set(true);
            }

            public void onPairNotSupported() {
                b.set(false);
            }

            public void onPairFailed() {
                b.set(false);
            }
        }))[0]);

        // Release is awaited through call, then the test polls until the device reports
        // disconnected before checking that it is no longer initialized.
        call(b -> sdk.device().release(b::set));
        until(() -> !sdk.device().connected());
        assertFalse(sdk.device().initialized());
    }

    @Test
    public void device_firmwareDownloaderFetchesOneFileAfterAnother() throws Exception {
        // Port 0 lets the system pick a free loopback port. Each request is answered with its own
        // path as the body, so a file's content shows which URL filled it.
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", ex -> {
            byte[] body = ex.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        files.start();
        try {
            // the downloader Ingenico.initialize hands the native layer, as it starts a download and then the next
            URLConnectionImpl downloader = new URLConnectionImpl(10000, 60000);
            FirmwareDownloadCallback progress = new FirmwareDownloadCallback() {
                public void firmwareDownloadInProgress(long bytesReceived, long totalBytes) {
                }

                public void done(Integer value) {
                }
            };
            String base = "http://127.0.0.1:" + files.getAddress().getPort();
            // Two downloads run one after the other through the same downloader, and each file
            // must hold its own path, so a mix-up between them fails the check.
            for (String name : new String[]{"/first.bin", "/second.bin"}) {
                File file = new File(context.getCacheDir(), name);
                call(b -> downloader.downloadFile(base + name, new HashMap<>(), file.getPath(), b::set, progress));
                assertEquals(name, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        } finally {
            // Stops the server with no delay, even when an assertion has failed.
            files.stop(0);
        }
    }

    @Test
    public void secureCardEntry_pageLoadedAndChargedFromTheActivity() {
        login();
        SCECreditSaleTransactionRequest request = new SCECreditSaleTransactionRequest(usd(4200), null, null, null, null, null, null, null,
                null, null, null, null);
        // The 4200-cent request reaches the activity in the intent, and the AppCompat theme is set
        // on the activity before setup() creates it.
        ActivityController<SCEActivity> controller = Robolectric.buildActivity(SCEActivity.class, SCEActivity.createIntent(context, request));
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        SCEActivity activity = controller.setup().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.wv_secure_card_entry));
        // Polls until the WebView has been given page data, in which 4200 cents must appear as
        // 42.00.
        until(() -> web.getLastLoadDataWithBaseURL() != null);
        String page = web.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("42.00"));
        // Takes the first single-quoted run of 36 hex digits and dashes in the page, which is
        // passed as chargeNow's last argument.
        Matcher keyRef = Pattern.compile("'([0-9a-f-]{36})'").matcher(page);
        assertTrue(keyRef.find());

        ((SCEFragment.WebAppInterface) web.getJavascriptInterface("Android")).chargeNow("4111111111111111", "12", "30", keyRef.group(1));
        // chargeNow has just been called on the interface registered as Android, as the page would
        // call it; the activity must then finish with PAYMENT_RESULT, response code 0 and 4200
        // cents authorized.
        until(activity::isFinishing);
        assertEquals(SCEActivity.PAYMENT_RESULT, shadowOf(activity).getResultCode());
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra(SCEActivity.PAYMENT_RESPONSE_CODE, -1));
        TransactionResponse response = shadowOf(activity).getResultIntent().getParcelableExtra(SCEActivity.PAYMENT_RESPONSE);
        assertEquals(Integer.valueOf(4200), response.getAuthorizedAmount());
    }
}
