/*
 * An EditText whose single input filter caps the text at maxByteLength bytes in the chosen
 * encoding, 10 bytes of UTF-8 by default. Changing the limit or the encoding affects only later
 * edits, not text already entered.
 */
package com.syveria.bluclock.customView;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

public class MaxByteLengthEditText extends EditText {
	private int maxByteLength = 10;
	private String encoding = "utf-8";

	public MaxByteLengthEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Field initializers, including byteLengthFilter, have run once super returns, so the
		// filter set here is non-null. setFilters replaces any filters set before.
		this.initFilter();
	}

	public MaxByteLengthEditText(Context context) {
		super(context);
		this.initFilter();
	}

	private void initFilter() {
		this.setFilters(new InputFilter[] { this.byteLengthFilter });
	}

	public String getEncoding() {
		return this.encoding;
	}

	public int getMaxByteLength() {
		return this.maxByteLength;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setMaxByteLength(int maxByteLength) {
		this.maxByteLength = maxByteLength;
	}

	private InputFilter byteLengthFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
				int dend) {
			try {
				boolean tooLong;
				// Builds the text as it would be after the edit. While its encoded length is over
				// the limit, the last inserted character is dropped and the check runs again.
				// Example: dest "abcdefgh" (8 bytes) plus "中文" (6 bytes) gives 14, then 11, then
				// 8, so nothing is inserted.
				do {
					tooLong = new SpannableStringBuilder(dest).replace(dstart, dend,
							source.subSequence(start, end)).toString().getBytes(encoding).length > maxByteLength;
					if (tooLong)
						source = source.subSequence(start, --end);
				} while (tooLong);
			} catch (UnsupportedEncodingException e) {
				// An unsupported encoding name makes the filter insert the literal text
				// "Exception".
				return "Exception";
			}
			return source;
		}
	};
}
