/*
 * Email sign-in screen. Sign in checks the fields and posts the credentials to /api/v2/api_keys
 * via BackgroundRequest. On status 201 it stores the returned access token and finishes with
 * RESULT_OK. The "forgot" label underlines while pressed and opens a managed reset dialog
 * prefilled with the typed email, which posts to /api/v2/password_resets. Each request shows a
 * progress dialog whose cancellation cancels the task, and the static emailText carries the email
 * from the click handler to onPrepareDialog.
 */
package com.minovan.inc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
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

public class LoginEmail extends Utilities {
    
	/**
	 * Id for the managed-dialog API: showDialog builds the dialog once through onCreateDialog,
	 * then calls onPrepareDialog before every showing.
	 */
	private static final int RESET_DIALOG = 0;
	/**
	 * View id of the reset dialog's EditText, letting onPrepareDialog find it; it equals
	 * RESET_DIALOG numerically, but dialog ids and view ids are unrelated.
	 */
	private static final int TEXT_ID = 0;
	
	/**
	 * Written on each forgot click just before showDialog and read in onPrepareDialog; being
	 * static, it is shared by all instances.
	 */
	private static String emailText = "";
	
	/**
	 * Kept in fields so the cancel listeners inside the anonymous tasks can reach and cancel them.
	 */
	AsyncTask<Object, Integer, String> loginRequest;
	AsyncTask<Object, Integer, String> resetPasswordRequest;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login_page_email);
		
		loadFonts();

		scaleAllTextAndViews(this, (ViewGroup)this.getWindow().getDecorView());
		
		final LinearLayout ll1 = (LinearLayout) findViewById(R.id.ll1);
		setTypefaceAllText(this, ll1, GothamRoundedMedium);
		
		/* Logo */
		TextView title = (TextView) findViewById(R.id.whatshealthy);
		title.setTypeface(GothamRoundedMedium);
		
		/* Forgot Password */
		TextView forgotPassword = (TextView) findViewById(R.id.forgot);
		forgotPassword.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		
		/* EditText fields */
		final EditText email = (EditText) findViewById(R.id.editText3);
		final EditText password = (EditText) findViewById(R.id.editText4);
		
		/* Button */
        Button button = (Button) findViewById(R.id.button_signin);
        
        /* Button triggers credential verification */
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            	/* Ensure that user has entered credentials */
            	if (email.getText().length()!=0 && password.getText().length()>=6) {
            		
            		FlurryAgent.logEvent("SIGN_IN_SELECTED");
            		
            		/* Load access token if email and password are verified. They go in the
            		 * request body, so the password is in no URL that a log keeps */
            		String params = "email="+Uri.encode(email.getText().toString())
            				+"&password="+Uri.encode(password.getText().toString());
            		String url = getBaseURL()+"/api/v2/api_keys";
            		
            		/* perform POST request */
            		loginRequest = new BackgroundRequest() {
            			
            			ProgressDialog dialog = new ProgressDialog(LoginEmail.this);
            			
            			@Override
            			protected void onPreExecute() {
            				this.dialog.setTitle("Logging in...");
            				this.dialog.setMessage(Html.fromHtml("Please wait while we log you into your account..."));
            				this.dialog.setIcon(R.drawable.logo_small);
            				this.dialog.setCanceledOnTouchOutside(false);
            				// Back cancels the dialog and, through this listener, the request;
            				// touching outside does nothing.
            				this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            					public void onCancel(DialogInterface dialog) {
            						loginRequest.cancel(true);
            			        }
            				});
            				this.dialog.setIndeterminate(true);
            				// An exception from show is ignored, and the request still runs.
            				try {
            					dialog.show();
            				} catch (Exception e) {}
            			}
            			
            			@Override
            			protected void onPostExecute(String results) {
            				try {
                				dialog.dismiss();
            				} catch (Exception e) {}
            				try {
                				// A body that is not JSON, or lacks status or message, lands in
                				// the catch and shows the generic failure toast.
                				JSONObject o = new JSONObject(results);
                				
                				/* status = 201 if credentials are correct */
                				int status = o.getInt("status");
                				// The server's message is shown for every status, but only 201
                				// stores the token and finishes with RESULT_OK and an empty
                				// intent.
                				Toast.makeText(LoginEmail.this, o.getString("message"), Toast.LENGTH_SHORT).show();
                				if (status==201) {
                					storeAccessToken(LoginEmail.this, o.getString("access_token"));
                					Intent returnIntent = new Intent();
                					LoginEmail.this.setResult(RESULT_OK,returnIntent);
                					LoginEmail.this.finish();
                				}
                				
            				} catch (JSONException e) {
            					e.printStackTrace();
            					Toast.makeText(LoginEmail.this, "Sorry, could not log you in", Toast.LENGTH_SHORT).show();
            				}
            			}
            		}.execute("POST", url, null, params);
            	} else if (password.getText().length()<6){
            		Toast.makeText(LoginEmail.this, "Password must be at least six characters", Toast.LENGTH_SHORT).show();
            	} else {
            		Toast.makeText(LoginEmail.this, "Please fill out all of the above forms", Toast.LENGTH_SHORT).show();
            	}
            }
        });
        
        final TextView forgot = (TextView) findViewById(R.id.forgot);
        final String forgotText = forgot.getText().toString();
        forgot.setOnTouchListener(new View.OnTouchListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Press underlines the whole label as feedback, and up or cancel restores the
				// plain text captured before the listener was set.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					SpannableString content = new SpannableString(forgot.getText());
		    		content.setSpan(new UnderlineSpan(),0,content.length(),0);
		    		forgot.setText(content);
				}
				if (event.getAction() == MotionEvent.ACTION_CANCEL ||
						event.getAction() == MotionEvent.ACTION_UP) {
					forgot.setText(forgotText);
				}
				// Returning false leaves the event unconsumed, so the click listener below still
				// fires.
				return false;
			}
		});
		
		forgot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The typed email is copied into the static field before showDialog so
				// onPrepareDialog can prefill it.
				emailText = email.getText().toString();
				showDialog(RESET_DIALOG);
			}
		});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// An unknown id yields null.
		Dialog dialog = null;
		switch(id) {
		case RESET_DIALOG:
			dialog = createPasswordResetDialog();
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case RESET_DIALOG:
			// This runs on every showing, so the field reflects the latest typed email even though
			// the dialog is built only once.
			EditText text = (EditText) dialog.findViewById(TEXT_ID);
			text.setText(emailText);
			break;
		}
	}
	
	@SuppressWarnings("deprecation")
	private Dialog createPasswordResetDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Reset Password");
		builder.setMessage("Enter your email below:");
		builder.setIcon(R.drawable.logo_small);

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		// id lets onPrepareDialog find the field and prefill it
		input.setId(TEXT_ID);
		builder.setView(input);

		builder.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Uses the field's current text, which the user may have edited from the prefilled
				// email.
				final String value = input.getText().toString();
				
				/* Reset Password */
	    		String params = "?email="+Uri.encode(value);
	    		String url = getBaseURL()+"/api/v2/password_resets"+params;
	    		
				/* perform POST request */
				resetPasswordRequest = new BackgroundRequest() {
					
					ProgressDialog dialog = new ProgressDialog(LoginEmail.this);
					
					@Override
					protected void onPreExecute() {
						this.dialog.setTitle("Resetting password...");
						this.dialog.setMessage(Html.fromHtml("Please wait while we reset your password..."));
						this.dialog.setIcon(R.drawable.logo_small);
						this.dialog.setCanceledOnTouchOutside(false);
						this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								resetPasswordRequest.cancel(true);
					        }
						});
						this.dialog.setIndeterminate(true);
						this.dialog.show();
					}
					
					@Override
					protected void onPostExecute(String results) {
    					// The dialog is dismissed before parsing, so it closes whether or not the
    					// reply parses; only message is read, and status is not checked.
    					dialog.dismiss();
        				try {
            				JSONObject o = new JSONObject(results);
            				Toast.makeText(LoginEmail.this, o.getString("message"), Toast.LENGTH_SHORT).show();
        				} catch (JSONException e) {
        					e.printStackTrace();
        					Toast.makeText(LoginEmail.this, "Sorry, could not reset your password", Toast.LENGTH_SHORT).show();
        				}
					}
				}.execute("POST", url, LoginEmail.this);
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			// Cancel only closes the dialog, and the managed dialog is kept for reuse by the next
			// showDialog.
			public void onClick(DialogInterface dialog, int which) {}
		});

		return builder.create();
	}
	
	@Override
	public void onBackPressed() {
	    // Closes with the same slide-to-right animation used by the other screens.
	    super.onBackPressed();
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}
}
