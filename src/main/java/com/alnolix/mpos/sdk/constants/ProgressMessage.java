/*
 * Integer progress codes a PinPad transaction can report, held as plain int constants rather than
 * an enum so they compare directly with the Integer progress code passed to
 * TransactionCallback.updateProgress. Values are grouped in blocks of a hundred by stage: card
 * insertion, chip and PIN handling from 1000, magnetic swipe from 1100, contactless from 1200,
 * device state from 1300 and host-side steps from 1400. Each nonzero constant is written in hex
 * with its decimal value in a trailing comment, and no two constants share a value.
 */
package com.alnolix.mpos.sdk.constants;

/**
 * Progress messages list for PinPad devices
 */
public final class ProgressMessage {

	/**
	 * Zero sits outside every stage block, so it stays apart from all the stage codes below.
	 */
	public static final int Unknown = 0x0000;
	/**
	 * This block runs from 1000 through 1036 with no gaps, e.g. 0x03E8 = 3*256 + 232 = 1000 and
	 * 0x040C = 1036.
	 */
	public static final int PleaseInsertCard = 0x03E8;         //    1000;
	public static final int CardInserted = 0x03E9;             //    1001;
	public static final int ICCErrorSwipeCard = 0x03EA;        //    1002;
	public static final int ApplicationSelectionStarted = 0x03EB;      //    1003;
	public static final int ApplicationSelectionCompleted = 0x03EC;    //    1004;
	public static final int FirstPinEntryPrompt = 0x03ED;      //    1005;
	public static final int LastPinEntryPrompt = 0x03EE;      //    1006;
	public static final int PinEntryFailed = 0x03EF;      //    1007;
	/**
	 * Three hex digits here, as in 0x3F0 = 1008, give the same value as the four-digit form
	 * 0x03F0.
	 */
	public static final int PinEntryInProgress = 0x3F0;      //    1008;
	public static final int PinEntrySuccessful = 0x3F1;      //    1009;
	public static final int RetryPinEntryPrompt = 0x3F2;      //    1010;
	public static final int PleaseRemoveCard = 0x03F3;         //    1011;
	public static final int PresentCardAgain = 0x03F4;         //    1012;
	public static final int CardRemoved = 0x03F5;              //    1013;
	public static final int ReinsertCard = 0x03F6;             //    1014;
	public static final int RestartingTransactionDueToIncorrectPin = 0x03F7;                //    1015;
	public static final int ChipCardSwipeFailed = 0x03F8;      //    1016;
	public static final int ContactlessInterfaceFailedTryContact = 0x03F9;      //    1017;
	public static final int CardWasBlocked = 0x03FA;      //    1018;
	public static final int NotAuthorized = 0x03FB;      //    1019;
	public static final int TransactionCompleteRemoveCard = 0x03FC;              //    1020;
	public static final int RemoveCard = 0x03FD;               //    1021;
	public static final int InsertOrSwipeCard = 0x03FE;        //    1022;
	public static final int TransactionVoid = 0x03FF;          //    1023;
	public static final int CardReadOkRemoveCard = 0x0400;     //    1024;
	public static final int ProcessingTransaction = 0x0401;         //    1025;
	public static final int CardHolderBypassedPIN = 0x0402;         //    1026;
	public static final int NotAccepted = 0x0403;                   //    1027;
	public static final int ProcessingDoNotRemoveCard = 0x0404;     //    1028;
	public static final int Authorizing = 0x0405;                   //    1029;
	public static final int NotAcceptedRemoveCard = 0x0406;         //    1030;
	public static final int CardError = 0x0407;                     //    1031;
	public static final int CardErrorRemoveCard = 0x0408;           //    1032;
	public static final int Cancelled = 0x0409;                     //    1033;
	public static final int CancelledRemoveCard = 0x40A;            //    1034;
	public static final int TransactionVoidRemoveCard = 0x40B;      //    1035;
	public static final int UnknownAID = 0x040C;                    //    1036;
	/**
	 * Swipe codes start a new block at 0x044C = 1100, leaving 1037 to 1099 unused.
	 */
	public static final int WaitingforCardSwipe = 0x044C;           //    1100;
	public static final int SwipeDetected = 0x044D;                 //    1101;
	public static final int SwipeErrorReswipeMagStripe = 0x044E;    //    1102;
	/**
	 * Contactless codes occupy 1200 to 1206.
	 */
	public static final int TapDetected = 0x04B0;                   //    1200;
	public static final int UseContactInterfaceInsteadOfContactless = 0x04B1; //    1201;
	public static final int ErrorReadingContactlessCard = 0x04B2;   //    1202;
	public static final int RestartingContactlessInterface = 0x04B3; //   1203;
	public static final int TryContactInterface = 0x04B4;           //    1204;
	public static final int PleaseSeePhone = 0x04B5;                //    1205;
	public static final int MultipleContactlessCardsDetected = 0x04B6;      //    1206;
	/**
	 * Host-side steps occupy 1400 to 1406, e.g. 0x0578 = 5*256 + 120 = 1400.
	 */
	public static final int RecordingTransaction = 0x0578;          //    1400;
	public static final int UpdatingTransaction = 0x0579;           //    1401;
	public static final int GettingOnlineAuthorization = 0x057A;    //    1402;
	public static final int SendingReversal = 0x057B;               //    1403;
	public static final int GettingCardVerification = 0x057C;       //    1404;
	public static final int FetchingSecureCardEntryContent = 0x057D; // 1405;
	public static final int LoadingSecureCardEntryContent = 0x057E; //  1406;
	/**
	 * Device codes sit at 1300 and 1301 though declared after the 1400 block; only each value
	 * matters, not declaration order, since these are independent int constants.
	 */
	public static final int DeviceBusy = 0x0514;                    //    1300;
	public static final int CardHolderPressedCancelKey = 0x0515;    //    1301

}
