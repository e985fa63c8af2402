/*
 * An activity base class that bundles helpers shared across screens: it opens and closes a Flurry
 * analytics session with the activity's start and stop, keeps the app and Facebook access tokens
 * in the private "UserInfo" preferences, and picks the server base URL. It also encodes text for
 * URLs, loads and crops images, shows popups and rescales whole view trees against a 540x960
 * reference screen. The static screen fields are shared state, written by loadScreenHeightAndWidth
 * and read by the scaling methods. The typeface fields stay null until loadFonts runs, so it has
 * to be called before showNotificationPopup.
 */
package com.minovan.inc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.AccessToken;
import com.flurry.android.FlurryAgent;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class Utilities extends FragmentActivity {
	
	public Typeface GothamBold;
	public Typeface GothamBoldItalic;
	public Typeface GothamBook;
	public Typeface GothamBookItalic;
	
	public Typeface GothamLight;
	public Typeface GothamLightItalic;
	public Typeface GothamMedium;
	public Typeface GothamMediumItalic;
	
	public Typeface GothamRoundedBold;
	public Typeface GothamRoundedBoldItalic;
	public Typeface GothamRoundedBook;
	public Typeface GothamRoundedBookItalic;
	
	public Typeface GothamRoundedLight;
	public Typeface GothamRoundedLightItalic;
	public Typeface GothamRoundedMedium;
	public Typeface GothamRoundedMediumItalic;
	
	/**
	 * Reference screen size and density; with these defaults the scaling ratios are 1, and they
	 * stay in use until loadScreenHeightAndWidth overwrites them.
	 */
	static int screenHeight = 960;
	static int screenWidth = 540;
	static float screenDensity = 1.5f;
	
	// Whether prod or staging environment (affects the url)
	static boolean stagingMode = false;
	static String stagingURL = "https://staging.app.example";
	static String productionURL = "https://app.example";
	
	/**
	 * Starts a Flurry session whenever the activity becomes visible; onStop ends it, so every
	 * start is paired with an end.
	 */
	@Override
    protected void onStart() {
        super.onStart();
        // Flurry
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        // Flurry
        FlurryAgent.onEndSession(this);
    }
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	/**
	 * Reads the URL from string resources chosen by stagingMode, so switching environments means
	 * flipping that flag.
	 */
	public String getBaseURL() {
		if (stagingMode)
			return getString(R.string.stagingURL);
		else
			return getString(R.string.productionURL);
	}
	
	/**
	 * Form-encodes text as UTF-8, so "a b&c" becomes "a+b%26c"; if the encoding exception is
	 * thrown, the text comes back unencoded.
	 */
	public String encodeForURL(String text) {
		String encodedString = text;
		try {
			encodedString = URLEncoder.encode(text, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			
		}
		return encodedString;
	}
	
	/**
	 * Writes an empty string rather than removing the key, so getAccessToken returns the same
	 * value after a clear as when no token was ever stored.
	 */
	public static void clearAccessToken(Context c) {
		// Clear the access_token stored in SharedPreferences
		SharedPreferences settings = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("access_token", "");
		// commit writes synchronously, so the cleared value is on disk before the method returns.
		editor.commit();
	}
	
	public static void storeAccessToken(Context c, String access_token) {
		// Store access_token in SharedPreferences
		SharedPreferences settings = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("access_token", access_token);
		editor.commit();
	}
	
	/**
	 * Returns the stored app token, or an empty string when the key is absent.
	 */
	public static String getAccessToken(Context c) {
		SharedPreferences setting = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			
		return setting.getString("access_token", "");
	}
	
	/**
	 * Clears both the stored Facebook token and the SDK's in-memory current token, so neither copy
	 * survives a logout.
	 */
	public static void clearFacebookAccessToken(Context c) {
		// Clear the fb_access_token stored in SharedPreferences
		SharedPreferences settings = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("fb_access_token", "");
		editor.commit();
		
		AccessToken.setCurrentAccessToken(null);
		
	}
	
	public static void storeFacebookAccessToken(Context c, String access_token) {
		// Store fb_access_token in SharedPreferences
		SharedPreferences settings = c.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("fb_access_token", access_token);
		editor.commit();
		
	}
	
	/**
	 * Resolves a media content URI to a file path by reading the MediaStore DATA column from the
	 * first row of the query.
	 */
	public String getRealPathFromURI(Uri image)
	{
		String[] filePath = { MediaStore.Images.Media.DATA };
		Cursor c = getContentResolver().query(image, filePath,
				null, null, null);
		String picturePath;
		// Closed even when the row or column is missing and the read throws
		try {
			c.moveToFirst();
			int columnIndex = c.getColumnIndex(filePath[0]);
			picturePath = c.getString(columnIndex);
		} finally {
			c.close();
		}
		
		return picturePath;
	}
	
	/**
	 * Scales the source so it covers the whole target, then centres it and crops the overflow. For
	 * example, a 200x100 source into 100x100 gives xScale 0.5 and yScale 1.0, so the scale is 1.0.
	 * The draw rectangle is then (-50,0,150,100), which keeps the middle 100 columns.
	 */
	public Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight) {
	    int sourceWidth = source.getWidth();
	    int sourceHeight = source.getHeight();

	    // Compute the scaling factors to fit the new height and width, respectively.
	    // To cover the final image, the final scaling will be the bigger 
	    // of these two.
	    float xScale = (float) newWidth / sourceWidth;
	    float yScale = (float) newHeight / sourceHeight;
	    float scale = Math.max(xScale, yScale);

	    // Now get the size of the source bitmap when scaled
	    float scaledWidth = scale * sourceWidth;
	    float scaledHeight = scale * sourceHeight;

	    // Let's find out the upper left coordinates if the scaled bitmap
	    // should be centered in the new size give by the parameters
	    float left = (newWidth - scaledWidth)/2;
	    float top = (newHeight - scaledHeight)/2;

	    // The target rectangle for the new, scaled version of the source bitmap will now
	    // be
	    RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

	    // Finally, we create a new bitmap of the specified size and draw our new,
	    // scaled bitmap onto it.
	    Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
	    Canvas canvas = new Canvas(dest);
	    canvas.drawBitmap(source, null, targetRect, null);

	    return dest;
	}
	
	/**
	 * Downloads the URL and decodes it into a Drawable, returning null on any exception, including
	 * network and decode errors; try-with-resources closes the stream either way.
	 */
	public static Drawable LoadImageFromWebOperations(String url)
    {
		Drawable d = null;
        try
        {
            try (InputStream is = (InputStream) new URL(url).getContent()) {
                d = Drawable.createFromStream(is, "src name");
            }
        }
        catch (Exception e) 
        {
        	
        }
        
        return d;
    }

	
	/**
	 * Shows a dismissable popup with the message in white, centred text on a translucent black
	 * background.
	 */
	public void showNotificationPopup(Context c, String msg) {
		final Dialog infoPopup = new Dialog(c, R.style.PopupTheme);
		infoPopup.setCanceledOnTouchOutside(true);
			
			
			
		Drawable d = new ColorDrawable(Color.BLACK);
		// An alpha of 150 out of 255 lets the screen behind show through the black.
		d.setAlpha(150);
		infoPopup.getWindow().setBackgroundDrawable(d);
			
			
		TextView tv = new TextView(c);
		// GothamRoundedBold is set only by loadFonts, so before that call this field is null.
		tv.setTypeface(GothamRoundedBold);
		tv.setPadding(15, 15, 15, 15);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.WHITE);
		// The single-argument setTextSize uses sp units, while the padding above is in raw pixels.
		tv.setTextSize(20);
		tv.setText(msg);
		
		infoPopup.setContentView(tv);
		
		infoPopup.show();

	}
	
	/**
	 * Returns a listener that turns the text of whichever button it is attached to white when
	 * checked and black when unchecked.
	 */
	public CompoundButton.OnCheckedChangeListener nutritionOnCheckedChangeListener(ToggleButton b) {
			
		return new CompoundButton.OnCheckedChangeListener() {
				
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
				if (isChecked) {
					buttonView.setTextColor(Color.WHITE);
				} else {
					buttonView.setTextColor(Color.BLACK);
				}
					
					
			}
		};
	}

	/**
	 * Reads the display size in pixels and the density, then subtracts an assumed 25 dp status bar
	 * from the height. For example, a 1080x1920 screen at density 3 subtracts ceil(75) = 75,
	 * leaving screenHeight 1845.
	 */
	public static void loadScreenHeightAndWidth(Activity context) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenHeight = displaymetrics.heightPixels;
		screenWidth = displaymetrics.widthPixels;
		
		screenDensity = context.getResources().getDisplayMetrics().density;
		int statusBarHeight = (int) Math.ceil(25 * screenDensity);
		
		screenHeight -= statusBarHeight;
		
	}
	
	// Scales height, width, text, padding, margins, of everything in the vg and children based on screen size
	public static void scaleAllTextAndViews(Activity context, ViewGroup vg) {
		
		loadScreenHeightAndWidth(context);
		
		double widthRatio = (double) screenWidth / 540.0;
		double heightRatio = (double) screenHeight / 960.0;
		// Dividing by density and multiplying by the reference 1.5 removes the density factor. For
		// example, 1080x1845 at density 3 gives widthRatio 2 then 1.0, and heightRatio 1.921875
		// then about 0.961. Text is scaled by their mean, about 0.98.
		widthRatio = widthRatio * 1.5 / screenDensity;
		heightRatio = heightRatio * 1.5 / screenDensity;
		
		float ratio = (float) (widthRatio + heightRatio) / 2.0f;
		
		for (int i=0; i<vg.getChildCount(); i++) {
			if (vg.getChildAt(i) instanceof TextView || vg.getChildAt(i) instanceof Button){
				((TextView) vg.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) vg.getChildAt(i)).getTextSize() * ratio);			
			}
			
			int width = (int) (vg.getChildAt(i).getLayoutParams().width * widthRatio);
			int height = (int) (vg.getChildAt(i).getLayoutParams().height * heightRatio);
			// MATCH_PARENT and WRAP_CONTENT are negative and scale to zero or less, so the > 0
			// checks leave them as they are; a size that truncates to 0 also stays unchanged.
			if(width > 0)
				vg.getChildAt(i).getLayoutParams().width = width;
			if(height > 0)
				vg.getChildAt(i).getLayoutParams().height = height;
			
			int bottom = (int) (vg.getChildAt(i).getPaddingBottom() * heightRatio);
			int top = (int) (vg.getChildAt(i).getPaddingTop() * heightRatio);
			int left = (int) (vg.getChildAt(i).getPaddingLeft() * widthRatio);
			int right = (int) (vg.getChildAt(i).getPaddingRight() * widthRatio);
			vg.getChildAt(i).setPadding(left, top, right, bottom);
						
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) vg.getChildAt(i).getLayoutParams();
			
			params.bottomMargin = (int) (params.bottomMargin * heightRatio);
			params.topMargin = (int) (params.topMargin * heightRatio);
			params.leftMargin = (int) (params.leftMargin * widthRatio);
			params.rightMargin = (int) (params.rightMargin * widthRatio);
			
			vg.getChildAt(i).setLayoutParams(params);
			
			
			// Recurses after this child's own params are scaled, so the whole subtree is processed
			// depth-first.
			if (vg.getChildAt(i) instanceof ViewGroup) {
				scaleAllTextAndViews(context, (ViewGroup)vg.getChildAt(i));
			}
		}
	}


	/**
	 * Applies one typeface to every TextView in the tree, recursing into nested groups; the
	 * context argument is not read.
	 */
	public static void setTypefaceAllText(Activity context,ViewGroup vg, Typeface t) {
		for (int i=0; i<vg.getChildCount(); i++) {
			if (vg.getChildAt(i) instanceof TextView || vg.getChildAt(i) instanceof Button){
				((TextView) vg.getChildAt(i)).setTypeface(t);
			}
			
			
			if (vg.getChildAt(i) instanceof ViewGroup) {
				setTypefaceAllText(context, (ViewGroup)vg.getChildAt(i), t);
			}
		}
	}
	

	/**
	 * Sets each dimension to actual times factor, for example 1080 x 0.25 = 270. A factor of 0 or
	 * less leaves that dimension unchanged.
	 */
	public static void scaleView(View v, int actualWidth, int actualHeight, double scaleFactorWidth, double scaleFactorHeight){
		
		ViewGroup.LayoutParams params = v.getLayoutParams();
		
		if (scaleFactorWidth > 0)
			params.width = (int)(actualWidth * scaleFactorWidth);
		
		if (scaleFactorHeight > 0)
			params.height = (int)(actualHeight * scaleFactorHeight);
		
		v.setLayoutParams(params);
		
	}

	
	// Scales margins of view, with width going from left to right
	
	public static void scaleMarginsRelative(View v, int actualWidth, int actualHeight, double left, double right, double top, double bottom) {
		
		RelativeLayout.LayoutParams marginParams = (RelativeLayout.LayoutParams)v.getLayoutParams();
	
		if (left > 0)
			marginParams.leftMargin = (int)((double)actualWidth * left);
		
		if (right > 0)
			marginParams.rightMargin = (int)((double)actualWidth * right);
		
		if (top > 0)
			marginParams.topMargin = (int)((double)actualHeight * top);
		
		if (bottom > 0)
			marginParams.bottomMargin = (int)((double)actualHeight * bottom);
		
		v.setLayoutParams(marginParams);
		
	}
	
	// Scales margins of view for linear layouts, with width going from left to right
	public static void scaleMarginsLinear(View v, int actualWidth, int actualHeight, double left, double right, double top, double bottom) {
			
		LinearLayout.LayoutParams marginParams = (LinearLayout.LayoutParams)v.getLayoutParams();
			
		if (left > 0)
			marginParams.leftMargin = (int)((double)actualWidth * left);
		
		if (right > 0)
			marginParams.rightMargin = (int)((double)actualWidth * right);
		
		if (top > 0)
			marginParams.topMargin = (int)((double)actualHeight * top);
		
		if (bottom > 0)
			marginParams.bottomMargin = (int)((double)actualHeight * bottom);
		
		v.setLayoutParams(marginParams);
		
	}
	
	/**
	 * Unlike scaleAllTextAndViews, this ratio is not divided by density. For example, 1080x1845
	 * gives (2 + 1.921875) / 2, about 1.96, so 10 becomes about 19.6.
	 */
	public double scaleNumberByScreenSize(Activity context, double number) {
		
		loadScreenHeightAndWidth(context);
		
		double widthRatio = (double) screenWidth / 540.0;
		double heightRatio = (double) screenHeight / 960.0;
		
		float ratio =(float) (widthRatio + heightRatio) / 2.0f;
		
		return (number * ratio);
	}
	
	/**
	 * The view must be a TextView. The underline span covers the full current text, and the text
	 * is replaced with the spanned copy.
	 */
	public void underlineText(View v) {
		
		SpannableString content = new SpannableString(((TextView) v).getText());
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		((TextView) v).setText(content);
	}

	/**
	 * Its signature fits an XML onClick handler. It opens Settings sliding up while the current
	 * screen runs the do_nothing animation.
	 */
	public void settingsClick(View v) {
		startActivity(new Intent(Utilities.this, Settings.class));
		overridePendingTransition(R.anim.slide_up, R.anim.do_nothing);
	}
	
	// Used to load fonts
	public void loadFonts() {
		GothamBold = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Bold/Gotham-Bold.otf");
	    GothamBoldItalic = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Bold Italic/Gotham-BoldItalic.otf");
	    GothamBook = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Book/Gotham-Book.otf");
	    GothamBookItalic = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Book Italic/Gotham-BookItalic.otf");
	    
	    GothamLight = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Light/Gotham-Light.otf");
	    GothamLightItalic = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Light Italic/Gotham-LightItalic.otf");
	    GothamMedium = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Medium/Gotham-Medium.otf");
	    GothamMediumItalic = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Medium Italic/Gotham-MediumItalic.otf");
	    
	    GothamRoundedBold = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Rounded Bold/GothamRnd-Bold.otf");
	    GothamRoundedBoldItalic = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Rounded Bold Italic/GothamRnd-BoldItal.otf");
	    GothamRoundedBook = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Rounded Book/GothamRnd-Book.otf");
	    GothamRoundedBookItalic = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Rounded Book Italic/GothamRnd-BookItal.otf");
	    
	    GothamRoundedLight = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Rounded Light/GothamRnd-Light.otf");
	    GothamRoundedLightItalic = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Rounded Light Italic/GothamRnd-LightItal.otf");
	    GothamRoundedMedium = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Rounded Medium/GothamRnd-Medium.otf");
	    GothamRoundedMediumItalic = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Rounded Medium Italic/GothamRnd-MedItal.otf");
	}
}
