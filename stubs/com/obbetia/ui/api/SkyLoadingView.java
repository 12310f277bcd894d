// Stand-in for the outside UI SDK's loading view, which can't be had here: a plain spinning
// ProgressBar that shows and turns on startAnim and stops and hides on stopAnim.
package com.obbetia.ui.api;

import android.content.Context;
import android.widget.ProgressBar;

public class SkyLoadingView extends ProgressBar {

	public SkyLoadingView(Context context) {
		super(context);
		setIndeterminate(true);
	}

	public void startAnim() {
		setVisibility(VISIBLE);
	}

	public void stopAnim() {
		setVisibility(GONE);
	}
}
