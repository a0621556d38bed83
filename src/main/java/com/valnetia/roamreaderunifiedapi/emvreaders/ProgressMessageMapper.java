/*
 * Translates a progress code, given as hex text from the reader, into a ProgressMessage;
 * CommandExecutor extends this class to inherit the mapping. The lookup is a chain of exact
 * comparisons that ignore case, so "C000" and "c000" both match but "C0" or "C00000" do not. No
 * code string appears in more than one branch, so the order of the tests changes no result. Any
 * string with no branch yields Unknown, and every lookup is logged with its input and result.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

abstract class ProgressMessageMapper {
    /**
     * The message must be non-null because equalsIgnoreCase is called on it; CommandExecutor
     * passes bytesToHex output, which is never null.
     */
    protected ProgressMessage toProgressMessage(String message) {
        // Kept when no branch matches, including for an empty string or a gap in the sequence such
        // as c019.
        ProgressMessage returnMessage = ProgressMessage.Unknown;

        // Codes c000 to c017 each have their own branch in ascending order; the chain then jumps
        // to c01a and c01b before it tests c018.
        if (message.equalsIgnoreCase("c000")) {
            returnMessage = ProgressMessage.CardInserted;
        } else if (message.equalsIgnoreCase("c001")) {
            returnMessage = ProgressMessage.ApplicationSelectionStarted;
        } else if (message.equalsIgnoreCase("c002")) {
            returnMessage = ProgressMessage.ApplicationSelectionCompleted;
        } else if (message.equalsIgnoreCase("c003")) {
            returnMessage = ProgressMessage.FirstPinEntryPrompt;
        } else if (message.equalsIgnoreCase("c004")) {
            returnMessage = ProgressMessage.RetrytPinEntryPrompt;
        } else if (message.equalsIgnoreCase("c005")) {
            returnMessage = ProgressMessage.LasttPinEntryPrompt;
        } else if (message.equalsIgnoreCase("c006")) {
            returnMessage = ProgressMessage.PinEntryInProgress;
        } else if (message.equalsIgnoreCase("c007")) {
            returnMessage = ProgressMessage.PinEntrySuccessful;
        } else if (message.equalsIgnoreCase("c008")) {
            returnMessage = ProgressMessage.PinEntryFailed;
        } else if (message.equalsIgnoreCase("c009")) {
            returnMessage = ProgressMessage.ReinsertCard;
        } else if (message.equalsIgnoreCase("c00a")) {
            returnMessage = ProgressMessage.ICCErrorSwipeCard;
        } else if (message.equalsIgnoreCase("c00b")) {
            returnMessage = ProgressMessage.SwipeErrorReswipeMagStripe;
        } else if (message.equalsIgnoreCase("c00c")) {
            returnMessage = ProgressMessage.PleaseInsertCard;
        } else if (message.equalsIgnoreCase("c00d")) {
            returnMessage = ProgressMessage.ContactlessTransactionRevertedToContact;
        } else if (message.equalsIgnoreCase("c00e")) {
            returnMessage = ProgressMessage.MultipleContactlessCardsDetected;
        } else if (message.equalsIgnoreCase("c00f")) {
            returnMessage = ProgressMessage.CardHolderPressedCancelKey;
        } else if (message.equalsIgnoreCase("c010")) {
            returnMessage = ProgressMessage.ErrorReadingContactlessCard;
        } else if (message.equalsIgnoreCase("c011")) {
            returnMessage = ProgressMessage.ContactlessCardStillInField;
        } else if (message.equalsIgnoreCase("c012")) {
            returnMessage = ProgressMessage.FirstEnterNewPINPrompt;
        } else if (message.equalsIgnoreCase("c013")) {
            returnMessage = ProgressMessage.ValidateNewPINPrompt;
        } else if (message.equalsIgnoreCase("c014")) {
            returnMessage = ProgressMessage.RetryEnterNewPINPrompt;
        } else if (message.equalsIgnoreCase("c015")) {
            returnMessage = ProgressMessage.PINChangeFailed;
        } else if (message.equalsIgnoreCase("c016")) {
            returnMessage = ProgressMessage.PINChangeEnded;
        } else if (message.equalsIgnoreCase("c017")) {
            returnMessage = ProgressMessage.ContactlessInterfaceFailedTryContact;
        } else if (message.equalsIgnoreCase("c01a")) {
            returnMessage = ProgressMessage.PleaseSeePhone;
        } else if (message.equalsIgnoreCase("c01b")) {
            returnMessage = ProgressMessage.PresentCardAgain;
        } else if (message.equalsIgnoreCase("c018") || message.equalsIgnoreCase("c0fb")) {
            returnMessage = ProgressMessage.CardRemoved;
        } else if (message.equalsIgnoreCase("c0fc")) {
            returnMessage = ProgressMessage.CardBlocked;
        } else if (message.equalsIgnoreCase("c0fd")) {
            returnMessage = ProgressMessage.NotAuthorized;
        } else if (message.equalsIgnoreCase("c0fe")) {
            returnMessage = ProgressMessage.CompleteCardRemove;
        } else if (message.equalsIgnoreCase("c0ff")) {
            returnMessage = ProgressMessage.PleaseRemoveCard;
        } else if (message.equalsIgnoreCase("c0fa")) {
            returnMessage = ProgressMessage.InsertOrSwipeCard;
        } else if (message.equalsIgnoreCase("c0e0")) {
            returnMessage = ProgressMessage.TransactionVoid;
        } else if (message.equalsIgnoreCase("c0e1")) {
            returnMessage = ProgressMessage.CardReadOkRemoveCard;
        } else if (message.equalsIgnoreCase("c0f8")) {
            returnMessage = ProgressMessage.ProcessingTransaction;
        } else if (message.equalsIgnoreCase("c0e2")) {
            returnMessage = ProgressMessage.CardHolderBypassedPIN;
        } else if (message.equalsIgnoreCase("c0e3") || message.equalsIgnoreCase("c0e6")) {
            returnMessage = ProgressMessage.NotAccepted;
        } else if (message.equalsIgnoreCase("c0e4")) {
            returnMessage = ProgressMessage.ProcessingDoNotRemoveCard;
        } else if (message.equalsIgnoreCase("c0e5")) {
            returnMessage = ProgressMessage.Authorizing;
        } else if (message.equalsIgnoreCase("c0e7") || message.equalsIgnoreCase("c0ea")) {
            returnMessage = ProgressMessage.NotAcceptedRemoveCard;
        } else if (message.equalsIgnoreCase("c0e8")) {
            returnMessage = ProgressMessage.CardError;
        } else if (message.equalsIgnoreCase("c0e9")) {
            returnMessage = ProgressMessage.CardErrorRemoveCard;
        } else if (message.equalsIgnoreCase("c0eb")) {
            returnMessage = ProgressMessage.Cancelled;
        } else if (message.equalsIgnoreCase("c0ec")) {
            returnMessage = ProgressMessage.CancelledRemoveCard;
        } else if (message.equalsIgnoreCase("c0ed")) {
            returnMessage = ProgressMessage.TransactionVoid;
        } else if (message.equalsIgnoreCase("c0ee")) {
            returnMessage = ProgressMessage.TransactionVoidRemoveCard;
        } else if (message.equalsIgnoreCase("c0ef")) {
            returnMessage = ProgressMessage.UnknownAID;
        }

        // Logged under the tag "getEnum" for every call, matched or not.
        LogUtils.write("getEnum", "getEnum::message::" + message  + "::returnMessage::" + returnMessage.toString());
        return returnMessage;
    }
}
