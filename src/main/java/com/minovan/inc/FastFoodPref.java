/*
 * Asks a yes/no question about including fast food and saves the answer as the boolean
 * "INCLUDE_FAST_FOOD" in the "SetupFile" preferences. What happens next depends on the "from"
 * extra of the launching intent. When "from" is "settings" the screen just closes; otherwise it
 * continues the setup flow to LoginActivity, and back during setup returns to NutritionPrefs.
 * Sizes and margins are set from the measured screen size, which onCreate measures before any
 * scaling call reads it.
 */
package com.minovan.inc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class FastFoodPref extends Activity {
	/**
	 * These defaults are used only until loadScreenHeightAndWidth overwrites them with the real
	 * display values in onCreate.
	 */
	int screenHeight = 960;
	int screenWidth = 540;
	float screenDensity = 1.5f;
	
	/**
	 * Filled by loadFonts, which must run before onCreate applies any of them to a view.
	 */
	Typeface gothamLight;
	Typeface gothamLightRounded;
	Typeface gothamMedium;
	Typeface gothamMediumRounded;
	Typeface gothamBold;
	Typeface gothamBookRounded;
	Typeface gothamBoldRounded;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fast_food);
		
		loadFonts();
		// Must run before the scale calls below, because they read screenWidth and screenHeight.
		loadScreenHeightAndWidth();
		Utilities.scaleAllTextAndViews(this, (ViewGroup) getWindow().getDecorView());
		
		TextView tv1 = (TextView) findViewById(R.id.textView1);
	    tv1.setTypeface(gothamBookRounded);
	    Utilities.scaleMarginsRelative(tv1, screenWidth, screenHeight, .10625, 0, .147917, 0);
	    
	    TextView tv2 = (TextView) findViewById(R.id.textView2);
	    Utilities.scaleMarginsRelative(tv2, screenWidth, screenHeight, .10625, 0, .052083, 0);
	    
	    Button buttonFastFoodYes = (Button) findViewById(R.id.buttonYes);
	    buttonFastFoodYes.setTypeface(gothamMediumRounded);
	    // Both buttons get the same size factors so they match. Only the Yes button gets non-zero
	    // values in the first two margin arguments.
	    Utilities.scaleView(buttonFastFoodYes, screenWidth, screenHeight, .34375, .099);
	    Utilities.scaleMarginsLinear(buttonFastFoodYes, screenWidth, screenHeight, .105, .105, 0, .109375);
	    
	    buttonFastFoodYes.setOnClickListener(new View.OnClickListener() {
	    	@Override		
			public void onClick(View v) {
				fastFoodButtonClick(true);
			}
		});
	    
	    Button buttonFastFoodNo = (Button) findViewById(R.id.buttonNo);
	    buttonFastFoodNo.setTypeface(gothamMediumRounded);
	    Utilities.scaleMarginsLinear(buttonFastFoodNo, screenWidth, screenHeight, 0, 0, 0, .109375);
	    Utilities.scaleView(buttonFastFoodNo, screenWidth, screenHeight, .34375, .099);	    
		
	    buttonFastFoodNo.setOnClickListener(new View.OnClickListener() {
	    	@Override		
			public void onClick(View v) {
				fastFoodButtonClick(false);
			}
		});		
	  }
	
	/**
	 * Shared by both buttons; the only difference between Yes and No is the boolean that gets
	 * saved.
	 */
	public void fastFoodButtonClick(boolean includeFastFood) {
		//SAVE INCLUDE FAST FOOD PREFERENCES//
	       SharedPreferences settings = getSharedPreferences("SetupFile", Context.MODE_PRIVATE);
	       SharedPreferences.Editor editor = settings.edit();
	       editor.putBoolean("INCLUDE_FAST_FOOD", includeFastFood);
	       editor.commit();
	       // Any "from" value other than "settings", such as "init", is taken as the first-run
	       // setup path.
	       if(!getIntent().getStringExtra("from").equals("settings"))
				   {
					startActivity(new Intent(FastFoodPref.this, LoginActivity.class).putExtra("from", "init"));
					overridePendingTransition(R.anim.slideleft, R.anim.slideright);
					// This activity finishes after starting the next one, so back from
					// LoginActivity does not return here.
					finish();
				    }
		       else
		    	   { 
		    	    finish();
		    	    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
		    	   }
	}
	
	public void loadFonts() {
		gothamLight = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Light/Gotham-Light.otf");
	    gothamMedium = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Medium/Gotham-Medium.otf");
	    gothamBold = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Bold/Gotham-Bold.otf");
	    gothamLightRounded = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Rounded Light/GothamRnd-Light.otf");
	    gothamMediumRounded = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Rounded Medium/GothamRnd-Medium.otf");
	    gothamBookRounded = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Rounded Book/GothamRnd-Book.otf");
	    gothamBoldRounded = Typeface.createFromAsset(getAssets(), "fonts/Gotham Archive/Gotham Rounded Bold/GothamRnd-Bold.otf");
		
	}
	
	/**
	 * The usable height is the display height minus a status bar estimated at 25 dp. For example,
	 * at density 1.5 the bar is ceil(37.5) = 38 px, so a 960 px display leaves 922.
	 */
	public void loadScreenHeightAndWidth() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenHeight = displaymetrics.heightPixels;		
        screenWidth = displaymetrics.widthPixels;
        screenDensity = getResources().getDisplayMetrics().density;
        int statusBarHeight = (int) Math.ceil(25 * screenDensity);
        screenHeight -= statusBarHeight;
	}
        
	@Override
	public void onBackPressed() {
		// super finishes this screen. During setup, the previous step, NutritionPrefs, is started
		// again; from settings the screen only closes.
		super.onBackPressed();
		// from settings, done
	    if(!getIntent().getStringExtra("from").equals("settings")){
	    	startActivity(new Intent(this, NutritionPrefs.class).putExtra("from", "init"));
	    }
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);  
	}
}
