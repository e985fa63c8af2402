/*
 * Shows a sign-up form and checks that first name, last name and email are filled and that the
 * password has at least six characters. It then posts the four values to the users endpoint
 * through a BackgroundRequest, with a progress dialog that can cancel the request. When the
 * reply's status is 201, the returned access token is stored and the activity finishes with
 * RESULT_OK for its caller. Any other reply only shows its message and leaves the form open.
 */
package com.minovan.inc;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpEmail extends Utilities
{ 
	/**
	 * Field rather than local so the dialog's cancel listener can cancel the running task.
	 */
	AsyncTask<Object, Integer, String> signUpRequest;
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.signup_page);
		// Runs ahead of the typeface calls below, which read GothamRoundedMedium.
		loadFonts();

		scaleAllTextAndViews(SignUpEmail.this,(ViewGroup)getWindow().getDecorView());

		LinearLayout ll1 = (LinearLayout)findViewById(R.id.ll1);
		setTypefaceAllText(SignUpEmail.this, ll1, GothamRoundedMedium);
		TextView title = (TextView)findViewById(R.id.whatshealthy);
		title.setTypeface(GothamRoundedMedium);

		TextView agree = (TextView)findViewById(R.id.agree);
		agree.setTypeface(Typeface.SERIF, Typeface.ITALIC);

		final EditText first = (EditText)findViewById(R.id.editText1);
		final EditText last = (EditText)findViewById(R.id.editText2);
		final EditText email = (EditText)findViewById(R.id.editText3);
		final EditText password = (EditText)findViewById(R.id.editText4);

		Button signUpButton = (Button)findViewById(R.id.button_signupnow);
		signUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The password message wins: with an empty first name and a three-character
				// password, the toast is about the password.
				if (first.getText().length() == 0 || last.getText().length() == 0 || email.getText().length() == 0 || password.getText().length() < 6) {
					if (password.getText().length() < 6)
						Toast.makeText(SignUpEmail.this, "Password must be at least six characters", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(SignUpEmail.this, "Please fill out all of the above forms", Toast.LENGTH_SHORT).show();
				}
				else {
					FlurryAgent.logEvent("SIGN_UP_NOW_SUBMIT_SELECTED");

					// Values are encoded so characters like '&' can't break the parameters. They go
					// in the request body, so the password is in no URL that a log keeps
					String url = getBaseURL() + "/api/v2/users";
					String params = "first_name=" + Uri.encode(first.getText().toString()) + 
							"&last_name=" + Uri.encode(last.getText().toString()) + 
							"&email=" + Uri.encode(email.getText().toString()) + 
							"&password=" + Uri.encode(password.getText().toString());

					// execute takes the method, the URL, this activity and the encoded body
					// string, in that order.
					signUpRequest = new BackgroundRequest() {
						ProgressDialog dialog = new ProgressDialog(SignUpEmail.this);
						@Override
						protected void onPreExecute() {						
							dialog.setTitle("Checking account info...");
							dialog.setMessage(Html.fromHtml("Please wait while we try to make you an account..."));
							dialog.setIcon(R.drawable.logo_small);
							dialog.setCanceledOnTouchOutside(false);
							dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// Cancelling stops onPostExecute from running, so no token is
									// stored and the form stays open.
									signUpRequest.cancel(true);
								}
							});
							dialog.setIndeterminate(true);
							dialog.show();

						}
						@Override
						protected void onPostExecute(String results) {
							dialog.dismiss();
							try {
								JSONObject o = new JSONObject(results);
								// status is read from the JSON body, not from the HTTP response;
								// only 201 stores the token and closes the form.
								int status = o.getInt("status");

								Toast.makeText(SignUpEmail.this, o.getString("message"), Toast.LENGTH_SHORT).show();

								if (status == 201) {
									SignUpEmail.storeAccessToken(SignUpEmail.this, o.getString("access_token"));

									Intent returnIntent = new Intent();
									setResult(RESULT_OK, returnIntent);  
									SignUpEmail.this.finish();	
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// Reached when the reply is not JSON or lacks status, message or,
								// on 201, access_token; nothing is stored in that case.
								Toast.makeText(SignUpEmail.this, "Sorry, could not make your account", Toast.LENGTH_SHORT).show();
							}


						}

					}.execute("POST", url, SignUpEmail.this, params);
				}	    				
			}					
		});		


	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Back slides this screen out to the right.
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}

}
