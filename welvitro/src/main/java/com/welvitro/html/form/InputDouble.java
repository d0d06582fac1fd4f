package com.welvitro.html.form;

import com.welvitro.html.HtmlWriter;
import com.welvitro.util.NumberUtils;

import java.io.IOException;

/**
 * Form input element for entering a double value.
 */
public class InputDouble extends InputText {
	public InputDouble() {
		super();
		setWidth(12);
		setMaxLength(12);
	}

	/**
	 * Validates the input as a floating-point value, setting the value to the
	 * normalized display value. That is, leading and trailing white space is
	 * removed to form the value.
	 */
	@Override
	public String validateImpl() {
		// let super validate first
		String problem;
		// The superclass validates the untrimmed value before it is trimmed here.
		if ((problem = super.validateImpl()) != null)
			return problem;

		String n = getValue();

		if (n == null)
			return null;

		// cut white space
		n = n.trim();

		// look for blank string
		if (n.length() == 0)
			if (!isBlankAllowed())
				return "Must not leave this field blank.";
			else
				return null;

		double d;
		try {
			d = Double.parseDouble(n);
		} catch (Throwable e) {
			return "Must be a floating point number" + (isBlankAllowed() ? " or blank" : "");
		}

		if (d < getMinValue() || d > getMaxValue())
			return "Must be a number between " + getMinValue() + " and " + getMaxValue();

		// Stores the canonical form, so " 3 " becomes "3.0".
		setValue(String.valueOf(d));

		return null;
	}

	@Override
	public void printValidationJavascript(HtmlWriter out) throws IOException {
		String quotedName = '"' + HtmlWriter.quotedEncode(getName()) + '"';
		String quotedTitle = '"' + HtmlWriter.quotedEncode(getTitle()) + '"';
		// The client-side check uses the same min and max as the server-side check above.
		out.println("if ( validateTextFieldDouble( " + "form" // form
				+ ", " + quotedName // name
				+ ", " + quotedTitle // human-visible title of field
				+ ", " + getMinValue() // min
				+ ", " + getMaxValue() // max
				+ " ) ) return false;");
		super.printValidationJavascript(out);
	}

	public double getDoubleValue(double defaultValue) {
		return NumberUtils.parseDouble(getValue(), defaultValue);
	}

	/**
	 * Convenience provided to reduce likelihood of confusion.
	 * 
	 * @param defaultValue
	 *            new default value
	 */
	public void setGeneralDefaultValue(int defaultValue) {
		setGeneralDefaultValue(String.valueOf(defaultValue));
	}

	/**
	 * Convenience provided to reduce likelihood of confusion.
	 * 
	 * @param defaultValue
	 *            new default value
	 */
	public void setDefaultValue(double defaultValue) {
		setDefaultValue(String.valueOf(defaultValue));
	}

	/**
	 * -Double.MAX_VALUE is the most negative double, so by default zero and negative entries
	 * pass the range check until setMinValue is called.
	 */
	private double minValue = -Double.MAX_VALUE;
	private double maxValue = Double.MAX_VALUE;
	private boolean blankAllowed = false;

	/**
	 * Adjusts the maximum input length and width to accommodate the minimum and
	 * maximum values. Since the length includes the minus sign, we add one when
	 * negative values are possible
	 */
	private void resetMaxLength() {
		// The length comes from the larger magnitude of the two bounds, plus one for a minus sign
		// when the minimum is negative.
		double absMax = Math.max(Math.abs(minValue), Math.abs(maxValue));
		int maxDigits = NumberUtils.getNumDigits(absMax);
		if (minValue < 0)
			maxDigits++; // +1 for minus sign

		setMaxLength(maxDigits);
		setWidth(maxDigits);
	}

	public final double getMaxValue() {
		return maxValue;
	}

	/**
	 * Each bound setter recomputes the length and width, replacing the 12 set in the constructor.
	 */
	public final void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
		resetMaxLength();
	}

	public final double getMinValue() {
		return minValue;
	}

	public final void setMinValue(double minValue) {
		this.minValue = minValue;
		resetMaxLength();
	}

	public final boolean isBlankAllowed() {
		return blankAllowed;
	}

	public final void setBlankAllowed(boolean allowed) {
		this.blankAllowed = allowed;
	}

}
