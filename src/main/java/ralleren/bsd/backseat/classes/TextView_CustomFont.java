/*
 * A TextView that reads a font name and a style from its XML attributes, loads the typeface
 * through Backseat.getFont and applies it, bold or italic when the style value asks for it.
 */
package ralleren.bsd.backseat.classes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import ralleren.bsd.backseat.Backseat;
import ralleren.bsd.backseat.R;

public class TextView_CustomFont extends TextView {

	private int fontType;
	private int fontName;
	private int defaultDimension = 0;
	private int TYPE_BOLD = 1, TYPE_ITALIC = 2;

	public TextView_CustomFont(Context context) {
		super(context);
		init(null, 0);
	}

	public TextView_CustomFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public TextView_CustomFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	/**
	 * All three constructors call this after the superclass is set up. Attribute index 0 holds the
	 * font name; index 1 holds the style, default 0.
	 */
	private void init(AttributeSet attrs, int defStyle) {

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextView_CustomFont, defStyle, 0);

		CharSequence s = a.getString(0); // custom font name
		fontType = a.getInt(1, defaultDimension);
		// Recycled only after both reads, as the TypedArray is unusable afterwards.
		a.recycle();

		if (!(s == null))
			this.setFontType(Backseat.getFont(getContext(), s.toString()));
	}

	// Set custom font style
	private void setFontType(Typeface typeface) {
		// Style 1 is bold and 2 is italic; any other value, including the default 0, applies the
		// typeface with no style.
		if (fontType == TYPE_BOLD)
			this.setTypeface(typeface, Typeface.BOLD);
		else if (fontType == TYPE_ITALIC)
			this.setTypeface(typeface, Typeface.ITALIC);
		else
			this.setTypeface(typeface);
	}
}
