/*
 * Lets the user set a calorie filter for the main search and stores it in the MainSearchPrefs
 * preferences under calories_and_points as a label, a comma and a value. onCreate builds the
 * screen, restores a saved Calories choice and sets up the keyboard watcher and the Done button.
 * ToggleListener colours the checked radio button white and the rest black, and updatePlate shows
 * or hides the calorie field for that button. Done saves the choice and opens MainSearch, and Back
 * opens MainSearch with redo_search set to false.
 */
package com.minovan.inc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class CaloriesAndPoints extends Utilities {
    
    RadioGroup toggleGroup;
    
    /**
     * Static, so every instance shares it; it works only on the group passed in. It checks only
     * the child whose id equals checkedId and recolours each child, so every child must be a
     * RadioButton or the cast fails.
     */
    static final RadioGroup.OnCheckedChangeListener ToggleListener = new RadioGroup.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
               
               for (int i = 0; i < radioGroup.getChildCount(); i++) {
                   RadioButton view = (RadioButton) radioGroup.getChildAt(i);
                   view.setChecked(view.getId() == checkedId);
                   
                   if(view.isChecked()) {
                       view.setTextColor(Color.WHITE);
                   } else {
                       view.setTextColor(Color.BLACK);
                   }
               }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calories_and_points);
        
        loadFonts();
        
        scaleAllTextAndViews(this, (ViewGroup)getWindow().getDecorView());
        
        setTypefaceAllText(this, (ViewGroup)getWindow().getDecorView(), GothamMedium);
        
        //detect when screen is shrunk for keyboard
        final View activityRootView = findViewById(R.id.rl1);
        activityRootView.getViewTreeObserver().  
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                   @Override  
                   public void onGlobalLayout() {  
                      // A gap of more than 100 pixels between the root view and this layout is
                      // taken as the soft keyboard being open, so the warning text is hidden while
                      // typing and shown again once the gap closes.
                      int heightDiff =   
                      activityRootView.getRootView().getHeight() - activityRootView.getHeight();  
                      if (heightDiff > 100) {  
                          findViewById(R.id.warningText).setVisibility(View.GONE);
                      } else { 
                          findViewById(R.id.warningText).setVisibility(View.VISIBLE);
                      } 
                   } 
                });
        
        //----Calories & Points----
        toggleGroup = (RadioGroup)findViewById(R.id.toggleGroup);
        toggleGroup.setOnCheckedChangeListener(ToggleListener);
        // Checked after the listener is attached so that ToggleListener runs and the Off button
        // starts white.
        toggleGroup.check(R.id.buttonOff);
        
        TextView tv = (TextView)findViewById(R.id.warningText);
        tv.setTypeface(Typeface.SERIF, Typeface.ITALIC);
        
        final EditText et = (EditText)findViewById(R.id.editTextCalories);
        SharedPreferences settings = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
        // With nothing saved this yields Off and ANY; a saved value such as Calories,500 splits
        // into the label at index 0 and the number at index 1.
        String [] caloriesAndPoints = settings.getString("calories_and_points", "Off,ANY").split(",");
        // Only a Calories choice with a real number is restored; any other saved value leaves Off
        // checked and the field empty.
        if(caloriesAndPoints[0].equals("Calories") && !caloriesAndPoints[1].equals("ANY")) {
            toggleGroup.check(R.id.buttonCalories);
            et.setText(caloriesAndPoints[1]);
        }
        // Runs after the restore so the field's visibility matches the button that ended up
        // checked.
        updatePlate();
        
        //Done Button
        final Button buttonDone = (Button)findViewById(R.id.button_done); 
        buttonDone.setTypeface(GothamRoundedMedium);
        buttonDone.setOnClickListener(new View.OnClickListener(){         
            public void onClick(View v){
                
                //hide keyboard
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(et.getWindowToken(), 0);
                
                //save stuff to the prefs
                SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = searchMenuPrefs.edit();
                
                RadioButton tb = (RadioButton) findViewById(toggleGroup.getCheckedRadioButtonId());
                
                //do stats analytics
                if(tb.getText().equals("Calories"))  FlurryAgent.logEvent("FILTERED_ON_CALORIES");
                if(tb.getText().equals("Points")) FlurryAgent.logEvent("FILTERED_ON_POINTS");
                
                // An empty field is saved as ANY, so Calories with no number is stored as
                // Calories,ANY, which the restore step skips.
                if(et.getText().toString().length() > 0) {
                    editor.putString("calories_and_points", tb.getText() + "," + et.getText().toString());
                } else {
                    editor.putString("calories_and_points", tb.getText() + ",ANY");
                }
                editor.commit();

                finish();
                startActivity(new Intent(CaloriesAndPoints.this, MainSearch.class));
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        });

    }
    
    public void updatePlate() {
        try {
        // With no button checked the id is -1, findViewById returns null, and the catch below
        // swallows the exception, so visibility stays as it was.
        RadioButton tb = (RadioButton) findViewById(toggleGroup.getCheckedRadioButtonId());
        
            if(tb.getText().equals("Off")) {
                // INVISIBLE keeps the label's and field's space in the layout, unlike GONE.
                findViewById(R.id.textCalories).setVisibility(View.INVISIBLE);
                findViewById(R.id.editTextCalories).setVisibility(View.INVISIBLE);
            }

            if(tb.getText().equals("Calories")) {
                findViewById(R.id.textCalories).setVisibility(View.VISIBLE);
                findViewById(R.id.editTextCalories).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.textCalories)).setText("Calories");
            }
        } catch(Exception e) {
            //nothing to do here
        }
    }

    
    public void onToggle(View view) {
        ((RadioGroup)view.getParent()).check(view.getId());
        updatePlate();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Unlike Done, this saves nothing and passes redo_search as false.
        startActivity(new Intent(this, MainSearch.class).putExtra("redo_search", false));
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

}
