/*
 * Lets the user choose dietary tags from nineteen squares and stores them in MainSearchPrefs under
 * dietary_desires as a comma-separated list of labels, or ANY when none is chosen. onCreate
 * attaches the listener from nutritionOnCheckedChangeListener to each square, reads one true or
 * false flag per label from the SetupFile preferences, then sets every square from the saved list.
 * Done rebuilds the list from the checked squares, commits it and opens MainSearch; Back opens
 * MainSearch with redo_search false and saves nothing.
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

public class DietaryDesires extends Utilities {

	@Override
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dietary_desires);
        
        loadFonts();
        
        scaleAllTextAndViews(this, (ViewGroup)getWindow().getDecorView());
        
        setTypefaceAllText(this, (ViewGroup)getWindow().getDecorView(), GothamMedium); 
        
        //------Tag Manager-------
    	final ArrayList<ToggleButton> nutritionSquareList = new ArrayList<ToggleButton>();
    	// The order of this list sets the order of labels in the saved string; each square's text
    	// is also its key in both preference files.
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square1));
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square2));
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square3));
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square4));
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square5));
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square6));
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square7));
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square8));
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square9));
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square10));
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square11));
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square12));
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square13));
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square14));
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square15));
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square16));
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square17));
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square18));
    	nutritionSquareList.add((ToggleButton) findViewById(R.id.square19));
    	
    	for(int i = 0; i < nutritionSquareList.size(); i++) {
    		nutritionSquareList.get(i).setOnCheckedChangeListener(nutritionOnCheckedChangeListener(nutritionSquareList.get(i)));
    	}
    	
    	//set the colors correctly based on favorites
    	SharedPreferences settings = getSharedPreferences("SetupFile", Context.MODE_PRIVATE);

    	for(int i = 0; i < nutritionSquareList.size(); i++) {
    		if( settings.getBoolean(nutritionSquareList.get(i).getText().toString(), false) ) {
    			nutritionSquareList.get(i).setChecked(true);
    		}
    	}

    	// A square is checked only when its exact label is in the saved list and unchecked
    	// otherwise; with the default ANY, no square is checked unless one is labelled ANY.
    	List<String> currentSelectionsList = Arrays.asList(getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE).getString("dietary_desires", "ANY").split(","));
    	for(int i = 0; i < nutritionSquareList.size(); i++) {
    		if(currentSelectionsList.contains(nutritionSquareList.get(i).getText().toString())) {
    			nutritionSquareList.get(i).setChecked(true);
    		} else {
    			nutritionSquareList.get(i).setChecked(false);
    		}
    	}
        
        //Done Button
        final Button buttonDone = (Button)findViewById(R.id.button_done); 
        buttonDone.setTypeface(GothamRoundedMedium);
        buttonDone.setOnClickListener(new View.OnClickListener(){         
            public void onClick(View v){
            
            	// Checking the first and third squares, labelled A and C, gives A,C; with none
            	// checked the step below stores ANY.
            	String dietaryDesires = "";
            	
            	for(int i = 0; i < nutritionSquareList.size(); i++) {
            		if(nutritionSquareList.get(i).isChecked()) {
            			if(dietaryDesires.length() == 0) {
            				dietaryDesires = dietaryDesires + nutritionSquareList.get(i).getText().toString();
            			} else { //if there was something, make it a comma delimited list
            				dietaryDesires = dietaryDesires + "," + nutritionSquareList.get(i).getText().toString();
            			}
            		}
            	}
            	
            	if(dietaryDesires.length() == 0) dietaryDesires = "ANY";
            	
                SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE); 
                SharedPreferences.Editor editor = searchMenuPrefs.edit();

                editor.putString("dietary_desires", dietaryDesires);
                
                // commit writes the list before this screen finishes and MainSearch opens.
                editor.commit();

                finish();
                startActivity(new Intent(DietaryDesires.this, MainSearch.class));
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        });

    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back keeps the saved list as it was and passes redo_search as false.
        startActivity(new Intent(this, MainSearch.class).putExtra("redo_search", false));
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

}
