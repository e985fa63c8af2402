/*
 * Lets the user toggle up to twenty dietary options and saves them. Each ToggleButton's label text
 * is its boolean key in the "SetupFile" preferences: the states are restored when the screen opens
 * and all written back on save. Save also joins the checked labels into one comma-separated
 * string, or "ANY" when none qualify, and stores it under two keys in "MainSearchPrefs". The
 * "from" extra picks the mode: "settings" relabels the heading and the last two squares and simply
 * closes, while any other value moves on to FastFoodPref, and Back returns to InitialSetup.
 */
package com.minovan.inc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class NutritionPrefs extends Utilities{
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.nutrition_prefs);
		loadFonts();
		scaleAllTextAndViews(this,(ViewGroup)getWindow().getDecorView());

		TextView tv1 = (TextView)findViewById(R.id.textView1);
		tv1.setTypeface(GothamRoundedBook);

		Button buttonSave = (Button)findViewById(R.id.button_save);
		buttonSave.setTypeface(GothamRoundedMedium);

		// List order follows square1 to square20, so index 18 is square19 and index 19 is
		// square20.
		final ArrayList<ToggleButton> nutritionSquareList = new ArrayList<ToggleButton>();
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square1));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square2));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square3));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square4));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square5));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square6));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square7));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square8));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square9));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square10));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square11));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square12));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square13));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square14));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square15));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square16));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square17));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square18));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square19));
		nutritionSquareList.add((ToggleButton)findViewById(R.id.square20));
		
		// The caller must supply a "from" extra, since it is compared here, on save and on Back.
		if (getIntent().getStringExtra("from").equals("settings")){
			// Opened from settings: this screen sets the start search preferences
			((TextView)findViewById(R.id.textView1)).setText("Start Search\nPreferences");
			((TextView)findViewById(R.id.textView2)).setText("These preferences will be set\nat the start of your searches.");

			// Relabeling must come before the preferences are read, because the label is the key:
			// square19 then reads and writes "Zone", and square20 uses an empty key and is
			// disabled.
			nutritionSquareList.get(18).setText("Zone");
			nutritionSquareList.get(18).setTextOn("Zone");
			nutritionSquareList.get(18).setTextOff("Zone");
			nutritionSquareList.get(19).setText("");
			nutritionSquareList.get(19).setTextOn("");
			nutritionSquareList.get(19).setTextOff("");
			nutritionSquareList.get(19).setEnabled(false);
		}    


		for (int i = 0; i < nutritionSquareList.size(); i++){
			nutritionSquareList.get(i).setTypeface(GothamMedium);
			nutritionSquareList.get(i).setOnCheckedChangeListener(nutritionOnCheckedChangeListener(nutritionSquareList.get(i)));
			nutritionSquareList.get(i).setHeight(nutritionSquareList.get(i).getMeasuredWidth());
		}

		SharedPreferences settings = getSharedPreferences("SetupFile", Context.MODE_PRIVATE);
		// A label with no stored value defaults to unchecked.
		for (int i = 0; i < nutritionSquareList.size(); i++){
			if (settings.getBoolean(nutritionSquareList.get(i).getText().toString(), false)) {
				nutritionSquareList.get(i).setChecked(true);
			}
		}


		buttonSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences("SetupFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				
				String nutritionPrefs = "";
				// Every button writes true or false, so an option unchecked since the last save is
				// cleared rather than left true.
				for (int i = 0; i < nutritionSquareList.size(); i++){

					if (nutritionSquareList.get(i).isChecked()){
						editor.putBoolean(nutritionSquareList.get(i).getText().toString(), true);
						// "Weight Watchers" is stored as a boolean but kept out of the dietary
						// string.
						if (!nutritionSquareList.get(i).getText().equals("Weight Watchers")){
							// Labels join in list order with no leading comma; if only square19 in
							// settings mode ("Zone") and one earlier square labelled X are
							// checked, the result is "X,Zone".
							if (nutritionPrefs.length() == 0){
								nutritionPrefs += nutritionSquareList.get(i).getText().toString();
							} else {
								nutritionPrefs += "," + nutritionSquareList.get(i).getText().toString();
							}}
					} else {
						editor.putBoolean(nutritionSquareList.get(i).getText().toString(), false);
					}
				} editor.commit();
				// Nothing qualifying checked gives "ANY" rather than an empty string.
				if (nutritionPrefs.length() == 0){
					nutritionPrefs = "ANY";
				} 
				// Store the selection as the main search's dietary preferences
				SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editorDietaryDesires = searchMenuPrefs.edit();
				// The same string is stored under both keys.
				editorDietaryDesires.putString("dietary_desires", nutritionPrefs);
				editorDietaryDesires.putString("nutrition_prefs", nutritionPrefs);
				editorDietaryDesires.commit();
				
				
				// In the setup flow this screen finishes after starting the next step, so Back
				// from FastFoodPref does not land here.
				if (!getIntent().getStringExtra("from").equals("settings")){
					startActivity(new Intent(NutritionPrefs.this, FastFoodPref.class).putExtra("from", "init"));    
					overridePendingTransition(R.anim.slideleft, R.anim.slideright);
					finish();
				} else {
					finish();
					overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
				}
			}

		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed(); 
		// Outside settings mode, Back reopens InitialSetup as the previous setup step.
		if (!getIntent().getStringExtra("from").equals("settings")){
			startActivity(new Intent(NutritionPrefs.this, InitialSetup.class).putExtra("from", "init"));
		}
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}

}
