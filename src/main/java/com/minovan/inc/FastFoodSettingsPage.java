/*
 * Shows a single toggle bound to the "INCLUDE_FAST_FOOD" flag in the "SetupFile" preferences, the
 * same flag FastFoodPref writes during setup. The toggle starts from the stored value, and each
 * change is saved at once and logged to Flurry as a yes or no event.
 */
package com.minovan.inc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;

public class FastFoodSettingsPage extends Utilities {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.fast_food_pref);
	    
	    loadFonts();
		Utilities.scaleAllTextAndViews(this, (ViewGroup) getWindow().getDecorView());
		setTypefaceAllText(this, (ViewGroup) getWindow().getDecorView(), GothamRoundedMedium);
	    
	    //SAVE INCLUDE FAST FOOD PREFERENCES
	    final SharedPreferences settings = getSharedPreferences("SetupFile", Context.MODE_PRIVATE);
	    final ToggleButton fastFoodSwitch = (ToggleButton) findViewById(R.id.toggleButton1);
	    // An unset flag reads as false, so the switch starts off.
	    if (settings.getBoolean("INCLUDE_FAST_FOOD", false) == false) {
	    	fastFoodSwitch.setChecked(false);
	    } else {
	    	fastFoodSwitch.setChecked(true);
	    }
	    
	    // The listener is attached after the initial setChecked, so loading the saved state
	    // neither saves it again nor logs an event.
	    fastFoodSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		 
    	        @Override
    	        public void onCheckedChanged(CompoundButton buttonView,
    	                boolean isChecked) {
    	        	SharedPreferences.Editor editor = settings.edit();
	    	        editor.putBoolean("INCLUDE_FAST_FOOD", isChecked);
	    	        editor.commit();
   	                if (isChecked) {
   	                	FlurryAgent.logEvent("FAST_FOOD_YES_SELECTED");
   	                } else {
   	                	FlurryAgent.logEvent("FAST_FOOD_NO_SELECTED");
   	                }
    	        }
    	    });
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);  
	}

}
