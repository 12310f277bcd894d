/*
 * Checks FastBlur.doBlur on tiny bitmaps whose means can be worked out by hand. One case checks
 * both blur passes and the edge repeat. Another checks when the input is blurred in place and when
 * a copy is made.
 */
package com.elraro.mirror.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FastBlurTest {

	private static final int BLACK = 0xff000000;
	private static final int WHITE = 0xffffffff;

	@Test
	public void eachPixelBecomesMeanOfItsNeighboursAcrossRowsAndColumns() {
		// A 3 by 3 black image with only the centre white.
		int[] dot = {BLACK, BLACK, BLACK, BLACK, WHITE, BLACK, BLACK, BLACK, BLACK};
		Bitmap bitmap = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(dot, 0, 3, 0, 0, 3, 3);
		// A mutable bitmap with reuse allowed must come back as the same object.
		assertSame(bitmap, FastBlur.doBlur(bitmap, 1, true));
		// 0xff / 3 along the row, then / 3 down the columns, with the edges repeated
		assertEquals(0xff1c1c1c, bitmap.getPixel(0, 0));
		assertEquals(0xff1c1c1c, bitmap.getPixel(1, 1));
		assertEquals(0xff1c1c1c, bitmap.getPixel(2, 2));
	}

	@Test
	public void immutableOrNotReusableBitmapIsBlurredInCopy() {
		int[] line = {BLACK, WHITE, BLACK};
		// A bitmap made from a pixel array is immutable, so doBlur has to copy it.
		Bitmap immutable = Bitmap.createBitmap(line, 3, 1, Bitmap.Config.ARGB_8888);
		Bitmap blurred = FastBlur.doBlur(immutable, 1, true);
		assertNotSame(immutable, blurred);
		assertEquals(WHITE, immutable.getPixel(1, 0));
		// The row mean at the middle is 0xff / 3 = 0x55; with height 1 the column pass averages
		// three copies of it and keeps 0x55.
		assertEquals(0xff555555, blurred.getPixel(1, 0));

		Bitmap mutable = immutable.copy(Bitmap.Config.ARGB_8888, true);
		// With reuse refused, even a mutable bitmap is copied and keeps its own pixels.
		assertNotSame(mutable, FastBlur.doBlur(mutable, 1, false));
		assertEquals(WHITE, mutable.getPixel(1, 0));
	}
}
