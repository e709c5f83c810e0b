package com.galrovel.android.sdk.zplayad.download;

/**
 * 按钮状态：按下与普通，用于{@link android.graphics.drawable.StateListDrawable}
 */
final class ButtonStates {

	private ButtonStates() {
	}

	static int[] pressedState() {
		return new int[] { android.R.attr.state_pressed };
	}

	static int[] normalState() {
		// The empty set matches every state. A StateListDrawable uses the first match, so this
		// must come after the pressed state.
		return new int[] {};
	}
}
