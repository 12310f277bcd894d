package com.elraro.mirror.utils;

import android.graphics.Bitmap;

/**
 * Box blur: each pixel becomes the mean of the pixels within radius of it, first along rows and
 * then along columns, with the edge pixels repeated past the border.
 */
public class FastBlur {

	/**
	 * Works in sentBitmap itself when canReuseInBitmap is set and it is mutable, else in a mutable
	 * copy, and returns the bitmap it worked in. A radius under 1 leaves the pixels as they are.
	 */
	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable() ? sentBitmap
				: sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		blurLines(pix, w, h, 1, w, radius);
		blurLines(pix, h, w, w, 1, radius);
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Blurs lines of length len: pixel i of line j stands at j * lineStep + i * step.
	 */
	private static void blurLines(int[] pix, int len, int lines, int step, int lineStep, int radius) {
		int[] line = new int[len];
		int n = 2 * radius + 1;
		for (int j = 0; j < lines; j++) {
			int base = j * lineStep;
			for (int i = 0; i < len; i++) {
				line[i] = pix[base + i * step];
			}
			for (int i = 0; i < len; i++) {
				int[] sum = new int[4];
				for (int k = i - radius; k <= i + radius; k++) {
					int c = line[Math.min(len - 1, Math.max(0, k))];
					for (int s = 0; s < 4; s++) {
						sum[s] += (c >>> (24 - 8 * s)) & 0xff;
					}
				}
				int out = 0;
				for (int s = 0; s < 4; s++) {
					out |= (sum[s] / n) << (24 - 8 * s);
				}
				pix[base + i * step] = out;
			}
		}
	}
}
