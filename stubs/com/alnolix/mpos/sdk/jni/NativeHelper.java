/*
 * Stand-in for the native payment core (libroamEmvSdkNative) that the SDK reaches through these
 * static methods, and for the card reader and the payment gateway behind that core. It is plain
 * Java: every call answers through the callback the SDK handed it, on the main looper, from the
 * request and from the state it keeps here: the account given to initializeRoam and its session,
 * the device types and the connected reader (found among the Bluetooth devices Android reports as
 * bonded), the transactions made (history, details, pending reversals, voids, refunds,
 * adjustments, summaries), the stored store-and-forward transactions and the e-mail receipt info.
 * A card-reader transaction reports progress, asks for the card application when the card holds
 * several, then answers done. Codes are the SDK's: 0 success, 2013 wrong credentials, 2400 unknown
 * transaction, 4940 declined, 4945 cancelled, 4990 bad amount, 4991 bad card, 4995 no session,
 * 6001 no reader. The card in the reader is the request's card when it carries one, else the test
 * card of the system property mpos.reader.card ("PAN=YYMM", or "PAN=YYMM=debit" for a debit card).
 */
package com.alnolix.mpos.sdk.jni;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alnolix.mpos.sdk.callbacks.*;
import com.alnolix.mpos.sdk.constants.*;
import com.alnolix.mpos.sdk.data.*;
import com.alnolix.mpos.sdk.request.*;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.alnolix.mpos.sdk.utils.MCMRequestDelegate;
import com.alnolix.mpos.sdk.utils.NativeDelegateImpl;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.IntSupplier;

public final class NativeHelper {
    private static final String TAG = "NativeHelper";
    /** What the stand-in gateway allows each card to spend, in cents. */
    private static final int CARD_LIMIT = 500000;
    /** Firmware the stand-in gateway offers the readers. */
    private static final FirmwareInfo FIRMWARE = new FirmwareInfo("Stand-in", "1", "2.0.0", "Reader firmware", 65536L);

    private static boolean logging;
    // account and session
    private static String appId, userName, password, userEmail;
    private static Session session;
    private static boolean offline, termsAccepted;
    private static List<SecurityQuestion> securityQuestions = new ArrayList<>();
    private static EmailReceiptInfo emailReceiptInfo;
    // card reader
    private static List<DeviceType> deviceTypes = new ArrayList<>();
    private static DeviceStatusHandlerWithAudioJackDetection statusHandler;
    private static Device selected, connected;
    private static boolean searching, setupDone;
    private static String firmwareVersion;
    private static int batteryLevel;
    private static ApplicationSelectionOption applicationSelection = ApplicationSelectionOption.ExternalDevice;
    private static Object pairing;
    // gateway
    private static final List<Txn> transactions = new ArrayList<>();
    private static final List<Txn> pending = new ArrayList<>();
    private static final Map<String, Txn> stored = new LinkedHashMap<>();
    private static final Map<String, Card> tokens = new LinkedHashMap<>();
    private static boolean ignorePendingReversals;
    private static int lastId = 100000;
    private static Flow inFlight;

    private NativeHelper() {
    }

    /** A transaction as the gateway keeps it (and a stored one, before it is uploaded). */
    private static final class Txn {
        final TransactionType type;
        final String clientId, clerkId, notes, guid = UUID.randomUUID().toString(), time = now();
        String invoice, id, authCode, original, email, signature, uciFormat = UCIFormat.Unknown.name(), token;
        Amount amount;
        Card card;
        Integer balance;
        TransactionStatus status = TransactionStatus.Active;
        CardholderInfo cardholder;
        int refunded;
        boolean completed, voidStored;
        Runnable effect;

        Txn(TransactionType type, Amount amount, String clientId, String clerkId, String invoice, String notes) {
            this.type = type;
            this.amount = amount;
            this.clientId = clientId;
            this.clerkId = clerkId;
            this.invoice = invoice;
            this.notes = notes;
        }

        int total() {
            return amount == null || amount.getTotal() == null ? 0 : amount.getTotal();
        }

        POSEntryMode entry() {
            return card == null ? POSEntryMode.Unknown : card.getPOSEntryMode();
        }

        String pan() {
            return card == null ? "" : card.getCardNumber();
        }

        String masked() {
            String pan = pan();
            return card == null ? null : pan.replaceAll("\\d(?=\\d{4})", "*");
        }

        CardType cardType() {
            String p = pan();
            if (p.matches("4\\d+")) return CardType.VISA;
            if (p.matches("(5[1-5]|2[2-7])\\d+")) return CardType.MasterCard;
            if (p.matches("3[47]\\d+")) return CardType.AMEX;
            if (p.matches("(6011|65)\\d+")) return CardType.Discover;
            if (p.matches("35\\d+")) return CardType.JCB;
            if (p.matches("3[068]\\d+")) return CardType.Diners;
            if (p.matches("(50|5[6-8]|6)\\d+")) return CardType.Maestro;
            return CardType.Unknown;
        }

        CardVerificationMethod cvm() {
            if (card == null || entry() == POSEntryMode.Keyed) return CardVerificationMethod.None;
            return type.name().startsWith("Debit") ? CardVerificationMethod.Pin : CardVerificationMethod.Signature;
        }
    }

    /** A transaction on its way through the reader and the gateway. */
    private static final class Flow {
        final TransactionCallback callback;
        final Txn txn;
        final boolean reader;
        boolean aborted, selecting, done;

        Flow(TransactionCallback callback, Txn txn, boolean reader) {
            this.callback = callback;
            this.txn = txn;
            this.reader = reader;
        }
    }

    // ---- answering ----

    private static void post(Runnable r) {
        if (logging) Log.d(TAG, "answer " + r);
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static String now() {
        return stamp(0);
    }

    private static String stamp(long fromNowMs) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + fromNowMs));
    }

    /** 0 when a session is open, else the code telling why not. */
    private static int online() {
        return appId == null ? 4981 : session == null ? 4995 : 0;
    }

    private static int readerState() {
        return connected == null ? 6001 : 0;
    }

    private static Txn find(String key) {
        if (key == null) return null;
        for (Txn t : transactions) if (key.equals(t.id) || key.equals(t.guid)) return t;
        return null;
    }

    private static Card readerCard(Card requested) {
        if (requested != null) return requested.getPOSEntryMode() != null ? requested : new Card(requested.getCardNumber(),
                requested.getCardExpirationDate(), requested.getCardAVS(), requested.getCardCVV(), POSEntryMode.ContactEMV);
        String[] card = System.getProperty("mpos.reader.card", "4111111111111111=3012").split("=");
        return new Card(card[0], card[1].substring(2) + card[1].substring(0, 2), null, null, POSEntryMode.ContactEMV);
    }

    /**
     * The applications the chip offers: a debit card (the one a debit sale reads, or the test card
     * given as a debit card) holds its scheme's and the common debit one.
     */
    private static List<ApplicationIdentifier> applications(Txn t) {
        String scheme = t.cardType().name();
        String[] presented = System.getProperty("mpos.reader.card", "").split("=");
        boolean debit = t.type.name().startsWith("Debit") || (presented.length > 2 && presented[2].equals("debit") && presented[0].equals(t.pan()));
        ApplicationIdentifier own = new ApplicationIdentifier(debit ? "A0000000032010" : "A0000000031010", scheme + (debit ? " DEBIT" : " CREDIT"));
        return debit ? Arrays.asList(own, new ApplicationIdentifier("A0000000980840", "US DEBIT")) : Arrays.asList(own);
    }

    private static boolean validCard(Card c) {
        if (c == null || c.getCardNumber() == null || !c.getCardNumber().matches("\\d{12,19}")
                || c.getCardExpirationDate() == null || !c.getCardExpirationDate().matches("(0[1-9]|1[0-2])\\d\\d")) return false;
        if (expired(c)) return false;
        int sum = 0;
        String n = c.getCardNumber();
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** The card's expiry (MMYY) is before this month. */
    private static boolean expired(Card c) {
        String e = c.getCardExpirationDate();
        return e != null && (e.substring(2) + e.substring(0, 2)).compareTo(new SimpleDateFormat("yyMM", Locale.US).format(new Date())) < 0;
    }

    /** What the card may still spend. */
    private static int available(Card card) {
        int spent = 0;
        for (Txn t : transactions) {
            if (t.card == null || !t.pan().equals(card.getCardNumber()) || t.status == TransactionStatus.Voided) continue;
            if (t.type == TransactionType.CreditSale || t.type == TransactionType.DebitSale || t.type == TransactionType.CreditForceSale
                    || (t.type == TransactionType.CreditAuth && !t.completed) || t.type == TransactionType.CreditAuthCompletion) spent += t.total();
            if (t.type == TransactionType.CreditRefund || t.type == TransactionType.DebitRefund) spent -= t.total();
        }
        return CARD_LIMIT - spent;
    }

    private static TransactionResponse response(Txn t, TransactionResponseCode code) {
        TokenResponseParameters token = t.token == null ? null
                : new TokenResponseParameters(TokenResponseParameters.TokenResponseCode.Approved, t.token, "Gateway", t.masked(), 0);
        return new TransactionResponse(code == TransactionResponseCode.Approved && t.amount != null ? t.total() : 0, t.authCode, t.id, t.invoice,
                null, t.clientId, t.clerkId, t.id, t.entry(), t.cvm(), t.masked(), t.card == null ? null : t.card.getCardExpirationDate(),
                t.balance, t.amount, token, t.guid, code, t.cardType(), new EmvData(), AVSResponse.Unknown, UCIFormat.valueOf(t.uciFormat),
                t.card == null || UCIFormat.Unknown.name().equals(t.uciFormat) ? null : UUID.nameUUIDFromBytes(t.pan().getBytes()).toString(),
                null, null, t.time.substring(0, 10).replace("-", ""), t.type);
    }

    // ---- a transaction: checks, reversals, card, application selection, authorization, done ----

    private static void pay(final TransactionCallback cb, final Txn t, final boolean reader, final Card card, final int refused) {
        final Flow f = new Flow(cb, t, reader);
        post(() -> {
            int error = refused;
            if (error == 0 && t.effect != STORE) error = online();
            if (error == 0 && reader) error = readerState();
            if (error == 0 && !reader && card != null && card.getPOSEntryMode() == POSEntryMode.Keyed && !validCard(card)) error = 4991;
            if (error == 0 && t.amount != null && t.total() <= 0) error = 4990;
            if (error != 0) {
                cb.done(error, null);
                return;
            }
            inFlight = f;
            if (!pending.isEmpty() && !ignorePendingReversals) {
                cb.updateProgress(ProgressMessage.SendingReversal, null);
                for (Txn p : pending) p.status = TransactionStatus.Voided;
            }
            pending.clear();
            ignorePendingReversals = false;
            t.card = reader ? readerCard(card) : card;
            if (reader) {
                batteryLevel = Math.max(0, batteryLevel - 1);
                cb.updateProgress(ProgressMessage.PleaseInsertCard, "C00C");
                cb.updateProgress(ProgressMessage.CardInserted, null);
            }
            List<ApplicationIdentifier> apps = t.card == null ? null : applications(t);
            if (reader && apps.size() > 1 && applicationSelection == ApplicationSelectionOption.ExternalDevice) {
                f.selecting = true;
                cb.updateProgress(ProgressMessage.ApplicationSelectionStarted, null);
                cb.applicationSelection(apps, aid -> post(() -> authorize(f, aid)));
            } else {
                post(() -> authorize(f, apps == null ? null : apps.get(0)));
            }
        });
    }

    private static void authorize(final Flow f, ApplicationIdentifier aid) {
        if (f.done) return;
        f.selecting = false;
        if (f.aborted || (f.txn.card != null && aid == null)) {
            finish(f, f.aborted ? 4945 : 4983, null);
            return;
        }
        Txn t = f.txn;
        if (t.effect == STORE) {
            stored.put(t.clientId, t);
            finish(f, 0, response(t, TransactionResponseCode.Unknown));
            return;
        }
        f.callback.updateProgress(ProgressMessage.GettingOnlineAuthorization, null);
        if (f.reader && expired(t.card)) { // the card read is past its expiry, a bad card as a keyed one would be
            finish(f, 4991, response(t, TransactionResponseCode.Declined));
            return;
        }
        if (t.card != null && t.type.name().matches(".*(Sale|Auth)") && t.total() > available(t.card)) {
            finish(f, 4940, response(t, TransactionResponseCode.Declined));
            return;
        }
        boolean inquiry = t.type.name().endsWith("BalanceInquiry");
        if (inquiry) t.balance = available(t.card);
        t.id = String.valueOf(++lastId);
        if (t.authCode == null) t.authCode = String.format(Locale.US, "%06d", Math.abs((t.guid + t.pan()).hashCode()) % 1000000);
        if (!inquiry) {
            // Recorded by the gateway, pending until the reader has finished with the card.
            transactions.add(t);
            pending.add(t);
        }
        post(() -> {
            if (f.aborted) {
                finish(f, 4945, null);
                return;
            }
            if (f.reader && t.entry() != POSEntryMode.Keyed) {
                f.callback.updateProgress(ProgressMessage.PleaseRemoveCard, null);
                f.callback.updateProgress(ProgressMessage.CardRemoved, null);
            }
            pending.remove(t);
            if (t.effect != null) t.effect.run();
            finish(f, 0, response(t, TransactionResponseCode.Approved));
        });
    }

    private static void finish(Flow f, int code, TransactionResponse response) {
        if (inFlight == f) inFlight = null;
        f.done = true;
        f.callback.done(code, response);
    }

    /** Marks a store-and-forward transaction, kept on the device until it is uploaded. */
    private static final Runnable STORE = () -> { };

    private static String uci(UCIFormat format) {
        return (format == null ? UCIFormat.Unknown : format).name();
    }

    private static Txn txn(TransactionType type, Amount amount, String clientId, String clerkId, String invoice, String notes, String original) {
        Txn t = new Txn(type, amount, clientId, clerkId, invoice, notes);
        t.original = original;
        return t;
    }

    /** Checks the original transaction of a void, refund, adjustment or completion: 0 when it may go on. */
    private static int check(Txn t, Txn original, TransactionType... types) {
        if (original == null) return 2400;
        if (types.length > 0 && !Arrays.asList(types).contains(original.type)) return 2300;
        if (original.status == TransactionStatus.Voided || original.completed) return 4940;
        if (t.type.name().contains("Refund") && t.total() > original.total() - original.refunded) return 4990;
        return 0;
    }

    private static void voidOf(TransactionCallback cb, TransactionType type, String originalId, String clerkId, TransactionType... types) {
        final Txn o = find(originalId);
        final Txn t = txn(type, o == null ? null : o.amount, null, clerkId, o == null ? null : o.invoice, null, originalId);
        t.effect = () -> o.status = TransactionStatus.Voided;
        pay(cb, t, false, o == null ? null : o.card, check(t, o, types));
    }

    private static void refundOf(TransactionCallback cb, Txn t, TransactionType... types) {
        final Txn o = find(t.original);
        t.effect = () -> {
            o.refunded += t.total();
            if (o.refunded >= o.total()) o.status = TransactionStatus.Refunded;
        };
        pay(cb, t, false, o == null ? null : o.card, check(t, o, types));
    }

    private static void adjust(TransactionCallback cb, Txn t, TransactionType... types) {
        final Txn o = find(t.original);
        t.effect = () -> o.amount = t.amount;
        pay(cb, t, false, o == null ? null : o.card, check(t, o, types));
    }

    private static void again(TransactionCallback cb, Txn t) {
        Txn o = find(t.original);
        pay(cb, t, false, o == null ? null : o.card, check(t, o));
    }

    private static Txn sale(TokenizableSaleTransactionRequest r) {
        Txn t = txn(r.getType(), r.getAmount(), r.getClientTransactionId(), r.getClerkID(), r.getMerchantInvoiceId(), r.getTransactionNotes(), null);
        if (r.getTokenRequestParameters() != null) t.effect = () -> tokens.put(t.token = UUID.randomUUID().toString(), t.card);
        return t;
    }

    private static Card keyed(Card c) {
        return c == null ? null : new Card(c.getCardNumber(), c.getCardExpirationDate(), c.getCardAVS(), c.getCardCVV(), POSEntryMode.Keyed);
    }

    private static Card keyed(String number, String month, String year) {
        String expiry = month == null || year == null || year.length() < 2 ? null
                : (month.length() == 1 ? "0" + month : month) + year.substring(year.length() - 2);
        return new Card(number, expiry, null, null, POSEntryMode.Keyed);
    }

    // ---- Ingenico ----

    public static void setNativeDelegate(NativeDelegateImpl delegate) {
    }

    public static void initializeRoam(String applicationId, String username, String pass) {
        appId = applicationId;
        userName = username;
        password = pass;
    }

    public static void setMCMRequestDelegate(MCMRequestDelegate delegate) {
    }

    public static void release() {
        appId = null;
        session = null;
        offline = false;
        releaseDevice();
    }

    public static void ping(PingCallback cb) {
        post(() -> cb.done(appId == null ? 4981 : 0));
    }

    public static void setLogging(boolean enabled) {
        logging = enabled;
    }

    // ---- User ----

    private static UserProfile profile() {
        Configuration c = new Configuration(false, false, false, new Currency("USD", 840, "$"), false, 0, true, true, false, true,
                true, 30, ConfigOptions.Optional, true, ConfigOptions.Off, ConfigOptions.Off, 0, 0, false, false, ConfigOptions.Off, false,
                Arrays.asList(TenderType.values()), true, "1.9.0.9", true, true, true, true, ConfigOptions.Optional, ConfigOptions.Optional);
        UserInfo info = new UserInfo(new AccountFlags(userEmail == null, false, securityQuestions.isEmpty(), !termsAccepted),
                null, null, null, Locale.getDefault().toString(), null, null, userEmail, securityQuestions, null, null, userName);
        return new UserProfile(appId, c, session, appId, appId, info, new Processor("Stand-in gateway", "Default", now()));
    }

    /** 0 for the account given to initializeRoam, 2013 for other credentials, 4981 before it. */
    private static int credentials(String username, String pass) {
        return appId == null ? 4981 : username.equals(userName) && pass.equals(password) ? 0 : 2013;
    }

    private static Session newSession() {
        return new Session(UUID.randomUUID().toString(), stamp(30 * 60000));
    }

    public static void loginWithUserCredentials(String username, String pass, LoginCallback cb) {
        post(() -> {
            int error = credentials(username, pass);
            if (error == 0) session = newSession();
            cb.done(error, error == 0 ? profile() : null);
        });
    }

    public static void refreshUserSession(RefreshUserSessionCallback cb) {
        post(() -> {
            int error = online();
            if (error == 0) session = newSession();
            cb.done(error, error == 0 ? profile() : null);
        });
    }

    public static void logOff(LogoffCallback cb) {
        post(() -> {
            int error = online();
            session = null;
            cb.done(error);
        });
    }

    public static void getSecurityQuestions(GetSecurityQuestionsCallback cb) {
        post(() -> cb.done(online(), online() == 0 ? new ArrayList<>(securityQuestions) : null));
    }

    public static void setSecurityQuestions(List<SecurityQuestion> questions, SetSecurityQuestionsCallback cb) {
        post(() -> {
            if (online() == 0) securityQuestions = new ArrayList<>(questions);
            cb.done(online());
        });
    }

    public static void setUserEmail(String email, SetUserEmailCallback cb) {
        post(() -> {
            if (online() == 0) userEmail = email;
            cb.done(online());
        });
    }

    public static void changePassword(String oldPassword, String newPassword, ChangePasswordCallback cb) {
        post(() -> {
            int error = online() != 0 ? online() : oldPassword.equals(password) ? 0 : 2013;
            if (error == 0) password = newPassword;
            cb.done(error);
        });
    }

    public static void forgotPassword(String email, ForgotPasswordCallback cb) {
        post(() -> cb.done(appId == null ? 4981 : email.equalsIgnoreCase(userEmail) ? 0 : 2400));
    }

    public static void sendEmailReceipt(String transactionKey, String email, EmailReceiptCallback cb) {
        post(() -> {
            Txn t = find(transactionKey);
            if (online() == 0 && t != null) t.email = email;
            cb.done(online() != 0 ? online() : t == null ? 2400 : 0);
        });
    }

    public static void setEmailReceiptInfo(EmailReceiptInfo info, SetEmailReceiptInfoCallback cb) {
        post(() -> {
            if (online() == 0) emailReceiptInfo = info;
            cb.done(online());
        });
    }

    public static void getEmailReceiptInfo(GetEmailReceiptInfoCallback cb) {
        post(() -> cb.done(online() != 0 ? online() : emailReceiptInfo == null ? 2400 : 0, online() == 0 ? emailReceiptInfo : null));
    }

    public static void uploadSignature(String transactionKey, String base64Signature, UploadSignatureCallback cb) {
        post(() -> {
            Txn t = find(transactionKey);
            int error = online() != 0 ? online() : t == null ? 2400 : base64Signature.isEmpty() ? 4938 : 0;
            if (error == 0) t.signature = base64Signature;
            cb.done(error);
        });
    }

    public static void updateTransaction(String transactionKey, CardholderInfo cardholderInfo, String invoice, boolean attended,
                                         boolean softwareTerminal, UpdateTransactionCallback cb) {
        post(() -> {
            Txn t = find(transactionKey);
            if (online() == 0 && t != null && cardholderInfo != null) t.cardholder = cardholderInfo;
            if (online() == 0 && t != null && invoice != null) t.invoice = invoice;
            cb.done(online() != 0 ? online() : t == null ? 2400 : 0);
        });
    }

    /** A number of the query, null when not given (its getter unboxes, so it throws then). */
    private static Integer given(IntSupplier getter) {
        try {
            return getter.getAsInt();
        } catch (NullPointerException notGiven) {
            return null;
        }
    }

    /** Whether the transaction was made in the range; a bound given as a day ("yyyy-MM-dd") takes in that day, a null one is open. */
    private static boolean within(Txn t, String from, String to) {
        return (from == null || t.time.compareTo(from) >= 0)
                && (to == null || t.time.substring(0, Math.min(t.time.length(), to.length())).compareTo(to) <= 0);
    }

    /** The kept transactions the query selects, oldest first; with a page size, the page asked for (counted from 1). */
    private static List<Txn> query(TransactionQuery q) {
        Integer pastDays = given(q::getPastDays), size = given(q::getPageSize), page = given(q::getPageNumber);
        List<Txn> found = new ArrayList<>();
        for (Txn t : transactions) {
            if (within(t, q.getStartDate(), q.getEndDate())
                    && (pastDays == null || within(t, stamp(-pastDays * 86400000L).substring(0, 10), null))
                    && (q.getAuthAmountInCents() == null || q.getAuthAmountInCents() == t.total())
                    && (q.getInvoiceAmountInCents() == null || (t.amount != null && q.getInvoiceAmountInCents().equals(
                            t.amount.getSubtotal() != null ? t.amount.getSubtotal() : t.amount.getTotal())))
                    && (q.getCardTypes() == null || q.getCardTypes().contains(t.cardType()))
                    && (q.getPosEntrySources() == null
                            || q.getPosEntrySources().contains(t.card == null ? POSEntrySource.Unknown : POSEntrySource.Device))
                    && (q.getTransactionGuid() == null || q.getTransactionGuid().equals(t.guid))
                    && (q.getMerchantInvoiceId() == null || q.getMerchantInvoiceId().equals(t.invoice))
                    && (q.getTransactedBy() == null || q.getTransactedBy().equals(t.clerkId))
                    && (q.getTransactionNote() == null || q.getTransactionNote().equals(t.notes))
                    && (q.getCustomerEmail() == null || q.getCustomerEmail().equals(t.email))
                    && (q.getTransactionTypes() == null || q.getTransactionTypes().contains(t.type))
                    && (q.getTransactionStatuses() == null || q.getTransactionStatuses().contains(t.status))
                    && (q.getTransactionID() == null || q.getTransactionID().equals(t.id))
                    && (q.getClerkId() == null || q.getClerkId().equals(t.clerkId))
                    && (q.getInvoiceId() == null || q.getInvoiceId().equals(t.invoice))
                    && (q.getAuthCode() == null || q.getAuthCode().equals(t.authCode))
                    && (q.getLastFourDigitsOfCard() == null || (t.card != null && t.pan().endsWith(q.getLastFourDigitsOfCard())))) {
                found.add(t);
            }
        }
        if (size == null || size <= 0) return found;
        int first = Math.min(found.size(), Math.max(0, (page == null ? 0 : page - 1) * size));
        return found.subList(first, Math.min(found.size(), first + size));
    }

    private static TransactionHistorySummary summary(Txn t) {
        return new TransactionHistorySummary(t.type, t.entry(), TransactionResponseCode.Approved, t.status, t.cardType(), t.amount,
                t.total(), t.clerkId, t.invoice, t.invoice, t.id, t.clientId, t.original, t.clerkId, t.masked(), t.notes, t.time, "UTC",
                t.time, "UTC", t.time, "UTC", null, t.guid, t.card == null ? POSEntrySource.Unknown : POSEntrySource.Device);
    }

    public static void getTransactions(TransactionQuery q, GetTransactionHistoryCallback cb) {
        post(() -> {
            List<TransactionHistorySummary> list = new ArrayList<>();
            if (online() == 0) for (Txn t : query(q)) list.add(summary(t));
            cb.done(online(), list.size(), online() == 0 ? list : null);
        });
    }

    public static void getTransactionDetails(String transactionKey, GetTransactionDetailsCallback cb) {
        post(() -> {
            Txn t = find(transactionKey);
            if (online() != 0 || t == null) {
                cb.done(online() != 0 ? online() : 2400, null);
                return;
            }
            cb.done(0, new TransactionHistoryDetail(t.type, t.entry(), TransactionResponseCode.Approved, t.status, t.cvm(), t.authCode,
                    t.id, t.guid, t.clientId, t.original, t.time, "UTC", t.time, "UTC", t.time, "UTC", t.amount, t.total(), t.clerkId,
                    t.cardType(), t.masked(), t.card == null ? null : t.card.getCardExpirationDate(), t.total() - t.refunded, t.clerkId,
                    t.invoice, t.notes, t.invoice, t.cardholder, null, null, null, t.balance, null, new EmvData(),
                    CardPresentment.Original, null));
        });
    }

    public static void getInvoiceHistory(TransactionQuery q, GetInvoiceHistoryCallback cb) {
        post(() -> {
            Map<String, List<TransactionHistorySummary>> byInvoice = new LinkedHashMap<>();
            if (online() == 0) for (Txn t : query(q)) {
                if (t.invoice == null) continue;
                if (!byInvoice.containsKey(t.invoice)) byInvoice.put(t.invoice, new ArrayList<>());
                byInvoice.get(t.invoice).add(summary(t));
            }
            List<InvoiceHistorySummary> list = new ArrayList<>();
            for (Map.Entry<String, List<TransactionHistorySummary>> e : byInvoice.entrySet()) list.add(new InvoiceHistorySummary(e.getKey(), e.getValue()));
            cb.done(online(), list.size(), online() == 0 ? list : null);
        });
    }

    public static void acceptTermsAndConditions(AcceptTermsAndConditionsCallback cb) {
        post(() -> {
            if (online() == 0) termsAccepted = true;
            cb.done(online());
        });
    }

    public static void getProcessorInfo(GetProcessorInfoCallback cb) {
        post(() -> cb.done(online(), online() == 0 ? new ProcessorInfo("Stand-in gateway", "Default", now()) : null));
    }

    public static void getTransactionsSummary(String fromDate, String toDate, GetTransactionsSummaryCallback cb) {
        post(() -> {
            int count = 0;
            long net = 0;
            for (Txn t : transactions) {
                if (!within(t, fromDate, toDate) || t.status == TransactionStatus.Voided || t.amount == null
                        || t.type.name().contains("Void") || t.type.name().contains("Adjust") || t.type.name().endsWith("Auth")) continue;
                count++;
                net += t.type.name().contains("Refund") ? -t.total() : t.total();
            }
            cb.done(online(), online() == 0 ? new TransactionsSummary(count, net) : null);
        });
    }

    // ---- Payment ----

    public static void processCashTransaction(CashSaleTransactionRequest r, TransactionCallback cb) {
        pay(cb, txn(r.getType(), r.getAmount(), r.getClientTransactionId(), r.getClerkID(), r.getMerchantInvoiceId(), r.getTransactionNotes(), null), false, null, 0);
    }

    public static void processCashRefundTransaction(CashRefundTransactionRequest r, TransactionCallback cb) {
        refundOf(cb, txn(r.getType(), r.getAmount(), r.getClientTransactionId(), r.getClerkID(), null, null, r.getOriginalSaleTransactionId()), TransactionType.CashSale);
    }

    public static void processCreditSaleTransactionWithCardReader(CreditSaleTransactionRequest r, TransactionCallback cb) {
        Txn t = sale(r);
        t.uciFormat = uci(r.getUCIFormat());
        pay(cb, t, true, r.getCard(), 0);
    }

    public static void processDebitSaleTransactionWithCardReader(DebitSaleTransactionRequest r, TransactionCallback cb) {
        Txn t = txn(r.getType(), r.getAmount(), r.getClientTransactionId(), r.getClerkID(), r.getMerchantInvoiceId(), r.getTransactionNotes(), null);
        t.uciFormat = uci(r.getUCIFormat());
        pay(cb, t, true, r.getCard(), 0);
    }

    public static void processAuthTransactionWithCardReader(CreditAuthTransactionRequest r, TransactionCallback cb) {
        Txn t = sale(r);
        t.uciFormat = uci(r.getUCIFormat());
        pay(cb, t, true, r.getCard(), 0);
    }

    public static void processKeyedCreditAuthTransaction(KeyedCreditAuthTransactionRequest r, TransactionCallback cb) {
        pay(cb, sale(r), false, keyed(r.getCard()), r.getCard() == null ? 4991 : 0);
    }

    public static void processKeyedTransaction(KeyedCardSaleTransactionRequest r, TransactionCallback cb) {
        pay(cb, sale(r), false, keyed(r.getCard()), r.getCard() == null ? 4991 : 0);
    }

    public static void processKeyedTransactionWithCardReader(KeyedCardSaleTransactionWithCardReaderRequest r, TransactionCallback cb) {
        // The card number is keyed on the reader's keypad.
        pay(cb, sale(r), true, keyed(readerCard(null)), 0);
    }

    public static void processCreditAuthCompleteTransaction(CreditAuthCompleteTransactionRequest r, TransactionCallback cb) {
        final Txn t = txn(r.getType(), r.getAmount(), r.getClientTransactionId(), r.getClerkID(), r.getMerchantInvoiceId(), r.getTransactionNotes(), r.getOriginalSaleTransactionId());
        final Txn o = find(t.original);
        t.effect = () -> o.completed = true;
        pay(cb, t, false, o == null ? null : o.card, check(t, o, TransactionType.CreditAuth));
    }

    public static void processCreditSaleAdjustTransaction(CreditSaleAdjustTransactionRequest r, TransactionCallback cb) {
        adjust(cb, txn(r.getType(), r.getAmount(), r.getClientTransactionId(), r.getClerkID(), r.getMerchantInvoiceId(), r.getTransactionNotes(),
                r.getOriginalSaleTransactionId()), TransactionType.CreditSale, TransactionType.CreditForceSale);
    }

    public static void processCreditAuthAdjustTransaction(CreditAuthAdjustTransactionRequest r, TransactionCallback cb) {
        adjust(cb, txn(r.getType(), r.getAmount(), r.getClientTransactionId(), r.getClerkID(), r.getMerchantInvoiceId(), r.getTransactionNotes(),
                r.getOriginalSaleTransactionId()), TransactionType.CreditAuth);
    }

    public static void processCreditRefundTransaction(CreditRefundTransactionRequest r, TransactionCallback cb) {
        refundOf(cb, txn(r.getType(), r.getAmount(), r.getClientTransactionId(), r.getClerkID(), null, null, r.getOriginalSaleTransactionId()),
                TransactionType.CreditSale, TransactionType.CreditForceSale, TransactionType.CreditAuthCompletion);
    }

    public static void processVoidTransaction(VoidTransactionRequest r, TransactionCallback cb) {
        Txn o = find(r.getOriginalSaleTransactionId());
        voidOf(cb, o == null ? TransactionType.Unknown : voidType(o.type), r.getOriginalSaleTransactionId(), r.getClerkID());
    }

    private static TransactionType voidType(TransactionType original) {
        switch (original) {
            case CreditAuth: return TransactionType.CreditAuthVoid;
            case CreditAuthCompletion: return TransactionType.CreditAuthCompletionVoid;
            case DebitSale: return TransactionType.DebitSaleVoid;
            case CreditSale: case CreditForceSale: return TransactionType.CreditSaleVoid;
            default: return TransactionType.Unknown;
        }
    }

    public static void processCreditAuthVoidTransaction(CreditAuthVoidTransactionRequest r, TransactionCallback cb) {
        voidOf(cb, r.getType(), r.getOriginalSaleTransactionId(), r.getClerkID(), TransactionType.CreditAuth);
    }

    public static void processCreditAuthCompleteVoidTransaction(CreditAuthCompleteVoidTransactionRequest r, TransactionCallback cb) {
        voidOf(cb, r.getType(), r.getOriginalSaleTransactionId(), r.getClerkID(), TransactionType.CreditAuthCompletion);
    }

    public static void processCreditVoidTransaction(CreditSaleVoidTransactionRequest r, TransactionCallback cb) {
        voidOf(cb, r.getType(), r.getOriginalSaleTransactionId(), r.getClerkID(), TransactionType.CreditSale, TransactionType.CreditForceSale);
    }

    public static void processDebitVoidTransaction(DebitSaleVoidTransactionRequest r, TransactionCallback cb) {
        voidOf(cb, r.getType(), r.getOriginalSaleTransactionId(), r.getClerkID(), TransactionType.DebitSale);
    }

    public static void processCreditBalanceInquiryWithCardReader(CreditBalanceInquiryTransactionRequest r, TransactionCallback cb) {
        pay(cb, txn(r.getType(), null, r.getClientTransactionId(), r.getClerkID(), r.getMerchantInvoiceId(), r.getTransactionNotes(), null), true, null, 0);
    }

    public static void processDebitBalanceInquiryWithCardReader(DebitBalanceInquiryTransactionRequest r, TransactionCallback cb) {
        pay(cb, txn(r.getType(), null, r.getClientTransactionId(), r.getClerkID(), r.getMerchantInvoiceId(), r.getTransactionNotes(), null), true, null, 0);
    }

    public static void processCreditForceTransactionWithCardReader(CreditForceSaleTransactionRequest r, TransactionCallback cb) {
        Txn t = txn(r.getType(), r.getAmount(), r.getClientTransactionId(), r.getClerkID(), r.getMerchantInvoiceId(), r.getTransactionNotes(), null);
        t.authCode = r.getAuthorizationCode();
        pay(cb, t, true, null, r.getAuthorizationCode() == null ? 4993 : 0);
    }

    public static void processKeyedCreditForceTransaction(KeyedCreditForceSaleTransactionRequest r, TransactionCallback cb) {
        Txn t = txn(r.getType(), r.getAmount(), r.getClientTransactionId(), r.getClerkID(), r.getMerchantInvoiceId(), r.getTransactionNotes(), null);
        t.authCode = r.getAuthorizationCode();
        pay(cb, t, false, keyed(r.getCard()), r.getAuthorizationCode() == null ? 4993 : r.getCard() == null ? 4991 : 0);
    }

    public static void processCreditRefundWithCardReader(CreditCardRefundTransactionRequest r, TransactionCallback cb) {
        pay(cb, txn(r.getType(), r.getAmount(), r.getClientTransactionId(), r.getClerkID(), r.getMerchantInvoiceId(), r.getTransactionNotes(), null), true, null, 0);
    }

    public static void processDebitRefundWithCardReader(DebitCardRefundTransactionRequest r, TransactionCallback cb) {
        pay(cb, txn(r.getType(), r.getAmount(), r.getClientTransactionId(), r.getClerkID(), r.getMerchantInvoiceId(), r.getTransactionNotes(), null), true, null, 0);
    }

    public static void processTokenEnrollmentWithCardReader(TokenEnrollmentTransactionRequest r, TransactionCallback cb) {
        final Txn t = txn(r.getType(), null, r.getClientTransactionId(), r.getClerkID(), r.getMerchantInvoiceId(), r.getTransactionNotes(), null);
        t.effect = () -> tokens.put(t.token = UUID.randomUUID().toString(), t.card);
        pay(cb, t, true, null, 0);
    }

    public static void processKeyedTokenEnrollment(KeyedTokenEnrollmentTransactionRequest r, TransactionCallback cb) {
        final Txn t = txn(r.getType(), null, r.getClientTransactionId(), r.getClerkID(), r.getMerchantInvoiceId(), r.getTransactionNotes(), null);
        t.effect = () -> tokens.put(t.token = UUID.randomUUID().toString(), t.card);
        pay(cb, t, false, keyed(r.getCard()), r.getCard() == null ? 4991 : 0);
    }

    public static void processTokenSaleTransaction(TokenSaleTransactionRequest r, TransactionCallback cb) {
        Card card = tokens.get(r.getTokenIdentifier());
        Txn t = txn(r.getType(), r.getAmount(), r.getClientTransactionId(), r.getClerkID(), r.getMerchantInvoiceId(), r.getTransactionNotes(), null);
        t.token = r.getTokenIdentifier();
        pay(cb, t, false, card, card == null ? 2400 : 0);
    }

    public static void processCreditResaleTransaction(CreditResaleTransactionRequest r, TransactionCallback cb) {
        Txn t = sale(r);
        t.original = r.getOriginalSaleTransactionId();
        again(cb, t);
    }

    public static void processCreditReauthTransaction(CreditReauthTransactionRequest r, TransactionCallback cb) {
        Txn t = sale(r);
        t.original = r.getOriginalSaleTransactionId();
        again(cb, t);
    }

    public static boolean hasPendingTransactions() {
        return !pending.isEmpty();
    }

    public static void reverseAllPendingTransactions(int maxLoopLevel, ReversePendingTransactionCallback cb) {
        post(() -> {
            int error = online();
            for (int i = 0; error == 0 && i < maxLoopLevel && !pending.isEmpty(); i++) pending.remove(0).status = TransactionStatus.Voided;
            cb.done(error != 0 ? error : pending.isEmpty() ? 0 : 4962);
        });
    }

    public static void abortTransaction() {
        Flow f = inFlight;
        if (f == null) return;
        f.aborted = true;
        if (f.selecting) post(() -> authorize(f, null));
    }

    public static void ignorePendingTransaction(String transactionId) {
        for (Txn t : new ArrayList<>(pending)) if (transactionId.equals(t.id) || transactionId.equals(t.clientId)) pending.remove(t);
    }

    public static void getPendingTransactions(GetPendingTransactionsCallback cb) {
        post(() -> {
            List<PendingTransaction> list = new ArrayList<>();
            for (Txn t : pending) {
                Amount a = t.amount == null ? new Amount("USD", 0) : t.amount;
                list.add(new PendingTransaction(t.clientId, a.getTotal(), a.getSubtotal(), a.getTip(), a.getTax(), a.getDiscount(), a.getSurcharge(),
                        a.getCurrency(), a.getDiscountDescription(), t.entry(), t.type, t.time, ReversalReason.Aborted));
            }
            cb.done(list, 0);
        });
    }

    public static void ignorePendingReversalsBeforeNextTransaction() {
        ignorePendingReversals = true;
    }

    public static boolean supportsDebitTransactionWithEMV() {
        return true;
    }

    // ---- secure card entry ----

    public static void getSecureCardEntryPage(String webHandle, TransactionType type, String tag, Integer amount, String note, String locale,
                                              GetSecureCardEntryPageCallback cb) {
        post(() -> {
            if (online() != 0) {
                cb.done(null, online());
                return;
            }
            String keyRefId = UUID.randomUUID().toString();
            cb.done("<html><body><h3>" + type + " " + String.format(Locale.US, "%.2f", amount / 100.0) + "</h3><p>" + note + "</p>"
                    + "<input id='cc' placeholder='Card number'><input id='mm' placeholder='MM'><input id='yy' placeholder='YY'>"
                    + "<button onclick=\"" + webHandle + ".chargeNow(cc.value, mm.value, yy.value, '" + keyRefId + "')\">Pay</button>"
                    + "<!-- " + tag + " " + locale + " --></body></html>", 0);
        });
    }

    public static void processSecureCardEntryCreditSaleTransaction(SCECreditSaleTransactionRequest r, String cc, String mm, String yy, TransactionCallback cb) {
        pay(cb, sale(r), false, keyed(cc, mm, yy), 0);
    }

    public static void processSecureCardEntryCreditAuthTransaction(SCECreditAuthTransactionRequest r, String cc, String mm, String yy, TransactionCallback cb) {
        pay(cb, sale(r), false, keyed(cc, mm, yy), 0);
    }

    public static void processSecureCardEntryCreditRefundTransaction(SCECreditRefundTransactionRequest r, String cc, String mm, String yy, TransactionCallback cb) {
        pay(cb, txn(r.getType(), r.getAmount(), r.getClientTransactionId(), r.getClerkID(), r.getMerchantInvoiceId(), r.getTransactionNotes(), null),
                false, keyed(cc, mm, yy), 0);
    }

    public static void processSecureCardEntryTransaction(SCETransactionRequest r, String cc, String mm, String yy, TransactionCallback cb) {
        pay(cb, txn(r.getType(), r.getAmount(), null, null, null, null, null), false, keyed(cc, mm, yy), 0);
    }

    // ---- PaymentDevice ----

    public static void setDeviceTypes(List<DeviceType> types) {
        deviceTypes = new ArrayList<>(types);
    }

    public static void setDeviceType(DeviceType type) {
        deviceTypes = new ArrayList<>(Arrays.asList(type));
    }

    public static DeviceType getType() {
        return selected != null ? selected.getDeviceType() : deviceTypes.isEmpty() ? null : deviceTypes.get(0);
    }

    private static List<BluetoothDevice> bonded() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null || adapter.getBondedDevices() == null ? new ArrayList<>() : new ArrayList<>(adapter.getBondedDevices());
    }

    /** Reports the bonded Bluetooth devices whose name starts with one of the device types. */
    public static void searchDevices(Context context, boolean remote, SearchListener listener) {
        searching = true;
        post(() -> {
            if (remote) for (BluetoothDevice d : bonded()) for (DeviceType type : deviceTypes) {
                if (searching && d.getName() != null && d.getName().toUpperCase(Locale.US).startsWith(type.name().toUpperCase(Locale.US))) {
                    listener.onDeviceDiscovered(new Device(type, CommunicationType.Bluetooth, d.getName(), d.getAddress()));
                }
            }
            searching = false;
            listener.onDiscoveryComplete();
        });
    }

    public static void searchDevicesWithDuration(Context context, boolean remote, long durationMs, SearchListener listener) {
        searchDevices(context, remote, listener);
    }

    public static void stopSearch() {
        searching = false;
    }

    public static void connectDevice(Device device) {
        selected = device;
        connect();
    }

    public static void initializeDeviceManager(Context context, DeviceStatusHandlerWithAudioJackDetection handler) {
        statusHandler = handler;
        connect();
    }

    /** Connects the selected reader once the device manager is there: a Bluetooth one must still be bonded. */
    private static void connect() {
        final Device device = selected;
        final DeviceStatusHandlerWithAudioJackDetection handler = statusHandler;
        if (device == null || handler == null) return;
        post(() -> {
            boolean found = device.getConnectionType() != CommunicationType.Bluetooth;
            for (BluetoothDevice d : bonded()) found |= d.getAddress().equals(device.getIdentifier());
            if (!found) {
                handler.onError("Device " + device.getIdentifier() + " is not paired");
                return;
            }
            if (connected == null || !connected.getIdentifier().equals(device.getIdentifier())) {
                setupDone = false;
                firmwareVersion = null;
                batteryLevel = 100;
            }
            connected = device;
            handler.onConnected();
        });
    }

    public static void releaseDevice() {
        final DeviceStatusHandlerWithAudioJackDetection handler = statusHandler;
        boolean was = connected != null;
        connected = null;
        selected = null;
        statusHandler = null;
        if (handler != null && was) post(handler::onDisconnected);
    }

    public static void releaseDeviceWithHandler(ReleaseHandler handler) {
        releaseDevice();
        post(handler::done);
    }

    public static void requestPairing(AudioJackPairingListener listener) {
        pairing = listener;
        post(() -> listener.onPairConfirmation(pairCode(), connected.getName()));
    }

    public static void requestPairingWithDevice(AudioJackPairingListenerWithDevice listener) {
        pairing = listener;
        post(() -> listener.onPairConfirmation(pairCode(), connected.getName(), connected));
    }

    private static String pairCode() {
        return String.format(Locale.US, "%06d", Math.abs(connected.getIdentifier().hashCode()) % 1000000);
    }

    public static void confirmPairing(boolean confirmed) {
        final Object listener = pairing;
        final Device device = connected;
        pairing = null;
        post(() -> {
            if (listener instanceof AudioJackPairingListener) {
                if (confirmed) ((AudioJackPairingListener) listener).onPairSucceeded();
                else ((AudioJackPairingListener) listener).onPairFailed();
            } else if (listener instanceof AudioJackPairingListenerWithDevice) {
                if (confirmed) ((AudioJackPairingListenerWithDevice) listener).onPairSucceeded(device);
                else ((AudioJackPairingListenerWithDevice) listener).onPairFailed();
            }
        });
    }

    public static void getSerialNumber(GetSerialNumberCallback cb) {
        post(() -> cb.done(readerState(), connected == null ? null : connected.getIdentifier().replace(":", "")));
    }

    public static void getBatteryLevel(GetBatteryLevelCallback cb) {
        post(() -> cb.done(readerState(), connected == null ? null : batteryLevel));
    }

    public static void waitForCardRemoval(Integer seconds, WaitForCardRemovalCallback cb) {
        post(() -> cb.done(readerState()));
    }

    public static boolean isSetupRequired() {
        return !setupDone;
    }

    public static void checkFirmwareUpdate(CheckFirmwareUpdateCallback cb) {
        post(() -> {
            int error = readerState() != 0 ? readerState() : online();
            FirmwareUpdateAction action = FIRMWARE.getFirmwareVersion().equals(firmwareVersion) ? FirmwareUpdateAction.No : FirmwareUpdateAction.Required;
            cb.done(error, error == 0 ? action : FirmwareUpdateAction.Unknown, error == 0 ? FIRMWARE : null);
        });
    }

    public static void doFirmwareUpdate(UpdateFirmwareCallback cb) {
        post(() -> {
            int error = readerState() != 0 ? readerState() : online();
            if (error == 0) {
                long size = FIRMWARE.getFirmwareFileSize();
                for (long done = 0; done < size; done += size / 4) cb.downloadProgress(Math.min(size, done + size / 4), size);
                for (int step = 1; step <= 4; step++) cb.updateProgress(step, 4);
                firmwareVersion = FIRMWARE.getFirmwareVersion();
                setupDone = false;
            }
            cb.done(error);
        });
    }

    public static void checkDeviceSetup(CheckDeviceSetupCallback cb) {
        post(() -> cb.done(readerState(), connected == null ? null : !setupDone));
    }

    public static void setupDevice(DeviceSetupCallback cb) {
        post(() -> {
            int error = readerState() != 0 ? readerState() : online();
            if (error == 0) setupDone = true;
            cb.done(error);
        });
    }

    /** Loads the reader's configuration, its card applications and its keys, one step each. */
    public static void setupDeviceWithProgress(DeviceSetupWithProgressCallback cb) {
        post(() -> {
            int error = readerState() != 0 ? readerState() : online();
            for (int step = 1; error == 0 && step <= 3; step++) cb.setupProgress(step, 3);
            if (error == 0) setupDone = true;
            cb.done(error);
        });
    }

    public static List<POSEntryMode> allowedPOSEntryModes() {
        return Arrays.asList(POSEntryMode.ContactEMV, POSEntryMode.MagStripe, POSEntryMode.Keyed);
    }

    public static CommunicationType getActiveCommunicationType() {
        return connected == null ? null : connected.getConnectionType();
    }

    /** TurnOnDeviceCallback has nothing to call: the stand-in reader is on. */
    public static void turnOnDeviceViaAudioJack(Context context, TurnOnDeviceCallback cb) {
    }

    public static void configureBeep(boolean beep, boolean errorBeep, ConfigureBeepCallback cb) {
        post(() -> cb.done(readerState()));
    }

    /** The magnetic stripe of the card in the reader, as track 2 data. */
    public static void readMagneticCardData(ReadMagneticCardDataCallback cb) {
        post(() -> {
            Card c = readerCard(null);
            String e = c.getCardExpirationDate();
            cb.done(readerState(), connected == null ? null : ";" + c.getCardNumber() + "=" + e.substring(2) + e.substring(0, 2) + "101?");
        });
    }

    public static void configureIdleShutdownTimeout(int seconds, ConfigureIdleShutdownTimeoutCallback cb) {
        post(() -> cb.done(readerState()));
    }

    public static void displayText(int timeoutSeconds, int style, String text, DisplayTextCallback cb) {
        post(() -> cb.done(readerState()));
    }

    public static void showHomeScreen(ShowHomeScreenCallback cb) {
        post(() -> cb.done(readerState()));
    }

    public static void configureApplicationSelection(ApplicationSelectionOption option, ConfigureApplicationSelectionCallback cb) {
        post(() -> {
            if (readerState() == 0) applicationSelection = option;
            cb.done(readerState());
        });
    }

    // ---- StoreAndForward ----

    public static void loginOffline(String username, String pass, LoginOfflineCallback cb) {
        post(() -> {
            int error = credentials(username, pass);
            offline = error == 0;
            cb.done(error);
        });
    }

    public static boolean isStoreAndForwardEnabled() {
        return offline || session != null;
    }

    private static void store(BaseStoreAndForwardTransactionRequest r, UCIFormat format, boolean reader, Card card, TransactionCallback cb) {
        Txn t = txn(r.getType(), r.getAmount(), r.getClientTransactionId(), r.getClerkID(), r.getMerchantInvoiceId(), r.getTransactionNotes(), null);
        t.uciFormat = uci(format);
        t.effect = STORE;
        pay(cb, t, reader, card, isStoreAndForwardEnabled() ? 0 : 4995);
    }

    public static void processStoreAndForwardCreditSaleTransactionWithCardReader(StoreAndForwardCreditSaleTransactionRequest r, TransactionCallback cb) {
        store(r, r.getUCIFormat(), true, null, cb);
    }

    public static void processStoreAndForwardCreditAuthTransactionWithCardReader(StoreAndForwardCreditAuthTransactionRequest r, TransactionCallback cb) {
        store(r, r.getUCIFormat(), true, null, cb);
    }

    public static void processKeyedStoreAndForwardTransactionWithCardReader(StoreAndForwardKeyedCardSaleTransactionRequest r, TransactionCallback cb) {
        store(r, r.getUCIFormat(), true, keyed(readerCard(null)), cb);
    }

    public static void processStoreAndForwardCashTransaction(StoreAndForwardCashSaleTransactionRequest r, TransactionCallback cb) {
        store(r, UCIFormat.Unknown, false, null, cb);
    }

    /** Sends a stored transaction to the gateway; it stays stored, marked completed. */
    public static void uploadStoredTransaction(String clientTransactionId, TransactionCallback cb) {
        final Txn s = stored.get(clientTransactionId);
        int error = s == null ? 2400 : s.completed || s.voidStored ? 4940 : 0;
        Txn t = s == null ? txn(TransactionType.Unknown, null, clientTransactionId, null, null, null, null)
                : txn(s.type, s.amount, s.clientId, s.clerkId, s.invoice, s.notes, null);
        t.uciFormat = s == null ? t.uciFormat : s.uciFormat;
        t.email = s == null ? null : s.email;
        t.effect = () -> s.completed = true;
        pay(cb, t, false, s == null ? null : s.card, error);
    }

    public static void processVoidStoredTransaction(StoreAndForwardVoidTransactionRequest r, TransactionCallback cb) {
        post(() -> {
            Txn s = stored.get(r.getOriginalClientTransactionID());
            int error = s == null ? 2400 : s.voidStored || s.completed ? 4940 : 0;
            if (error == 0) s.voidStored = true;
            cb.done(error, error == 0 ? response(s, TransactionResponseCode.Unknown) : null);
        });
    }

    private static StoredTransactionSummary storedSummary(Txn s) {
        return new StoredTransactionSummary(s.clientId, s.clerkId, s.type, null, null, null, s.notes, s.invoice, false, null, null,
                s.amount, null, s.entry(), s.time.substring(0, 10), s.time.substring(11), "UTC", null, s.signature, s.cardholder,
                s.completed ? "0" : null, s.completed ? 1 : 0, s.completed, UCIFormat.valueOf(s.uciFormat), s.email, s.voidStored);
    }

    public static void getStoredTransactionWithClientTransactionID(String clientTransactionId, GetStoredTransactionCallback cb) {
        post(() -> {
            Txn s = stored.get(clientTransactionId);
            cb.done(s == null ? 2400 : 0, s == null ? null : storedSummary(s));
        });
    }

    public static void getStoredTransactions(boolean pendingOnly, GetStoredTransactionsCallback cb) {
        post(() -> {
            List<StoredTransactionSummary> list = new ArrayList<>();
            for (Txn s : stored.values()) if (!pendingOnly || !(s.completed || s.voidStored)) list.add(storedSummary(s));
            cb.done(0, list.size(), list);
        });
    }

    public static void updateStoredTransaction(String clientTransactionId, CardholderInfo cardholderInfo, String invoice, boolean attended,
                                               boolean offlineMode, String signature, UpdateTransactionCallback cb) {
        post(() -> {
            Txn s = stored.get(clientTransactionId);
            if (s != null) {
                s.cardholder = cardholderInfo;
                s.signature = signature;
            }
            cb.done(s == null ? 2400 : 0);
        });
    }

    public static void deleteStoredTransactionWithClientTransactionID(String clientTransactionId, DeleteStoredTransactionCallback cb) {
        post(() -> cb.done(stored.remove(clientTransactionId) == null ? 2400 : 0));
    }

    public static void storeReceiptForStoredTransaction(String clientTransactionId, String email, StoreReceiptForStoredTransactionCallback cb) {
        post(() -> {
            Txn s = stored.get(clientTransactionId);
            if (s != null) s.email = email;
            cb.done(s == null ? 2400 : 0);
        });
    }
}
