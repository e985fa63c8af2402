/*
 * Lets the user pick any number of dish types from fourteen toggle squares and keeps the choice
 * under "type_of_dish" in the "MainSearchPrefs" preferences. On creation the stored value is read
 * back to set each toggle. The Done button writes the current toggles, closes this screen and
 * opens MainSearch with a slide animation. The stored value is either "ANY" or the checked
 * toggles' labels joined by commas. Both loading and saving match toggles only by their visible
 * text.
 */
package com.minovan.inc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DishType extends Utilities {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.dish_type);
	    
	    loadFonts();
		Utilities.scaleAllTextAndViews(this, (ViewGroup) getWindow().getDecorView());
		setTypefaceAllText(this, (ViewGroup) getWindow().getDecorView(), GothamMedium);
		
		// The order of this list is the order in which labels are joined on save, so square1's
		// label comes first when it is checked.
		final ArrayList<ToggleButton> dishTypeSquareList = new ArrayList<ToggleButton>();
	    dishTypeSquareList.add((ToggleButton) findViewById(R.id.square1));
	    dishTypeSquareList.add((ToggleButton) findViewById(R.id.square2));
	    dishTypeSquareList.add((ToggleButton) findViewById(R.id.square3));
	    dishTypeSquareList.add((ToggleButton) findViewById(R.id.square4));
	    dishTypeSquareList.add((ToggleButton) findViewById(R.id.square5));
	    dishTypeSquareList.add((ToggleButton) findViewById(R.id.square6));
	    dishTypeSquareList.add((ToggleButton) findViewById(R.id.square7));
	    dishTypeSquareList.add((ToggleButton) findViewById(R.id.square8));
	    dishTypeSquareList.add((ToggleButton) findViewById(R.id.square9));
	    dishTypeSquareList.add((ToggleButton) findViewById(R.id.square10));
	    dishTypeSquareList.add((ToggleButton) findViewById(R.id.square11));
	    dishTypeSquareList.add((ToggleButton) findViewById(R.id.square12));
	    dishTypeSquareList.add((ToggleButton) findViewById(R.id.square13));
	    dishTypeSquareList.add((ToggleButton) findViewById(R.id.square14));
	    
	    //SET ON CHECKED CHANGE LISTENER
	    for (int i = 0; i < dishTypeSquareList.size(); i ++) {
	    	// Each toggle gets its own listener, built from the same button it is attached to.
	    	dishTypeSquareList.get(i).setOnCheckedChangeListener(nutritionOnCheckedChangeListener(dishTypeSquareList.get(i)));
	    }
	    
	    SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
        String currentSelections = searchMenuPrefs.getString("type_of_dish", "ANY");
        // "ANY" is also the default when nothing has been saved, so a first visit starts with
        // every square unchecked.
        if (currentSelections.equals("ANY")) {
        	for (int i = 0; i < dishTypeSquareList.size(); i ++) {
        		dishTypeSquareList.get(i).setChecked(false);
        	}
        } else {
        	List<String> currentSelectionsList = Arrays.asList(currentSelections.split(","));
        	for (int i = 0; i < dishTypeSquareList.size(); i ++) {
        		// A toggle is checked only if its whole label equals one of the saved entries. For
        		// example, a saved "Soup,Salad" checks the squares labelled Soup and Salad and
        		// unchecks the rest.
        		if (currentSelectionsList.contains(dishTypeSquareList.get(i).getText().toString())) {
        			dishTypeSquareList.get(i).setChecked(true);
        		} else {
        			dishTypeSquareList.get(i).setChecked(false);
        		}
        	}
        }
	    
	    //DONE BUTTON
	    final Button buttonDone = (Button) findViewById(R.id.button_done);
	    buttonDone.setTypeface(GothamRoundedMedium);
	    buttonDone.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				String dishType = "";
				
				for (int i = 0; i < dishTypeSquareList.size(); i ++) {
					if (dishTypeSquareList.get(i).isChecked()) {
						// The first checked label is added without a leading comma, so the saved
						// string never starts with one.
						if (dishType.length() == 0) {
							dishType += dishTypeSquareList.get(i).getText().toString();
						} else {
							dishType += "," + dishTypeSquareList.get(i).getText().toString();
						}
					}
				}
				
				// Having no squares checked is saved as "ANY", the same value the loader treats as
				// nothing selected.
				if (dishType.length() == 0) {
					dishType = "ANY";
				}
				
				SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = searchMenuPrefs.edit();
				editor.putString("type_of_dish", dishType);
				// commit writes synchronously, so the new value is already stored when MainSearch
				// is started and reads it.
				editor.commit();
				
				finish();
				startActivity(new Intent(DishType.this, MainSearch.class));
               	overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
			}
	    });
	}
	
	@Override
	public void onBackPressed () {
		super.onBackPressed();
		// Unlike Done, back saves nothing and passes redo_search false to MainSearch.
		startActivity(new Intent(this, MainSearch.class).putExtra("redo_search", false));
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}
}
