/*
 * In accessibility mode, turns each keystroke in an EditText into a two-press confirmation: the
 * first insert or delete is undone and announced through text-to-speech, and only a repeat of the
 * same action is kept. beforeTextChanged snapshots the text into oldText, and onTextChanged
 * compares against it. Each undo calls host.setText, which runs the watcher again;
 * shouldManipulate is cleared first so that the nested call only moves the cursor to the end and
 * re-arms the flag.
 */
package ralleren.bsd.backseat.classes;

import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

public class CustomTextWatcher implements TextWatcher{
	EditText host;
	String oldText;
	TextToSpeech tts;
	String newCharacterToSpeak = "";
	/**
	 * False only while a setText issued by this watcher is echoing back through onTextChanged.
	 */
	boolean shouldManipulate = true;
	/**
	 * Set after the first delete press; a second shorter text while it is set lets the deletion
	 * stand and clears it.
	 */
	boolean shouldBackSpace = false;
	
	public CustomTextWatcher(EditText host, TextToSpeech tts) {
		this.host = host;
		this.tts = tts;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		oldText = s.toString();
	}

	@Override
	public void onTextChanged(final CharSequence s, int start, int before,int count) {
		try {
			if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
				if (shouldManipulate) {
					// A replacement of equal length counts as an insert, not a delete.
					if (s.toString().length() < oldText.length()) {
						newCharacterToSpeak = "";
						if (shouldBackSpace) {
							shouldBackSpace = false;
						} else {
							shouldBackSpace = true;
							shouldManipulate = false;
							try {
								if (tts!=null) {
									tts.speak("Press again to backspace , ", TextToSpeech.QUEUE_ADD, null);
								}
								else{
									// Falls back to the shared engine when none was passed in; if
									// that is also null the speak call throws and the exception is
									// only printed.
									tts = StaticDeclarations.textToSpeech;
									tts.speak("Press again to backspace , ", TextToSpeech.QUEUE_ADD, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							host.setText(oldText);
						}

					} else {
						shouldBackSpace = false;
						shouldManipulate = false;
						String tempText = s.toString().substring(s.toString().length() - 1);
						// Example: with "ab" on screen, typing c gives "abc"; c is stored, the
						// text reverts to "ab" and c is announced. Typing c again matches the
						// stored character, so "abc" is kept.
						if (newCharacterToSpeak.equalsIgnoreCase(tempText)) {
							newCharacterToSpeak = "";
							host.setText(host.getText().toString());
						} else {
							oldText = s.toString();
							newCharacterToSpeak = tempText;
							// lastIndexOf finds the just-typed last character, so enteredMessage
							// is the text without it.
							String enteredMessage = s.toString().substring(0,s.toString().lastIndexOf(newCharacterToSpeak));
							host.setText(enteredMessage);
							try {
								if (tts!=null) {
									tts.speak("Press again to input , " + newCharacterToSpeak, TextToSpeech.QUEUE_ADD, null);
								}
								else{
									tts = StaticDeclarations.textToSpeech;
									tts.speak("Press again to input , " + newCharacterToSpeak, TextToSpeech.QUEUE_ADD, null);
								}
							} 
							catch (Exception e) {
								e.printStackTrace();
							}
						
						}
					}
				} else {
					host.setSelection(host.getText().toString().length());
					shouldManipulate = true;
					return;
				}
			}
		} catch (Exception e) {
			StaticFunctions.showToast("Exception in CustomTextWatcher:onTextChanged", Toast.LENGTH_LONG);
			e.printStackTrace();
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		
	}
}
