/*
 * Lets the user pick any of twelve cuisine squares and stores the choice in MainSearchPrefs under
 * cuisine as a comma-separated list of button labels, or ANY when none is picked. onCreate gathers
 * the squares, attaches the listener from nutritionOnCheckedChangeListener to each, and checks
 * those whose labels are in the saved list. Done rebuilds the list from the checked squares,
 * commits it and opens MainSearch; Back opens MainSearch with redo_search false and saves nothing.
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

public class Cuisine extends Utilities {

	@Override
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cuisine);
        
        loadFonts();
        
        scaleAllTextAndViews(this, (ViewGroup)getWindow().getDecorView());
        
        setTypefaceAllText(this, (ViewGroup)getWindow().getDecorView(), GothamMedium); 
        
        //------Tag Manager-------
    	final ArrayList<ToggleButton> cuisineSquareList = new ArrayList<ToggleButton>();
    	// The order of this list sets the order of labels in the saved string, and each id must be
    	// a ToggleButton in the layout.
    	cuisineSquareList.add((ToggleButton) findViewById(R.id.square1));
    	cuisineSquareList.add((ToggleButton) findViewById(R.id.square2));
    	cuisineSquareList.add((ToggleButton) findViewById(R.id.square3));
    	cuisineSquareList.add((ToggleButton) findViewById(R.id.square4));
    	cuisineSquareList.add((ToggleButton) findViewById(R.id.square5));
    	cuisineSquareList.add((ToggleButton) findViewById(R.id.square6));
    	cuisineSquareList.add((ToggleButton) findViewById(R.id.square7));
    	cuisineSquareList.add((ToggleButton) findViewById(R.id.square8));
    	cuisineSquareList.add((ToggleButton) findViewById(R.id.square9));
    	cuisineSquareList.add((ToggleButton) findViewById(R.id.square10));
    	cuisineSquareList.add((ToggleButton) findViewById(R.id.square11));
    	cuisineSquareList.add((ToggleButton) findViewById(R.id.square12));
    	
    	for(int i = 0; i < cuisineSquareList.size(); i++) {
    		cuisineSquareList.get(i).setOnCheckedChangeListener(nutritionOnCheckedChangeListener(cuisineSquareList.get(i)));
    	}

    	SharedPreferences settings = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
    	// ANY means no cuisine is chosen, and it is also the value used when nothing has been
    	// saved yet.
    	String currentSelections = settings.getString("cuisine", "ANY");
    	
    	if(currentSelections.equals("ANY")) {
        	for(int i = 0; i < cuisineSquareList.size(); i++) {
        		cuisineSquareList.get(i).setChecked(false);
        	}
    	} else {  
	    	List<String> currentSelectionsList = Arrays.asList(currentSelections.split(","));
	    	for(int i = 0; i < cuisineSquareList.size(); i++) {
	    		// Matching is by exact button text, so renaming a label stops an earlier selection
	    		// from being restored.
	    		if(currentSelectionsList.contains(cuisineSquareList.get(i).getText().toString())) {
	    			cuisineSquareList.get(i).setChecked(true);
	    		} else {
	    			cuisineSquareList.get(i).setChecked(false);
	    		}
	    	}
    	}
        
        //Done Button
        final Button buttonDone = (Button)findViewById(R.id.button_done); 
        buttonDone.setTypeface(GothamRoundedMedium);
        buttonDone.setOnClickListener(new View.OnClickListener(){         
            public void onClick(View v){
            
            	// Commas go only between items: checking the second and fifth squares, labelled A
            	// and B, gives A,B.
            	String cuisine = "";
            	
            	for(int i = 0; i < cuisineSquareList.size(); i++) {
            		if(cuisineSquareList.get(i).isChecked()) {
            			if(cuisine.length() == 0) {
            				cuisine = cuisine + cuisineSquareList.get(i).getText().toString();
            			} else { //if there was something, make it a comma delimited list
            				cuisine = cuisine + "," + cuisineSquareList.get(i).getText().toString();
            			}
            		}
            	}
            	
            	// No square checked maps back to ANY, the same case handled when the screen opens.
            	if(cuisine.length() == 0) cuisine = "ANY";
            	
                SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE); 
                SharedPreferences.Editor editor = searchMenuPrefs.edit();

                editor.putString("cuisine", cuisine);
                
                // commit writes the value before this screen finishes and MainSearch opens.
                editor.commit();

                finish();
                startActivity(new Intent(Cuisine.this, MainSearch.class));
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        });

    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back leaves the saved cuisine as it was and opens MainSearch with redo_search false.
        startActivity(new Intent(this, MainSearch.class).putExtra("redo_search", false));
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

}
