/*
 * Shows the end-of-trip receipt screen, where a rider rates the trip and enters an email address
 * or phone number, then posts the rating and calls MainActivity.sendEmailText with the
 * confirmation number. onCreate fills the views from the launching Intent and from static values,
 * wires the listeners, and arms a two-minute timer that presses submit by itself; each edit to
 * either field cancels that timer and arms a new one. Outside accessibility mode onClick does the
 * submit, and inside it onLongClick does. Both clear the static receiptActivity reference, which
 * every timer task checks before pressing the button. Server replies arrive in
 * callbackResponseReceived, a global-layout listener reports keyboard changes so the layout can
 * shrink or expand, and the lifecycle callbacks bring the task back to the front and cancel the
 * timers.
 */
package ralleren.bsd.backseat.activities;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.classes.CustomTextWatcher;
import ralleren.bsd.backseat.classes.MyExceptionHandler;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticClasses;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.fragments.HomeFragment;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;
import ralleren.bsd.backseat.interfaces.OnKeyboardVisibilityListener;
import ralleren.bsd.backseat.network.HttpVolleyRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ReceiptActivity extends AppCompatActivity implements CallbackResponseListener, View.OnClickListener, View.OnLongClickListener, RatingBar.OnRatingBarChangeListener, OnKeyboardVisibilityListener {
	/**
	 * Counts Done/Enter presses in accessibility mode. Both fields share it, so one press in the
	 * email field and one in the phone field also add up to 2 and hide the keyboard; it goes back
	 * to 0 after hiding.
	 */
	private int keypadDoneBtnCounter;
	public Button btnSubmit;
	private EditText etEmailAddress, etCellNumber;
	private TextView tvPaymentReceiptTitle, tvEmailAddressLbl, etPhoneNumberLbl, tvTotalLbl, tvTotalVal;
	private RatingBar ratingBar;
	private String confirmationNumber;
	/**
	 * Rating text sent as ServiceQuality. It is static and starts as "0", onCreate sets it from
	 * the rating bar's integer progress, and onRatingChanged sets it to the float's text, such as
	 * "3.5".
	 */
	public static String tripRating = "0";
	public TextView tvInternet;
	/**
	 * audioMsgForEmailTimerTask fires once, 4 s after setup, and only in accessibility mode.
	 * autoSendReceiptTimerTask is the pending auto-submit and is replaced each time a field's text
	 * is edited.
	 */
	private TimerTask audioMsgForEmailTimerTask, autoSendReceiptTimerTask;

	/**
	 * Set in onCreate and set back to null on submit or in onStop. Timer tasks and onUserLeaveHint
	 * test it, so a task that fires after the screen was submitted or stopped does not press the
	 * button again.
	 */
	public static ReceiptActivity receiptActivity;
	private RelativeLayout rlEmailVoiceRecognition;
	/**
	 * Each java.util.Timer runs its tasks on its own background thread, which is why every task
	 * posts its work through runOnUiThread before touching views.
	 */
	private Timer autoSendReceiptTimer = new Timer();
	private LinearLayout llFareLayout;
	private InputMethodManager inputMethodManager;
	private Timer audioMsgForEmailTimer = new Timer();
	/**
	 * Candidate strings from the last speech recognition result. It is cleared once the rider
	 * accepts the spoken address.
	 */
	private ArrayList<String> customerEmail = null;


	/**
	 * ********************************************************************************
	 * called when activity called first time
	 * responsible for
	 * initialization
	 * ********************************************************************************
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The whole setup is in one try, so an exception is logged instead of crashing the app. A
		// failure before clickListener runs leaves the submit button without listeners.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_receipt);

			// Views have to be looked up first, because the steps below use tvTotalVal, ratingBar
			// and both fields.
			initializeUXVariable();
			receiptActivity = this;

			StaticDeclarations.IS_TRIP_DETAIL_FRAGMENT_VISIBLE = false;
            if (MainActivity.getInstance() != null)
                MainActivity.getInstance().showFragment(HomeFragment.TAG);

			BackSeatStatus.statusMsg = "Receipt/Rating screen";

			// MyExceptionHandler handles uncaught exceptions on every thread. The "crash" and
			// "crashReason" extras read just below only produce a toast that reports the restart.
			Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(
					this));
			if (getIntent().getBooleanExtra("crash", false)) {
				Toast.makeText(
						this,
						"App restarted after crash\n"
								+ getIntent().getStringExtra("crashReason"),
						Toast.LENGTH_LONG).show();
			}


			Intent obj = getIntent();
			confirmationNumber = obj.getStringExtra("confirmationNumber");
			String totalFare = obj.getStringExtra("totalFare");
			String cardBalance = obj.getStringExtra("cardBalance");

			// The fare is shown exactly as received, with only the currency symbol added. Unlike
			// the card balance below, it is not formatted.
			tvTotalVal.setText(StaticDeclarations.CURRENCY_SYMBOL + totalFare);
			// Setting these texts fires the watchers added in initializeUXVariable. When the
			// stored values are not empty, those watchers save the text back and schedule an
			// auto-submit task of their own.
			etEmailAddress.setText(StaticDeclarations.emailVal);
			etCellNumber.setText(StaticDeclarations.cellNumberVal);
            // Integer progress text, such as "0", so tripRating is never empty before the rider
            // touches the bar.
            tripRating = String.valueOf(ratingBar.getProgress());


            // The inner try means a null or unparseable cardBalance only skips the dialog, and the
            // rest of onCreate still runs. An empty string skips it silently. For "12.5" the
            // dialog shows the currency symbol followed by "12.50", and Locale.US keeps '.' as the
            // decimal separator.
            try {
                if (!cardBalance.isEmpty()) {
					if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().createAlertDialog(
                            ReceiptActivity.this,
                            "Transaction Result",
                            "Amount Paid: " +
                                    String.format(Locale.US, "%s%.2f", StaticDeclarations.CURRENCY_SYMBOL, Double.parseDouble(cardBalance)));
                }
            }
            } catch (Exception e) {
				String custom_msg = "[Exception in ReceiptActivity:onCreate] \n[" + e.getLocalizedMessage() + "]";
				StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
			}


			clickListener();

			// Cancels any task the prefill watchers scheduled above, so only the task created next
			// stays pending.
			if (autoSendReceiptTimerTask != null) {
				autoSendReceiptTimerTask.cancel();
				autoSendReceiptTimer.purge();
			}
			autoSendReceiptTimerTask = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// The click type has to match the handler that does the work:
								// onLongClick submits only in accessibility mode, and onClick
								// submits only outside it.
								if (receiptActivity != null && StaticDeclarations.IS_ACCESSIBILITY_MODE)
									btnSubmit.performLongClick(); // in accessibility mode a long press submits
								else if (receiptActivity != null)
									btnSubmit.performClick();
							} catch (Exception e) {
								String custom_msg = "[Exception in ReceiptActivity:onCreate] \n[" + e.getLocalizedMessage() + "]";
								StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
							}
						}
					});
				}
			};
			// 120000 ms is two minutes without edits before the receipt is submitted
			// automatically.
			autoSendReceiptTimer.schedule(autoSendReceiptTimerTask, 120000);


			// After this, keyboard open and close changes reach onVisibilityChanged.
			setKeyboardVisibilityListener(this);

		} catch (Exception e) {
			String custom_msg = "[Exception in ReceiptActivity:onCreate] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
		}

	}


	/**
	 * ********************************************************************************
	 * method used to initialize layout variable
	 * ********************************************************************************
	 */
	private void initializeUXVariable() {
		try {
			// Every view and listener is set up inside this single try. An exception at any step
			// skips all the steps after it, and the error is only logged.
			tvPaymentReceiptTitle = (TextView) findViewById(R.id.tvPaymentReceiptTitle);

			llFareLayout = (LinearLayout) findViewById(R.id.llFareLayout);

			tvTotalLbl = (TextView) findViewById(R.id.tvReceiptTotalLbl);
			tvTotalVal = (TextView) findViewById(R.id.tvReceiptTotalVal);

			tvInternet = (TextView) findViewById(R.id.tvInternet);

			ratingBar = (RatingBar) findViewById(R.id.ratingBar);

			// The cast needs the rating bar's progress drawable to be a LayerDrawable with at
			// least three layers. The third layer gets the colour filter; otherwise the cast or
			// the index throws and the rest of this method is skipped.
			LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
			stars.getDrawable(2).setColorFilter(0xff00ffff, PorterDuff.Mode.SRC_IN);

			tvEmailAddressLbl = (TextView) findViewById(R.id.tvEmailAddressLbl);
			etEmailAddress = (EditText) findViewById(R.id.etEmailAddress);
			etPhoneNumberLbl = (TextView) findViewById(R.id.etPhoneNumberLbl);
			etCellNumber = (EditText) findViewById(R.id.etPhoneNumber);

			btnSubmit = (Button) findViewById(R.id.btnSubmit);
			rlEmailVoiceRecognition = (RelativeLayout) findViewById(R.id.rlEmailVoiceRecognition);
			ImageView btnSpeakEmail = (ImageView) findViewById(R.id.btnSpeakEmail);


			inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			// Removing the transformation method shows the typed characters as they are, with no
			// masking.
			etCellNumber.setTransformationMethod(null);

			ratingBar.setOnRatingBarChangeListener(this);

			etEmailAddress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					reSizeGUI(true);
				}
			});
			// Returns false so the EditText still handles the touch itself for focus and cursor
			// placement; this listener only shrinks the layout on ACTION_UP.
			etEmailAddress.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						reSizeGUI(true);
					}
					return false;
				}
			});

			etCellNumber.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					reSizeGUI(true);
				}
			});
			etCellNumber.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						reSizeGUI(true);
					}
					return false;
				}
			});


			// IME actions arrive with a null event, hence the null check. Returning false lets the
			// default editor action run, and returning true consumes it, so actions other than
			// Done/Enter are swallowed. In accessibility mode the first press only speaks a prompt
			// and the second hides the keyboard: counter 0 to 1 speaks, 1 to 2 hides and resets to
			// 0.
			etEmailAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

						if (!StaticDeclarations.IS_ACCESSIBILITY_MODE) {
							reSizeGUI(false);
							inputMethodManager.hideSoftInputFromWindow(etEmailAddress.getWindowToken(), 0);
							return false;
						} else {
							keypadDoneBtnCounter++;
							if (keypadDoneBtnCounter == 2) {
								inputMethodManager.hideSoftInputFromWindow(etEmailAddress.getWindowToken(), 0);
								keypadDoneBtnCounter = 0;
								return false;
							} else
								StaticFunctions.accessibilityTextToSpeech("press again to close keypad.");
						}
					}
					return true;
				}
			});

			// Same rules as the email field's handler. The counter is shared with that field, not
			// reset per field.
			etCellNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

						if (!StaticDeclarations.IS_ACCESSIBILITY_MODE) {
							reSizeGUI(false);
							inputMethodManager.hideSoftInputFromWindow(etCellNumber.getWindowToken(), 0);
							return false;
						} else {
							keypadDoneBtnCounter++;
							if (keypadDoneBtnCounter == 2) {
								inputMethodManager.hideSoftInputFromWindow(etCellNumber.getWindowToken(), 0);
								keypadDoneBtnCounter = 0;
								return false;
							} else
								StaticFunctions.accessibilityTextToSpeech("press again to close keypad.");
						}
					}
					return true;
				}
			});


			// In accessibility mode both fields also get CustomTextWatcher with the shared
			// text-to-speech engine. A one-shot 4000 ms task speaks an instruction and shows the
			// voice overlay, and tapping the overlay hides it and speaks a hint.
			if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
				etEmailAddress.addTextChangedListener(new CustomTextWatcher(
						etEmailAddress, StaticDeclarations.textToSpeech));

				etCellNumber.addTextChangedListener(new CustomTextWatcher(
						etCellNumber, StaticDeclarations.textToSpeech));

				if (audioMsgForEmailTimerTask != null) {
					audioMsgForEmailTimerTask.cancel();
					audioMsgForEmailTimer.purge();
				}
				audioMsgForEmailTimerTask = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									StaticFunctions.accessibilityTextToSpeech(getString(R.string.receipt_activity_speak_email_phone));
									rlEmailVoiceRecognition.setVisibility(View.VISIBLE);
									// onActivityResult replaces this listener once a spoken result
									// arrives, so a later tap on the overlay accepts that result
									// instead.
									rlEmailVoiceRecognition.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											rlEmailVoiceRecognition.setVisibility(View.GONE);
											StaticFunctions.accessibilityTextToSpeech(getString(R.string.receipt_activity_speak_email_phone_hint));
										}
									});
								} catch (Exception e) {
									String custom_msg = "[Exception in ReceiptActivity:initializeUXVariable] \n[" + e.getLocalizedMessage() + "]";
									StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
								}
							}
						});
					}
				};
				audioMsgForEmailTimer.schedule(audioMsgForEmailTimerTask, 4000);
			}


			// Starts speech recognition with REQ_CODE_SPEECH_INPUT, and onActivityResult handles
			// the result.
			btnSpeakEmail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					StaticFunctions.accessibilityTextToSpeech("Now speak email or phone number.");
					promptSpeechInput(AppConstants.REQ_CODE_SPEECH_INPUT);
				}
			});


			// Together the callbacks restart the countdown. onTextChanged cancels the pending
			// auto-submit, then afterTextChanged saves the text to emailVal and schedules a fresh
			// two-minute task. When the field is emptied the task is cancelled and nothing new is
			// scheduled, and emailVal keeps its previous value.
			etEmailAddress.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					try {
						if (s.length() > 0) {
							StaticDeclarations.emailVal = s.toString();

							autoSendReceiptTimerTask = new TimerTask() {
								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												if (receiptActivity != null && StaticDeclarations.IS_ACCESSIBILITY_MODE)
													btnSubmit.performLongClick();
												else if (receiptActivity != null)
													btnSubmit.performClick();
											} catch (Exception e) {
												String custom_msg = "[Exception in ReceiptActivity:initializeUXVariable:afterTextChanged] \n[" + e.getLocalizedMessage() + "]";
												StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
											}
										}
									});
								}
							};
							autoSendReceiptTimer.schedule(autoSendReceiptTimerTask, 120000);
						}
					} catch (Exception e) {
						String custom_msg = "[Exception in ReceiptActivity:etEmailAddress.afterTextChanged] \n[" + e.getLocalizedMessage() + "]";
						StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
					}
				}

				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
										  int before, int count) {
					try {
						if (autoSendReceiptTimerTask != null) {
							autoSendReceiptTimerTask.cancel();
							autoSendReceiptTimer.purge();
						}
					} catch (Exception e) {
						String custom_msg = "[Exception in ReceiptActivity:initializeUXVariable:onTextChanged] \n[" + e.getLocalizedMessage() + "]";
						StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
					}
				}

			});

			// None of the three overrides calls super, so all phone formatting comes from the code
			// below and not from the base class.
			etCellNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {

				private boolean backspacingFlag = false;
				private boolean editedFlag = false;
				private int cursorComplement;

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Number of characters after the cursor. For example, text of length 9 with
					// the cursor at 9 gives 0, so after reformatting the cursor goes back to the
					// end.
					cursorComplement = s.length() - etCellNumber.getSelectionStart();
					//we check if the input try to erase some character
					if (count > after) {
						// When more characters are removed than added, the change is a deletion.
						// Formatting is then skipped so the rider can delete the brackets and
						// dash.
						backspacingFlag = true;
					} else {
						backspacingFlag = false;
					}
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					try {
						// Cancels the pending auto-submit before afterTextChanged schedules a new
						// one, so edits never leave two tasks pending.
						if (autoSendReceiptTimerTask != null) {
							autoSendReceiptTimerTask.cancel();
							autoSendReceiptTimer.purge();
						}
					} catch (Exception e) {
						String custom_msg = "[Exception in ReceiptActivity:etEmailAddress.onTextChanged] \n[" + e.getLocalizedMessage() + "]";
						StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
					}
				}


				@Override
				public void afterTextChanged(Editable s) {
					//s:  This is the text wrote into the EditText

					try {
						String string = s.toString();
						//We leave only the numerical elements of the text, eliminating possible parentheses, spaces and traces
						String phone = string.replaceAll("[^\\d]", "");

						// The setText calls below re-enter this method. On that nested call
						// editedFlag is true, so it takes the else branch, resets the flag and
						// formats nothing, which stops the recursion.
						if (!editedFlag) {
							// Worked cases: "555123" becomes "(555) 123-" and "5551234567" becomes
							// "(555) 123-4567". With three to five digits, "5551" becomes "(555)
							// 1". Digits past the tenth are kept after the dash.
							if (phone.length() >= 6 && !backspacingFlag) {
								//to be able to edit the field
								editedFlag = true;
								//We create the text format (XXX) XXX-XXXX
								String ans = "(" + phone.substring(0, 3) + ") " + phone.substring(3, 6) + "-" + phone.substring(6);

								etCellNumber.setText(ans);
								//we keep the cursor at the same distance from the end
								etCellNumber.setSelection(etCellNumber.getText().length() - cursorComplement);
							} else if (phone.length() >= 3 && !backspacingFlag) {
								//for the editing of the field
								editedFlag = true;
								//we create the text format (XXX) XXX
								String ans = "(" + phone.substring(0, 3) + ") " + phone.substring(3);

								etCellNumber.setText(ans);
								etCellNumber.setSelection(etCellNumber.getText().length() - cursorComplement);
							}

							// The stored value keeps the formatting. Submit later strips
							// everything except '+' and digits.
							try {
								if (s.length() > 0) {
									StaticDeclarations.cellNumberVal = s.toString();

									autoSendReceiptTimerTask = new TimerTask() {
										@Override
										public void run() {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														if (receiptActivity != null && StaticDeclarations.IS_ACCESSIBILITY_MODE)
															btnSubmit.performLongClick();
														else if (receiptActivity != null)
															btnSubmit.performClick();
													} catch (Exception e) {
														String custom_msg = "[Exception in ReceiptActivity:etEmailAddress.addTextChangedListener] \n[" + e.getLocalizedMessage() + "]";
														StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
													}
												}
											});
										}
									};
									autoSendReceiptTimer.schedule(autoSendReceiptTimerTask, 120000);
								}
							} catch (Exception e) {
								String custom_msg = "[Exception in ReceiptActivity:etEmailAddress.addTextChangedListener] \n[" + e.getLocalizedMessage() + "]";
								StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
							}
						} else {
							// Reached only on the nested call that setText triggers.
							editedFlag = false;
						}
					} catch (Exception e) {
						String custom_msg = "[Exception in ReceiptActivity:etEmailAddress.addTextChangedListener] \n[" + e.getLocalizedMessage() + "]";
						StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
					}
				}

			});


		} catch (Exception e) {
			String custom_msg = "[Exception in ReceiptActivity:initializeUXVariable] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
		}
	}



	/**
	 * true hides the fare block and sets the title, both labels and the button to the _12ssp
	 * dimension. getDimension returns pixels, hence COMPLEX_UNIT_PX. false only shows the fare
	 * block again, and the text sizes set earlier stay as they are. runOnUiThread runs the work at
	 * once on the UI thread and posts it otherwise, so callers on any thread can use this.
	 */
	private void reSizeGUI(final boolean toReduceSize) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (toReduceSize) {
						llFareLayout.setVisibility(View.GONE);
						tvPaymentReceiptTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._12ssp));
						tvEmailAddressLbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._12ssp));
						etPhoneNumberLbl.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._12ssp));
						btnSubmit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._12ssp));
					} else {
						llFareLayout.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					String custom_msg = "[Exception in ReceiptActivity:reSizeGUI] \n[" + e.getLocalizedMessage() + "]";
					StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
				}
			}
		});
	}


	/**
	 * ********************************************************************************
	 * used to set onClickListener() on various views
	 * ********************************************************************************
	 */
	private void clickListener() {
		try {
			// The three text views speak their own text through onClick. The submit button gets
			// both listeners because the accessibility mode decides which one acts.
			tvPaymentReceiptTitle.setOnClickListener(this);
			tvTotalLbl.setOnClickListener(this);
			tvTotalVal.setOnClickListener(this);
			btnSubmit.setOnClickListener(this);

			btnSubmit.setOnLongClickListener(this);

		} catch (Exception e) {
			String custom_msg = "[Exception in ReceiptActivity:clickListener] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
		}
	}


	/**
	 * ********************************************************************************
	 * if activity pause due to some reason again prepare it
	 * ********************************************************************************
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();
			// The keyboard stays hidden when the screen comes back. GLOBAL_CONTEXT is set to this
			// activity, so the toasts in callbackResponseReceived use it.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			StaticDeclarations.GLOBAL_CONTEXT = this;

			// Connectivity is checked only here, so the banner shows the state at resume time.
			if (StaticFunctions.isNetworkConnected(this))
				tvInternet.setVisibility(View.GONE);
			else
				tvInternet.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			String custom_msg = "[Exception in ReceiptActivity:onResume] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
		}
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		try {
			super.onWindowFocusChanged(hasFocus);
			// Lock mode is applied again on every focus change. onUserInteraction does the same on
			// each touch or key press.
			if (StaticDeclarations.PUT_DEVICE_IN_LOCK_MODE) {
				if (MainActivity.getInstance() != null)
					MainActivity.getInstance().fullLockMode();
			}

		} catch (Exception e) {
			String custom_msg = "[Exception in ReceiptActivity:onWindowFocusChanged] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
			Log.d("Backseat", custom_msg);
		}
	}

	@Override
	public void onUserInteraction() {
		try {
			if (StaticDeclarations.PUT_DEVICE_IN_LOCK_MODE)
				if (MainActivity.getInstance() != null)
					MainActivity.getInstance().fullLockMode();
			super.onUserInteraction();
		} catch (Exception e) {
			String custom_msg = "[Exception in ReceiptActivity:onUserInteraction] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
		}
	}


	/**
	 * ********************************************************************************
	 * this method is called if user want to exit without going in background by
	 * using some hard key like home key
	 * ********************************************************************************
	 */
	@Override
	protected void onUserLeaveHint() {
		try {
			// Leaving through Home submits at once, the same way the auto-submit timer does.
			if (receiptActivity != null && StaticDeclarations.IS_ACCESSIBILITY_MODE)
				btnSubmit.performLongClick();
			else if (receiptActivity != null)
				btnSubmit.performClick();

			if (StaticDeclarations.PUT_DEVICE_IN_LOCK_MODE) {
				// While statusMsg equals the downloadingFile string the task is not brought back.
				// Otherwise lock mode returns this task to the front.
				if (!BackSeatStatus.statusMsg.equals(getResources().getString(R.string.downloadingFile))) {
					ActivityManager mngr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					if (mngr != null)
						mngr.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
				}
			}

		} catch (Exception e) {
			String custom_msg = "[Exception in ReceiptActivity:onUserLeaveHint] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
			Log.d("Backseat", custom_msg);
		}
		super.onUserLeaveHint();
	}


	/**
	 * ********************************************************************************
	 * called on exiting from activity
	 * ********************************************************************************
	 */
	@Override
	protected void onStop() {
		try {
			// Clearing the fields fires the text watchers: onTextChanged cancels the pending task,
			// and empty text schedules nothing new. The statics are cleared first, so the next
			// receipt screen starts with empty fields.
			inputMethodManager.hideSoftInputFromWindow(etEmailAddress.getWindowToken(), 0);
			StaticDeclarations.emailVal = "";
			StaticDeclarations.cellNumberVal = "";
			etEmailAddress.setText(StaticDeclarations.emailVal);
			etCellNumber.setText(StaticDeclarations.cellNumberVal);

			receiptActivity = null;
			if (StaticDeclarations.IS_SWIPER_SETUP_COMPLETED)
				BackSeatStatus.statusMsg = "PIM Ready";

			// Explicit cancel for the case where the fields were already empty and the watchers
			// did nothing.
			if (autoSendReceiptTimerTask != null) {
				autoSendReceiptTimerTask.cancel();
				autoSendReceiptTimer.purge();
			}

			if (audioMsgForEmailTimerTask != null) {
				audioMsgForEmailTimerTask.cancel();
				audioMsgForEmailTimer.purge();
			}

		} catch (Exception e) {
			String custom_msg = "[Exception in ReceiptActivity:onStop] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
		}
		super.onStop();
	}


	/**
	 * ********************************************************************************
	 * called when activity goes in background
	 * ********************************************************************************
	 */
	@Override
	protected void onPause() {
		try {
			// Restores the layout and hides the keyboard from both fields before the screen loses
			// focus.
			reSizeGUI(false);

			inputMethodManager.hideSoftInputFromWindow(etEmailAddress.getWindowToken(), 0);
			inputMethodManager.hideSoftInputFromWindow(etCellNumber.getWindowToken(), 0);

			Boolean systemBarSettings = AppSharedPreferences.getSystemBarSettings(this);
			// When the saved system bar setting is false, the task is moved back to the front so
			// the device stays on this app. super.onPause runs only if these steps do not throw.
			if (!systemBarSettings) {
				ActivityManager mngr = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				if (mngr != null)
					mngr.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
			}
			super.onPause();
		} catch (Exception e) {
			String custom_msg = "[Exception in ReceiptActivity:onPause] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Timer.cancel drops every pending task and ends each timer's thread.
			autoSendReceiptTimer.cancel();
			audioMsgForEmailTimer.cancel();
		} catch (Exception e) {
			String custom_msg = "[Exception in ReceiptActivity:onDestroy] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
		}
		super.onDestroy();
	}

	/**
	 * ********************************************************************************
	 * This method is called on the server to send rating against a trip for a driver
	 * ********************************************************************************
	 */
	private void sendTripRating() {
		try {
			// This activity serves as both the context and the callback listener.
			// callbackResponseReceived has a branch for SDUpdateDriverRating.
			HttpVolleyRequests request = new HttpVolleyRequests(this, this);
			Map<String, String> parameter = new HashMap<String, String>();
			parameter.put("ConfirmationNo", confirmationNumber);
			parameter.put("ServiceQuality", tripRating);
			// 18: update driver rating request
			request.postHttp(StaticClasses.APIs.SDUpdateDriverRating, parameter, false, 100);
		} catch (Exception e) {
			String custom_msg = "[Exception in ReceiptActivity:sendTripRating] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
		}
	}


	/**
	 * ********************************************************************************
	 * click listener method
	 * ********************************************************************************
	 */
	@Override
	public void onClick(View view) {
		try {
			switch (view.getId()) {
				// Only acts outside accessibility mode, and onLongClick repeats these steps inside
				// it. The fields are saved to the statics before sendEmailText is called. The
				// phone keeps only '+' and digits, so "(555) 123-4567" becomes "5551234567".
				case R.id.btnSubmit:
					if (!StaticDeclarations.IS_ACCESSIBILITY_MODE) {
						reSizeGUI(false);
						inputMethodManager.hideSoftInputFromWindow(
								etEmailAddress.getWindowToken(), 0);
						StaticDeclarations.emailVal = etEmailAddress.getText().toString();
						StaticDeclarations.cellNumberVal = etCellNumber.getText().toString().replaceAll("[^+0-9]", "");
						if (autoSendReceiptTimerTask != null) {
							autoSendReceiptTimerTask.cancel();
							autoSendReceiptTimer.purge();
						}
						// Every path shown gives tripRating a non-empty value, so each submit also
						// posts the rating.
						if (!tripRating.isEmpty())
							sendTripRating();
						if (MainActivity.getInstance() != null)
							MainActivity.getInstance().sendEmailText(false, confirmationNumber);
						// Cleared before finish so any timer task that fires later does nothing.
						receiptActivity = null;
						if (StaticDeclarations.IS_SWIPER_SETUP_COMPLETED)
							BackSeatStatus.statusMsg = "PIM Ready";
						finish();
					}
					break;

				case R.id.tvPaymentReceiptTitle:
					StaticFunctions.accessibilityTextToSpeech(tvPaymentReceiptTitle.getText().toString());
					break;

				case R.id.tvReceiptTotalLbl:
					StaticFunctions.accessibilityTextToSpeech(tvTotalLbl.getText().toString());
					break;

				// Speaks a prefix string before the total so the amount is read with context.
				case R.id.tvReceiptTotalVal:
					StaticFunctions.accessibilityTextToSpeech(getString(
							R.string.payment_total_value) + tvTotalVal.getText().toString());
					break;

				default:
					break;
			}
		} catch (Exception e) {
			String custom_msg = "[Exception in ReceiptActivity:onClick] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Returns true for every view, which consumes the long press so no click follows. Outside
		// accessibility mode a long press on submit does nothing.
		switch (view.getId()) {
			case R.id.btnSubmit:
				try {
					if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
						reSizeGUI(false);
						inputMethodManager.hideSoftInputFromWindow(
								etEmailAddress.getWindowToken(), 0);
						StaticDeclarations.emailVal = etEmailAddress.getText()
								.toString();
						StaticDeclarations.cellNumberVal = etCellNumber.getText()
								.toString().replaceAll("[^+0-9]", "");

						if (autoSendReceiptTimerTask != null) {
							autoSendReceiptTimerTask.cancel();
							autoSendReceiptTimer.purge();
						}

						if (!tripRating.isEmpty())
							sendTripRating();

						if (MainActivity.getInstance() != null)
							MainActivity.getInstance().sendEmailText(false, confirmationNumber);

						receiptActivity = null;

						if (StaticDeclarations.IS_SWIPER_SETUP_COMPLETED)
							BackSeatStatus.statusMsg = "PIM Ready";

						finish();
					}

				} catch (Exception e) {
					String custom_msg = "[Exception in ReceiptActivity:onLongClick:btnSubmit] \n[" + e.getLocalizedMessage() + "]";
					StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
				}
				break;

			default:
				break;
		}

		return true;
	}


	/**
	 * ********************************************************************************
	 * call back called when server request end
	 * ********************************************************************************
	 */
	@Override
	public void callbackResponseReceived(int actionId, JSONObject data,
										 int status) {
		// Handles two action ids and ignores all others. A reply with status above 0 and non-null
		// data counts as success. Any other reply on the email path shows the JSON text, or
		// fallback text when data is null.
		if (actionId == StaticClasses.APIs.SEND_TRIP_EMAIL_TO_CUSTOMER) {
			try {
				if (status > 0 && data != null) {
					StaticFunctions.accessibilityTextToSpeech("Receipt Sent by Email/SMS");
					StaticFunctions.showCustomToast(StaticDeclarations.GLOBAL_CONTEXT,
							"Receipt Sent by Email/SMS", Toast.LENGTH_SHORT);
				} else
					StaticFunctions.showToast((data != null ? data.toString() : "No JOSN response"), Toast.LENGTH_LONG);

			} catch (Exception e) {
				String custom_msg = "[Exception in ReceiptActivity:callbackResponseReceived:SEND_TRIP_EMAIL_TO_CUSTOMER] \n[" + e.getLocalizedMessage() + "]";
				StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
			}
		} else if (actionId == StaticClasses.APIs.SDUpdateDriverRating) {
			try {
				// The rating bar is disabled after any rating reply, successful or not, so the
				// rating cannot change afterwards.
				ratingBar.setEnabled(false);
				if (status > 0 && data != null)
					StaticFunctions.showCustomToast(StaticDeclarations.GLOBAL_CONTEXT,
							"Rating submitted", Toast.LENGTH_SHORT);
			} catch (Exception e) {
				String custom_msg = "[Exception in ReceiptActivity:callbackResponseReceived:SDUpdateDriverRating] \n[" + e.getLocalizedMessage() + "]";
				StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
			}
		}
	}


	/**
	 * Showing google speech input dialog
	 *
	 * @param RECOG_CODE request code used for the speech recognition result
	 */
	public void promptSpeechInput(int RECOG_CODE) {
		try {
			// Uses the free-form language model with the device's default locale and a prompt
			// string. When no activity handles recognition, only a toast is shown.
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt_email));

			try {

				startActivityForResult(intent, RECOG_CODE);
			} catch (ActivityNotFoundException a) {
				StaticFunctions.showToast(getString(R.string.speech_not_supported), Toast.LENGTH_SHORT);
			}
		} catch (Exception e) {
			String custom_msg = "[Exception in ReceiptActivity:promptSpeechInput] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
		}
	}

	/**
	 * Receiving speech input
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);

			switch (requestCode) {
				case AppConstants.REQ_CODE_SPEECH_INPUT: {
					// A cancelled recognition that returns null data changes nothing.
					if (data != null) {
						try {
							customerEmail = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
							if (customerEmail != null) {
								String result = customerEmail.get(0);
								final String speakText = result.replace(" ", "");
								StaticFunctions.accessibilityTextToSpeech(speakText + ", is email you spoke, if agree click on right of screen, otherwise click on center of screen and, speak again.");
								rlEmailVoiceRecognition.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// setText fires the email watcher, which saves emailVal
										// and restarts the two-minute auto-submit.
										etEmailAddress.setText(speakText);
										rlEmailVoiceRecognition.setVisibility(View.GONE);
										customerEmail = null;
									}
								});
							} else {
								// With no candidate list, the overlay is shown again and
								// recognition starts again.
								StaticFunctions.accessibilityTextToSpeech(getString(R.string.receipt_activity_speak_email_phone));
								rlEmailVoiceRecognition.setVisibility(View.VISIBLE);
								promptSpeechInput(AppConstants.REQ_CODE_SPEECH_INPUT);
							}
						} catch (Exception e) {
							String custom_msg = "[Exception in ReceiptActivity:onActivityResult:REQ_CODE_SPEECH_INPUT] \n[" + e.getLocalizedMessage() + "]";
							StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
						}
					}
				}
				break;
			}
		} catch (Exception e) {
			String custom_msg = "[Exception in ReceiptActivity:onActivityResult] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
		}
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		try {
			// For a rating of 3.5, tripRating becomes "3.5" and the speech says "3 stars are
			// selected", because the int cast truncates.
			tripRating = String.valueOf(rating);
			StaticFunctions.accessibilityTextToSpeech(((int) rating + " stars are selected"));
		} catch (Exception e) {
			String custom_msg = "[Exception in ReceiptActivity:onRatingChanged] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
		}
	}

	/**
	 * Empty body with no super call, so Back never closes this screen. It is left only through
	 * submit, the auto-submit timer or Home.
	 */
	@Override
	public void onBackPressed() {
	}


	//************************* Keyboard is open or close ***************************

	private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {
		// Watches the first child of the content view, which is the root of activity_receipt.
		final View parentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private final Rect rect = new Rect();
			private final int defaultKeyboardHeightDP = 100;
			// 148 dp on API 21 and later (100 + 48), and 100 dp below that.
			private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + (Build.VERSION.SDK_INT >= 21 ? 48 : 0);
			private boolean alreadyOpen;

			@Override
			public void onGlobalLayout() {
				try {
					// For example, 148 dp at density 2.0 gives 296 px. A root height of 1920 with
					// a visible frame of 1100 gives a difference of 820, which is at least 296, so
					// the keyboard counts as shown.
					int estimatedKeyboardPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, parentView.getResources().getDisplayMetrics());
					parentView.getWindowVisibleDisplayFrame(rect);
					int heightDiff = parentView.getRootView().getHeight() - (rect.bottom - rect.top);
					boolean isShown = heightDiff >= estimatedKeyboardPx;

					// alreadyOpen starts false, so only changes are reported, and a first layout
					// with the keyboard closed reports nothing.
					if (isShown == alreadyOpen) {
						Log.i("Keyboard state", "Ignoring global layout change...");
					} else {
						alreadyOpen = isShown;
						onKeyboardVisibilityListener.onVisibilityChanged(isShown);
					}
				} catch (Exception e) {
					String custom_msg = "[Exception in ReceiptActivity:onGlobalLayout] \n[" + e.getLocalizedMessage() + "]";
					StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
				}
			}
		});
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		try {
			// Keyboard shown shrinks the layout, and keyboard hidden shows the fare block again.
			if (visible)
				reSizeGUI(true);
			else
				reSizeGUI(false);
		} catch (Exception e) {
			String custom_msg = "[Exception in ReceiptActivity:onVisibilityChanged] \n[" + e.getLocalizedMessage() + "]";
			StaticFunctions.WriteinLogFile(ReceiptActivity.class.getSimpleName(), custom_msg + "\n");
		}
	}
}
