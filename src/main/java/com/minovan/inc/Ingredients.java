/*
 * Lets the user pick ingredients from a grid of twelve toggle squares as a search filter. The
 * picks persist as one string under "ingredients" in the "MainSearchPrefs" shared preferences. On
 * create, that string is read back and each square's displayed text is matched against it to
 * restore its checked state. Done writes the checked labels back, with "ANY" meaning none, and
 * reopens MainSearch. Back leaves the stored value untouched.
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

public class Ingredients extends Utilities {
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ingredients);
		
		loadFonts();
		
		scaleAllTextAndViews(this, (ViewGroup)this.getWindow().getDecorView());

		setTypefaceAllText(this, (ViewGroup)this.getWindow().getDecorView(), GothamMedium);
		
        // List order (square1 to square12) fixes the order in which labels are joined when saving.
        final ArrayList<ToggleButton> ingredientSquareList = new ArrayList<ToggleButton>();
        
        ingredientSquareList.add((ToggleButton)findViewById(R.id.square1));
        ingredientSquareList.add((ToggleButton)findViewById(R.id.square2));
        ingredientSquareList.add((ToggleButton)findViewById(R.id.square3));
        ingredientSquareList.add((ToggleButton)findViewById(R.id.square4));
        ingredientSquareList.add((ToggleButton)findViewById(R.id.square5));
        ingredientSquareList.add((ToggleButton)findViewById(R.id.square6));
        ingredientSquareList.add((ToggleButton)findViewById(R.id.square7));
        ingredientSquareList.add((ToggleButton)findViewById(R.id.square8));
        ingredientSquareList.add((ToggleButton)findViewById(R.id.square9));
        ingredientSquareList.add((ToggleButton)findViewById(R.id.square10));
        ingredientSquareList.add((ToggleButton)findViewById(R.id.square11));
        ingredientSquareList.add((ToggleButton)findViewById(R.id.square12));
        
        // Listeners are attached before the saved state is restored, so the setChecked calls below
        // also reach them whenever they change a square's state.
        for (int i=0; i<ingredientSquareList.size(); i++) {
        	ingredientSquareList.get(i).setOnCheckedChangeListener(nutritionOnCheckedChangeListener(ingredientSquareList.get(i)));
        }
		
        /* Remember last selection */
		SharedPreferences searchMenuPrefs = this.getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
		// A missing key falls back to "ANY", so on a first visit every square starts unchecked.
		String currentSelections = searchMenuPrefs.getString("ingredients", "ANY");
		
		if (currentSelections.equals("ANY")) {
			for (int i=0; i<ingredientSquareList.size(); i++) {
				ingredientSquareList.get(i).setChecked(false);
			}
		} else {
			// Example: a stored "A,B" splits to [A, B], and only a square whose text equals "A" or
			// "B" exactly, case included, is checked.
			List<String> currentSelectionsList = Arrays.asList(currentSelections.split(","));
			
			for (int i=0; i<ingredientSquareList.size(); i++) {
				if (currentSelectionsList.contains(ingredientSquareList.get(i).getText().toString())) {
					ingredientSquareList.get(i).setChecked(true);
				} else {
					ingredientSquareList.get(i).setChecked(false);
				}
			}
		}
		
        Button buttonDone = (Button) findViewById(R.id.button_done);
        buttonDone.setTypeface(GothamRoundedMedium);
        
        buttonDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// The first checked label is added bare and each later one gets a leading comma,
            	// so with squares 2 and 5 checked the result is "label2,label5" with no stray
            	// comma.
            	String ingredients = "";
            	
            	for (int i=0; i<ingredientSquareList.size(); i++) {
            		if (ingredientSquareList.get(i).isChecked()) {
            			if (ingredients.length() == 0) {
            				ingredients = ingredients+ingredientSquareList.get(i).getText().toString();
            			} else {
            				ingredients = ingredients+","+ingredientSquareList.get(i).getText().toString();
            			}
            		}
            	}
            	
            	// Nothing checked is saved as the same "ANY" sentinel that onCreate treats as all
            	// unchecked.
            	if (ingredients.length() == 0) {
            		ingredients = "ANY";
            	}
    			
    			SharedPreferences searchMenuPrefs = Ingredients.this.getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
        		SharedPreferences.Editor editor = searchMenuPrefs.edit();
        		editor.putString("ingredients", ingredients);
        		// commit writes synchronously, so the value is stored before MainSearch is started
        		// below.
        		editor.commit();
            	
            	// This screen finishes and a new MainSearch is started, so this screen does not
            	// stay on the back stack.
            	finish();
                startActivity(new Intent(Ingredients.this, MainSearch.class));
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        });
        
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    // Back saves nothing, so toggles changed since opening are discarded, and MainSearch is
	    // started with redo_search false.
	    Ingredients.this.startActivity(new Intent(Ingredients.this, MainSearch.class).putExtra("redo_search", false));
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}
}
