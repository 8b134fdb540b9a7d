/*
 * Text view whose font is chosen by a styled XML attribute and loaded as a Roboto asset from the
 * fonts folder. The two constructors that take attributes call init, which reads the attribute,
 * maps its number to a font file name and applies the typeface. The Context-only constructor skips
 * init, so that view keeps the platform default font.
 */
package com.welverix.truckerpath.utils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.welverix.truckerpath.R;

public class RobotoTextView extends TextView {

	public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public RobotoTextView(Context context) {
		super(context);
	}

	public void init(AttributeSet attrs) {

		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.RobotoTextView, 0, 0);

		try {

			// the typeface attribute selects the font
			int robotoType = a.getInteger(R.styleable.RobotoTextView_typeface, 8);
			String fontName = null;

			switch (robotoType) {
			case 0:
				fontName = "Roboto-Black.ttf";
				break;
			case 1:
				fontName = "Roboto-BlackItalic.ttf";
				break;
			case 2:
				fontName = "Roboto-Bold.ttf";
				break;
			case 3:
				fontName = "Roboto-BoldItalic.ttf";
				break;
			case 4:
				fontName = "Roboto-Italic.ttf";
				break;
			case 5:
				fontName = "Roboto-Light.ttf";
				break;
			case 6:
				fontName = "Roboto-LightItalic.ttf";
				break;
			case 7:
				fontName = "Roboto-Medium.ttf";
				break;
			case 8:
				fontName = "Roboto-MediumItalic.ttf";
				break;
			case 9:
				fontName = "Roboto-Regular.ttf";
				break;
			case 10:
				fontName = "Roboto-Thin.ttf";
				break;
			case 11:
				fontName = "Roboto-ThinItalic.ttf";
				break;
			default:
				break;
			}

			// The asset is read again on every init call, so each view instance creates its own
			// Typeface.
			Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName);
			setTypeface(font);
		} finally {
			// Recycling in finally releases the TypedArray even when loading the font asset
			// throws.
			a.recycle();
		}

	}
}
