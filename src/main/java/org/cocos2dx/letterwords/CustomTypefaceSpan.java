package org.cocos2dx.letterwords;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws and measures its text in the given typeface, keeping the bold or italic style that
 * earlier spans asked for.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
	private final Typeface typeface;

	public CustomTypefaceSpan(String family, Typeface typeface) {
		super(family);
		this.typeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		apply(ds, typeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint, typeface);
	}

	private static void apply(Paint paint, Typeface typeface) {
		Typeface old = paint.getTypeface();
		// These are the style bits the old typeface had that the new one lacks. For example, old
		// BOLD_ITALIC and new ITALIC give fake = BOLD, so only bold is faked.
		int fake = (old == null ? Typeface.NORMAL : old.getStyle()) & ~typeface.getStyle();
		if ((fake & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}
		if ((fake & Typeface.ITALIC) != 0) {
			// A negative skew slants the glyphs to the right, imitating italic.
			paint.setTextSkewX(-0.25f);
		}
		paint.setTypeface(typeface);
	}
}
