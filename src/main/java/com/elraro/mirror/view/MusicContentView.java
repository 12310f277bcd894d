/*
 * Full-screen music panel that shows the track name, singer, album, a fixed lyric line and the
 * album cover over a blurred, enlarged copy of that cover. Its children are built the first time
 * setVisibility(VISIBLE) runs; until then, text and cover are only kept in fields. A cover path is
 * decoded on the caller's thread and the cover is posted to the main looper. A worker thread blurs
 * and scales the cover and posts the result back through the same Handler as the background. Every
 * size and position is a 1920x1080 design value divided by dp.
 */
package com.elraro.mirror.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.obbetia.commen.ui.R;
import com.obbetia.framework.skysdk.logger.SkyLogger;
import com.elraro.mirror.utils.FastBlur;
import com.elraro.mirror.utils.SkyMirrorConstant;
import com.elraro.mirror.utils.SkyUIViewUtils;

import java.io.File;
import java.util.Locale;

public class MusicContentView extends FrameLayout {

	private Context mContext;

	private TextView tvName, tvAlbum, tvSinger;
	private ImageView imageCoverFrame, imageCover;

	private ImageView imgBackground;

	/**
	 * Divisor from getResolutionDiv, used for positions and sizes; sp is that divisor times
	 * density and is used for text sizes.
	 */
	private float dp = 1f;
	private float sp = 1f;
	private static final int UPDATE_ALBUM_PIC = 1;
	private static final int UPDATE_DRAW_BG = 2;
    private Bitmap mAlbumBitmap;
    /**
     * Latest decoded cover, kept so initContentView can apply a cover decoded while the view had
     * no children; mAlbumBitmap is the one last sent for display and is compared against to skip
     * repeats.
     */
    private Bitmap mTempAlbumBitmap;
    
    private Thread albumRefreshThread ;
    private String mMusicName;
	private String mMusicAlbum;
	private String mMusicSinger;
    /**
     * Two spaces placed between each label and its value.
     */
    private static final String EMPTY_STRING = "  ";
	/**
	 * Applies bitmaps on the main thread, so the blur thread never touches views: UPDATE_ALBUM_PIC
	 * sets the cover and UPDATE_DRAW_BG sets the blurred background.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_ALBUM_PIC:
				imageCover.setBackground(new BitmapDrawable(getResources(),
						(Bitmap) msg.obj));
				break;
			case UPDATE_DRAW_BG:
				imgBackground.setImageBitmap((Bitmap) msg.obj);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	public MusicContentView(Context context) {
		super(context);
		mContext = context;
		dp = SkyUIViewUtils.getInstance(mContext).getResolutionDiv();

		sp = SkyUIViewUtils.getInstance(mContext).getDpiDiv();

		// At 1280 wide, dp is 1.5, so the panel measures 1920/1.5 x 1080/1.5 = 1280x720.
		setLayoutParams(new FrameLayout.LayoutParams((int) (1920 / dp), (int) (1080 / dp)));
		mAlbumBitmap = null;
		mTempAlbumBitmap = null;
		albumRefreshThread = null;
		// Seeds placeholder text; the updateBasicInfo call below writes nothing yet because tvName
		// and the other views are still null.
		mMusicName = getResources().getString(R.string.name_info);
		mMusicAlbum = getResources().getString(R.string.unkonwn);
		mMusicSinger = getResources().getString(R.string.unkonwn);
		updateBasicInfo();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// The first VISIBLE creates the children. A later VISIBLE calls updateAllBasicInfo with
		// nulls, which clears the stored metadata so the labels fall back to the unknown strings
		// and the images return to their defaults.
		if (visibility == View.VISIBLE) {
			if (getChildCount() < 1) {
				initContentView();
			} else {
				updateAllBasicInfo(null, null, null);
			}
		}
	}

	private void initContentView() {

		imgBackground = new ImageView(getContext());
		imgBackground.setLayoutParams(new FrameLayout.LayoutParams((int) (1920 / dp), (int) (1080 / dp)));
		imgBackground.setScaleType(ScaleType.CENTER_CROP);
		// Add order sets the drawing order: blurred background first, the music_bg overlay above
		// it, then cover frame, cover and text.
		addView(imgBackground);

		ImageView imageBg = new ImageView(mContext);
		FrameLayout.LayoutParams imageBgLayout = new FrameLayout.LayoutParams((int) (1920 / dp), (int) (1080 / dp));
		imageBg.setBackgroundResource(R.drawable.music_bg);
		addView(imageBg, imageBgLayout);

		imageCoverFrame = new ImageView(mContext);
		FrameLayout.LayoutParams imageCoverFrame_lps = new FrameLayout.LayoutParams((int) (393 / dp), (int) (393 / dp));
		imageCoverFrame_lps.leftMargin = (int) (534 / dp);
		imageCoverFrame_lps.topMargin = (int) (208 / dp);
		addView(imageCoverFrame, imageCoverFrame_lps);

		// The cover sits inside the frame: inset 562-534 = 28 left and 235-208 = 27 top on the
		// 1920 layout, 340 square against 393.
		imageCover = new ImageView(mContext);
		FrameLayout.LayoutParams imageCover_lps = new FrameLayout.LayoutParams((int) (340 / dp), (int) (340 / dp));
		imageCover_lps.leftMargin = (int) (562 / dp);
		imageCover_lps.topMargin = (int) (235 / dp);
		addView(imageCover, imageCover_lps);

		// ----------------name------------------
		FrameLayout.LayoutParams tvName_lps = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, (int) (86 / dp));
		tvName_lps.leftMargin = (int) (955 / dp);
		tvName_lps.topMargin = (int) (260 / dp);
		tvName = new TextView(mContext);
		// With sp at 1.5 this gives 60/1.5 = 40.
		tvName.setTextSize(60 / sp);
		tvName.setTextColor(Color.WHITE);
		tvName.setGravity(Gravity.LEFT);
		tvName.setShadowLayer(4f, 0f, 0f, Color.BLACK);

		tvName.setSingleLine(true);
		tvName.setMaxEms(8);
		tvName.setEllipsize(TruncateAt.END);
		tvName.setFocusableInTouchMode(false);
		tvName.setFocusable(false);
		tvName.setPadding((int) (-58 / dp), 0, 0, 0);

		addView(tvName, tvName_lps);
		// ----------------singer------------------
		FrameLayout.LayoutParams tvSinger_lps = new FrameLayout.LayoutParams(
				(int) (900 / dp), (int) (80 / dp));
		tvSinger_lps.leftMargin = (int) (955 / dp);
		tvSinger_lps.topMargin = (int) (380 / dp);
		tvSinger = new TextView(mContext);
		tvSinger.setTextSize(50 / sp);
		tvSinger.setTextColor(Color.WHITE);
		tvSinger.setShadowLayer(4f, 0f, 0f, Color.BLACK);
		tvSinger.setGravity(Gravity.LEFT);
		tvSinger.setSingleLine(true);
		tvSinger.setAlpha(0.5f);
		tvSinger.setEllipsize(TruncateAt.END);
		tvSinger.setFocusableInTouchMode(false);
		tvSinger.setFocusable(false);

		addView(tvSinger, tvSinger_lps);
		// ----------------ablum-------------------
		FrameLayout.LayoutParams tvAlbum_lps = new FrameLayout.LayoutParams((int) (900 / dp), (int) (80 / dp));
		tvAlbum_lps.leftMargin = (int) (955 / dp);
		tvAlbum_lps.topMargin = (int) (460 / dp);
		tvAlbum = new TextView(mContext);
		tvAlbum.setTextSize(50 / sp);
		tvAlbum.setTextColor(Color.WHITE);
		tvAlbum.setShadowLayer(4f, 0f, 0f, Color.BLACK);
		tvAlbum.setGravity(Gravity.LEFT);
		tvAlbum.setSingleLine(true);
		tvAlbum.setAlpha(0.5f);
		tvAlbum.setEllipsize(TruncateAt.END);
		tvAlbum.setFocusableInTouchMode(false);
		tvAlbum.setFocusable(false);
		addView(tvAlbum, tvAlbum_lps);

		// ----------------Lyric-------------------
		FrameLayout.LayoutParams tvLyric_lps = new FrameLayout.LayoutParams((int) (1500 / dp),
				FrameLayout.LayoutParams.WRAP_CONTENT);
		tvLyric_lps.leftMargin = (int) (212 / dp);
		tvLyric_lps.topMargin = (int) (709 / dp);
		TextView tvLyric = new TextView(mContext);
		tvLyric.setTextSize(50 / sp);
		tvLyric.setTextColor(0x55ffffff);
		tvLyric.setAlpha(0.9f);
		tvLyric.setSingleLine(true);
		tvLyric.setFocusable(false);
		tvLyric.setFocusableInTouchMode(false);
		tvLyric.setBackgroundColor(0);
		tvLyric.setText(R.string.lyric);
		tvLyric.setGravity(Gravity.CENTER);

		addView(tvLyric, tvLyric_lps);

		// Shows whatever metadata was stored before the children existed.
		updateBasicInfo();

		// Applies a cover decoded while the view had no children, or else the blue defaults.
		if (mTempAlbumBitmap != null) {
			refreshAlbumBitmp(mTempAlbumBitmap);
		} else {
			setDefalutBackground();
		}

	}


	public void updateAlbumBitmap(String bitmapUrl) {
		// An empty path or a missing or unreadable file falls back to the default images and
		// leaves mTempAlbumBitmap unchanged.
		if (TextUtils.isEmpty(bitmapUrl)) {
			SkyLogger.d(SkyMirrorConstant.TAG, "bitmapUrl is empty");
			setDefalutBackground();
			return;
		}
		
		File file = new File(bitmapUrl);
		if (file == null || !file.exists() || !file.canRead()) {
			SkyLogger
					.d(SkyMirrorConstant.TAG, "bitmapUrl is not exit or can't read");
			setDefalutBackground();
			return;
		}
		// Decodes at half width and height. A null result reaches refreshAlbumBitmp as "no cover".
		// Only a visible view shows it now; otherwise it waits in mTempAlbumBitmap.
		mTempAlbumBitmap = BitmapFactory.decodeFile(bitmapUrl, getBitmapOption(2));
		if (getVisibility() == View.VISIBLE) {
			refreshAlbumBitmp(mTempAlbumBitmap);
		}
	}

	private void refreshAlbumBitmp(Bitmap bitmap) {
		if (bitmap != null) {
			// A bitmap equal to the one already sent is skipped, so no second blur thread starts
			// for it.
			if (!bitmap.equals(mAlbumBitmap)) {
				Message msg = new Message();
				msg.what = UPDATE_ALBUM_PIC;
				msg.obj = bitmap;
				mainHandler.sendMessage(msg);

				// Blurring runs off the main thread. For example, a 300x300 decoded cover is cut
				// to 75x75, blurred, then scaled by 0.8 to 60x60, and CENTER_CROP stretches that
				// to fill the panel.
				albumRefreshThread = new Thread() {
					public void run() {
						Bitmap albumBitmap = blur(bitmap);
						albumBitmap = zoomBitmap(albumBitmap, 0.8f,0.45f);
						if (albumBitmap != null) {
							Message mes = new Message();
							mes.what = UPDATE_DRAW_BG;
							mes.obj = albumBitmap;
							mainHandler.sendMessage(mes);
						}
						albumRefreshThread =null;
					}
				};
				albumRefreshThread.start();
				// Set right after start and before the thread ends, so a repeat call with the same
				// bitmap during the blur is already skipped.
				mAlbumBitmap = bitmap;
			}
		} else {
			mAlbumBitmap = null;
			setDefalutBackground();
		}
	}

	/**
	 * Replaces all three values, nulls included, then resets the cover images to the defaults
	 * through updateAlbumBitmap(null).
	 */
	public void updateAllBasicInfo(String nameString, String albumString,String singerString) {
		mMusicName = nameString;
		mMusicAlbum = albumString;
		mMusicSinger = singerString;
		updateBasicInfo();
		updateAlbumBitmap(null);
		SkyLogger.d(SkyMirrorConstant.TAG, "updateBasicInfo");
	}
	private void updateBasicInfo() {
		if(getVisibility() == View.VISIBLE){
			if (tvName != null) {
				// Null, empty or the literal text null (trimmed, any case) counts as missing. The
				// name then uses the name_info placeholder, and album and singer use the unknown
				// string. The name always gets the fixed leading character.
				if(TextUtils.isEmpty(mMusicName) || "null".equals(mMusicName.trim().toLowerCase(Locale.US))){
					tvName.setText("我" + getResources().getString(R.string.name_info));
				}else{
					tvName.setText("我"+mMusicName);
				}
			}
			if (tvAlbum != null) {
				if(TextUtils.isEmpty(mMusicAlbum) || "null".equals(mMusicAlbum.trim().toLowerCase(Locale.US))){
					tvAlbum.setText(getResources().getString(R.string.album_info) + EMPTY_STRING + getResources().getString(R.string.unkonwn));
				}else{
					tvAlbum.setText(getResources().getString(R.string.album_info) + EMPTY_STRING + mMusicAlbum);
				}
			}
			if (tvSinger != null) {
				if(TextUtils.isEmpty(mMusicSinger) || "null".equals(mMusicSinger.trim().toLowerCase(Locale.US))){
					tvSinger.setText(getResources().getString(R.string.singer_info) + EMPTY_STRING + getResources().getString(R.string.unkonwn));
				}else{
					tvSinger.setText(getResources().getString(R.string.singer_info) + EMPTY_STRING + mMusicSinger);
				}
			}
		}
		
	}

	/**
	 * Resets all three images; each null check lets this run before initContentView has created
	 * them.
	 */
	private synchronized void setDefalutBackground() {
		if (null != imgBackground)
			imgBackground.setImageResource(R.drawable.bg_blue);
		if (null != imageCoverFrame)
			imageCoverFrame.setBackgroundResource(R.drawable.image_blue);
		if (null != imageCover)
			imageCover.setBackground(null);
	}

	/**
	 * 高斯模糊
	 */
	private Bitmap blur(Bitmap bmp) {
		SkyLogger.d(SkyMirrorConstant.TAG, "album width:" + bmp.getWidth()
				+ "  height:" + bmp.getHeight());
		// The bitmap is shrunk to a quarter per side first, so FastBlur works on 1/16 of the
		// pixels.
		int radius = 1;
		Bitmap overlay = bitmapZoomByScale(bmp, 0.25f, 0.25f);
		return FastBlur.doBlur(overlay, radius, true);
	}
	
	/**
	 * @param scaleWidth    0<=scaleWidth<=1
	 * @param scaleHeight   0<=scaleHeight<=1
	 */
	private Bitmap bitmapZoomByScale(Bitmap srcBitmap ,float scaleWidth,float scaleHeight){		
        int srcWidth = srcBitmap.getWidth();
        int srcHeight = srcBitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight); //长和宽放大缩小的比例
		Bitmap resizedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcWidth , srcHeight, matrix, true);
		if(resizedBitmap == null){
			resizedBitmap = srcBitmap;
		}
		return resizedBitmap;
	}
	
	/**
	 * bitmap拉伸
	 */
	private Bitmap zoomBitmap(Bitmap bitmap,float scaleWidth,float scaleHeight) {  
		  int w = bitmap.getWidth();  
		  int h = bitmap.getHeight(); 
		  Matrix matrix = new Matrix();  
		  // Uses the larger factor on both axes, so 0.8 and 0.45 give a uniform 0.8 scale and the
		  // aspect ratio is kept.
		  matrix.postScale(Math.max(scaleWidth, scaleHeight), Math.max(scaleWidth, scaleHeight)); // 长和宽放大缩小的比例  
		  return Bitmap.createBitmap(bitmap,0,0,w,h,matrix,true);
	  }
	
	private BitmapFactory.Options getBitmapOption(int inSampleSize){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;   
        // A value of 2 halves each side, so a 600x600 file decodes as 300x300.
        options.inSampleSize = inSampleSize;
        return options;	
	}

}
