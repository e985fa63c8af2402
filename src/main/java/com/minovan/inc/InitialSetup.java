/*
 * Welcome screen shown at first setup. Each time it is created it clears the stored access token
 * and applies a separate typeface to each piece of the logo text. Its start button logs a Flurry
 * event, opens NutritionPrefs tagged with from=init, and then closes itself.
 */
package com.minovan.inc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class InitialSetup extends Utilities {
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.initial_setup);
        
        loadFonts();
        
		scaleAllTextAndViews(this, (ViewGroup)this.getWindow().getDecorView());
		
		/* Clear the access token */
		clearAccessToken(this);
        
        /* Logo */
        TextView welcomeToText = (TextView) findViewById(R.id.welcome_to);
        welcomeToText.setTypeface(GothamLight);
        
        TextView healthyText = (TextView) findViewById(R.id.healthy);
        healthyText.setTypeface(GothamRoundedBook);
        
        TextView outText = (TextView) findViewById(R.id.out);
        outText.setTypeface(GothamRoundedBold);
        
        TextView cornerText = (TextView) findViewById(R.id.corner);
        cornerText.setTypeface(GothamRoundedBook);

        /* Button */
        Button buttonStart = (Button) findViewById(R.id.button_start);
        buttonStart.setTypeface(GothamRoundedMedium);
        
        buttonStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	FlurryAgent.logEvent("OKAY_LETS_START_SELECTED");
                // The "from" extra set to "init" marks this launch as coming from the setup flow.
                startActivity(new Intent(InitialSetup.this, NutritionPrefs.class).putExtra("from", "init"));
        		overridePendingTransition(R.anim.slideleft, R.anim.slideright);
        		// Finishing after the start means Back from NutritionPrefs does not land here
        		// again.
        		finish();
            }
        });
        
	}	
}
