/*
 * Reads the default display's size and density through a singleton that holds a Context, and turns
 * the width into a divisor for layouts drawn for a 1920-wide screen. The first Context passed in
 * is the one kept for every later call.
 */
package com.elraro.mirror.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class SkyUIViewUtils {

	private Context mContext;

	private static SkyUIViewUtils instance = null;

	private SkyUIViewUtils(Context context) {
		this.mContext = context;
	}

	public static SkyUIViewUtils getInstance(Context context) {
		if (instance == null) {
			instance = new SkyUIViewUtils(context);
		}
		return instance;
	}

	/**
	 * Known widths map to a divisor: 1280 gives 1.5, so a 1920 layout becomes 1920/1.5 = 1280;
	 * 1366 gives 1.4 and 3840 gives 0.5. Any other width keeps 1.0.
	 */
	public float getResolutionDiv() {
		float div = 1.0f;
		int width = getDisplayWidth();
		switch (width) {
		case 1280:
			div = 1.5f;
			break;
		case 1366:
			div = 1.4f;
			break;
		case 1920:
			div = 1.0f;
			break;
		case 3840:
			div = 0.5f;
			break;
		}
		return div;
	}

	public float getDpiDiv() {
		return getResolutionDiv() * getDisplayDensity();
	}

	public float getDisplayDensity() {
		return mContext.getResources().getDisplayMetrics().density;
	}

	public int getDisplayWidth() {
		Point pt = getCurrentDisplayPoint();
		return pt != null ? pt.x : 1920;
	}

	public int getDisplayHeight() {
		Point pt = getCurrentDisplayPoint();
		return pt != null ? pt.y : 1080;
	}

	/**
	 * Starts from 1920x1080, so a null display returns that size.
	 */
	public Point getCurrentDisplayPoint() {
		Display display = getCurrentDisplay();
		Point pt = new Point(1920, 1080);
		if (display != null) {
			display.getSize(pt);
		}
		return pt;
	}

	public Display getCurrentDisplay() {
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}
}
