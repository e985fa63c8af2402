/*
 * Lets the signed-in user edit their first name, last name, email and, optionally, password.
 * onCreate starts a GET for the account, keyed by the access token in the URL, and fills the first
 * three fields when the reply has status 200. The update button checks the fields, builds a
 * form-encoded string and sends it by PUT to the same URL, closing the screen on status 200. Each
 * request shows a progress dialog whose cancel also cancels its task, reached through the
 * updateRequest and getAccount fields.
 */
package com.minovan.inc;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAccount extends Utilities 
{
	/**
	 * Each field holds a running task so its dialog's cancel listener can call cancel(true) on it;
	 * both are assigned from execute, which returns the task itself.
	 */
	AsyncTask<Object, Integer, String> updateRequest;
	AsyncTask<Object, Integer, String> getAccount;
	
	@Override
	  public void onCreate(final Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.update_account);
	    loadFonts();
	   
	    //scale everything automatically
	    scaleAllTextAndViews(this, (ViewGroup) this.getWindow().getDecorView());
	 		
	    //change font of everything automatically
	    setTypefaceAllText(this, (LinearLayout)findViewById(R.id.ll1), GothamRoundedMedium);
	    
	    final EditText first = (EditText)findViewById(R.id.editText1);
		final EditText last = (EditText)findViewById(R.id.editText2);
		final EditText email = (EditText)findViewById(R.id.editText3);
		final EditText password = (EditText)findViewById(R.id.editText4);
		
		// The access token is part of the path, so the GET here and the PUT below use the same
		// URL.
		String url = getBaseURL() + "/api/v2/users/" + getAccessToken(this);
		getAccount = new BackgroundRequest()
		{
			// Created along with the task, so its onPreExecute and onPostExecute share this one
			// dialog.
			final ProgressDialog dialog = new ProgressDialog(UpdateAccount.this);
			
			@Override
            protected void onPreExecute() 
            {
			    dialog.setTitle("Getting account info...");
			    dialog.setMessage(Html.fromHtml("Please wait while we retrieve your account info..."));
			    dialog.setIcon(R.drawable.logo_small);
			    dialog.setCanceledOnTouchOutside(false);
			    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			    {    
			        @Override
			        public void onCancel(DialogInterface dialog) 
			        {
			        	getAccount.cancel(true);    
			         }    
			    });     
			    dialog.setIndeterminate(true);
			    // Any exception from show is dropped, and the request still runs without a visible
			    // dialog.
			    try
			    {
			    	dialog.show();
			    }
			    catch(Exception e)
			    {
			    
			    }
            }
			
			@Override
            protected void onPostExecute(String results) 
            {
				try 
				{
					dialog.dismiss();
				} 
				catch (Exception e) 
				{}
				
				try
				{
					JSONObject o = new JSONObject(results);
					int status = o.getInt("status");
					// Only 200 fills the fields and only 422 shows the server's message; any other
					// status changes nothing on screen. The password field is never filled, so it
					// stays empty unless the user types in it.
					if(status == 200)
					{
						JSONObject user = o.getJSONObject("user");
						first.setText(user.getString("first_name"));
						last.setText(user.getString("last_name"));
						email.setText(user.getString("email"));
					}
					if(status == 422)
					{
						Toast.makeText(UpdateAccount.this, o.getString("message"), Toast.LENGTH_SHORT).show();
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					Toast.makeText(UpdateAccount.this, "Sorry, could not load your account info", Toast.LENGTH_SHORT).show();
				}
            }
		}.execute("GET", url, this);
		
		Button updateButton = (Button)findViewById(R.id.button_update);
		updateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Password is optional: empty passes, while one to five characters fails. The
				// password test comes first inside, so with an empty first name and password abc,
				// the toast shown is the password one.
				if(first.getText().length() == 0 || last.getText().length() == 0 || email.getText().length() == 0 || (password.getText().length() < 6 && password.getText().length() != 0))
				{
					if(password.getText().length() < 6 && password.getText().length() != 0)
					{
						Toast.makeText(UpdateAccount.this, "Password must be at least six characters", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(UpdateAccount.this, "All forms besides password are required", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					// The values go in the request body, so a new password is in no URL that a log keeps
					String url = getBaseURL() + "/api/v2/users/" + getAccessToken(UpdateAccount.this);
					String params = "first_name=" + encodeQueryValue(first.getText().toString()) + "&last_name=" + encodeQueryValue(last.getText().toString()) + "&email=" + encodeQueryValue(email.getText().toString());
					
					// An empty password adds no password parameter; lengths one to five never get
					// this far.
					if(password.getText().length() >= 6)
					{
						params = params + "&password=" + encodeQueryValue(password.getText().toString());
					}
					
					updateRequest = new BackgroundRequest()
					{
						final ProgressDialog dialog = new ProgressDialog(UpdateAccount.this);
						
						@Override
			            protected void onPreExecute() 
			            {
						    dialog.setTitle("Updating account...");
						    dialog.setMessage(Html.fromHtml("Please wait while we update your account info..."));
						    dialog.setIcon(R.drawable.logo_small);
						    dialog.setCanceledOnTouchOutside(false);
						    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
						    {    
						        @Override
						        public void onCancel(DialogInterface dialog) 
						        {
						            updateRequest.cancel(true);    
						         }    
						    });     
						    dialog.setIndeterminate(true);
						    try
						    {
						    	dialog.show();
						    }
						    catch(Exception e)
						    {
						    
						    }
			            }
						
						@Override
			            protected void onPostExecute(String results) 
			            {
							try 
							{
								dialog.dismiss();
							} 
							catch (Exception e) 
							{}
							
							try
							{
								JSONObject o = new JSONObject(results);
								int status = o.getInt("status");
								// The server's message is shown for any status, and only 200
								// closes the screen. A reply that is not JSON only prints its
								// trace, with no toast.
								Toast.makeText(UpdateAccount.this, o.getString("message"), Toast.LENGTH_SHORT).show();
								if(status == 200)
								{
									//return to where they left
									UpdateAccount.this.finish();
							        // The same slide as onBackPressed, since finish does not go
							        // through that override.
							        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
								}
							} 
							catch (JSONException e) 
							{
								e.printStackTrace();
							}
			            }
					}.execute("PUT", url, UpdateAccount.this, params);
				}
			}
		});
	}  

	/**
	 * Encodes a value for use as a form parameter
	 */
	private static String encodeQueryValue(String value)
	{
		try
		{
			// Form encoding turns a space into + and an ampersand into %26, so a b&c becomes
			// a+b%26c and cannot split the params string.
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// UTF-8 is a charset every Java platform must support, so this raw-value path is not
			// expected to run.
			return value;
		}
	}
	
	/**
	   * Override default Android transition
	   */
	  @Override
	  public void onBackPressed() 
	  {
		    super.onBackPressed();
		    // Follows super.onBackPressed so this slide replaces the default closing transition.
		    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);   
	  }
}
