/*
 * Stand-in for the slider bar widget library the image diff's Slider was written against (no
 * registry serves it): a small horizontal slider bar with only the members the client calls.
 */
package com.kiouri.sliderbar.client.presenter;

/**
 * Converts between the values of a slider bar (0 to the maximum value) and the positions of its
 * drag widget (0 to the scale length, in pixels), rounding to the nearest.
 */
public class SliderBarCalculator {

	private int maxValue;
	private int absMaxLength;

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public void setAbsMaxLength(int absMaxLength) {
		this.absMaxLength = absMaxLength;
	}

	public int clcValueByAbsPosition(int position) {
		if (absMaxLength <= 0) {
			return 0;
		}
		int clamped = Math.max(0, Math.min(absMaxLength, position));
		return (int) Math.round((double) clamped * maxValue / absMaxLength);
	}

	public int clcAbsPositionByValue(int value) {
		if (maxValue <= 0) {
			return 0;
		}
		int clamped = Math.max(0, Math.min(maxValue, value));
		return (int) Math.round((double) clamped * absMaxLength / maxValue);
	}
}
