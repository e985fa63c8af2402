/*
 * Collects a free-text description of a problem with a menu item or restaurant and posts it to the
 * server. onCreate copies the item details from intent extras into fields, builds the prompt text,
 * and wires the submit button to submitProblem. submitProblem logs an analytics event, shows a
 * progress dialog, puts the fields and the description into the request URL and sends a POST,
 * whose callback toasts the server's message and closes the screen on status 201.
 */
package com.minovan.inc;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportProblem extends RequestMethods {
	String accessToken = "";
	String itemType = "";
	String itemId = "";
	String dishName = "";
	String restaurantName = "";
	String address = "";
	String restaurantId = "";
	ProgressDialog dialog;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_problem);
		loadFonts();
		scaleAllTextAndViews(this,(ViewGroup)getWindow().getDecorView());	
		setTypefaceAllText(this,(ViewGroup)getWindow().getDecorView(), GothamMedium);
		// Any key missing from the extras leaves its field null, replacing the empty default.
		Bundle b = getIntent().getExtras();
		accessToken = b.getString("access_token");
		itemType = b.getString("item_type");
		itemId = b.getString("item_id");
		dishName = b.getString("dish_name");
		restaurantName = b.getString("restaurant_name");
		address = b.getString("address");
		restaurantId = b.getString("restaurant_id");
 
		String tvText = "";
		tvText += "Thanks for helping out! What's wrong with ";
		// Only "MenuItem" and "Restaurant" add a subject; any other type leaves the prompt ending
		// at "with ".
		if (itemType != null && itemType.equals("MenuItem")){
			tvText += dishName + " at " + restaurantName + "?";
		}
		if (itemType != null && itemType.equals("Restaurant")){
			tvText += restaurantName + " at " + address + "?";
		}
		
		

		TextView text = (TextView) findViewById(R.id.text);
		text.setText(tvText);


		final EditText et = (EditText) findViewById(R.id.box);
		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {


				submitProblem(et.getText().toString());
			}});}
	public void submitProblem(String description) {

		FlurryAgent.logEvent("PROBLEM_REPORTED");
		// Closes the dialog of a submission still pending; on the first submit no dialog exists
		// yet and the exception is ignored.
		try {
			dialog.dismiss();
		} catch(Exception e){

		}
		dialog = getAndShowNonModalDialog(this, "Submitting problem");

		// issue request


		String url = getBaseURL() + "/api/v2/problems";

		url += "?access_token=" + accessToken;

		url += "&item_type=" + itemType;
		url += "&item_id=" + itemId;
		// The restaurant id goes into the description text, e.g. "Wrong price" with id "42"
		// becomes "Wrong price [[Restaurant 42]]" before encoding.
		String restaurantIdAppendText = "";
		if (restaurantId != null){
			restaurantIdAppendText = " [[Restaurant " + restaurantId + "]]";
		}

		url += "&description=" + encodeForURL(description + restaurantIdAppendText);			

		new BackgroundRequest() {
			protected void onPostExecute(String results) {
				try {
					JSONObject o = new JSONObject(results);
					int status = o.getInt("status");

					// The server's message is shown for every status, not only on success.
					Toast.makeText(ReportProblem.this, o.getString("message"), Toast.LENGTH_SHORT).show();
					// 201 closes the screen through onBackPressed, so the same slide-out animation
					// plays.
					if (status == 201){
						onBackPressed();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(ReportProblem.this, "Sorry, could not send your report", Toast.LENGTH_SHORT).show();
				}
				try {
					dialog.dismiss();
				} catch(Exception e){

				}

			}}.execute("POST",url,this);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed(); 
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}

}
