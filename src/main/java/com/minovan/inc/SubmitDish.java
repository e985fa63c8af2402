/*
 * Collects a dish submission (restaurant, location, dish name, description, diet tags, calories or
 * points, and an optional photo) and posts it as a multipart form to the server's submissions
 * endpoint. onCreate binds the fields and wires the photo and submit buttons. onActivityResult
 * receives the picked or taken photo into dishBitmap, which the submit click passes to submitDish.
 * submitDish shows a progress dialog and sends the form from an AsyncTask background thread. Back
 * on the UI thread it reads the JSON reply, shows its message and goes back when the status is
 * 201.
 */
package com.minovan.inc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitDish extends RequestMethods 
{
	/**
	 * Its background is replaced by the chosen photo, so the button doubles as the preview.
	 */
	Button addPhoto;
	EditText etRestaurant;
	EditText etLocation;
	EditText etDish;
	EditText etDescription;
	EditText etNutritionTags;
	EditText etCaloriesOrPoints;
	/**
	 * The photo to send, null until one is chosen; while null, a submission goes out without an
	 * image part.
	 */
	Bitmap dishBitmap;
	
	@Override
	  public void onCreate(final Bundle savedInstanceState) 
	  {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.submit_dish);
		 
		// Runs before setTypefaceAllText below, which is handed GothamRoundedMedium.
		loadFonts();
		
		//scale everything automatically
		scaleAllTextAndViews(this, (ViewGroup) this.getWindow().getDecorView());
		
		//change font of everything automatically
		setTypefaceAllText(this, (ViewGroup) this.getWindow().getDecorView(), GothamRoundedMedium);
		
		/**
		 * LOCATE EVERYTHING
		 */
		etRestaurant = (EditText) findViewById(R.id.etRestaurant);
		etLocation = (EditText) findViewById(R.id.etLocation);
		etDish = (EditText) findViewById(R.id.etDish);
		etDescription = (EditText) findViewById(R.id.etDescription);
		etNutritionTags = (EditText) findViewById(R.id.etNutritionTags);
		etCaloriesOrPoints = (EditText) findViewById(R.id.etCaloriesOrPoints);
		
		//add and set photo listener 
		addPhoto = (Button)findViewById(R.id.addPhoto);
		addPhoto.setOnClickListener(getUploadPhotoClickListener(SubmitDish.this));
		
		//submit
		Button submit = (Button)findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Only these three fields are required, and the check is on length alone, so a
				// field holding only spaces passes. Description, tags and calories may be empty
				// and are still sent as empty parts.
				if(etRestaurant.getText().length() == 0 || etLocation.getText().length() == 0 || etDish.getText().length() == 0)
				{
					Toast.makeText(SubmitDish.this, "Restaurant Name, Location/City and Dish Name are required.", Toast.LENGTH_SHORT).show();
				}
				else
				{
					//post data
					submitDish(dishBitmap);
				}
			}
		});
	  }  

      /**
       * Override due to photo and camera intent
       */
	  @Override
      protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
	  {
          //if photo selected from gallery
          if( requestCode == SELECT_PHOTO && resultCode == RESULT_OK )
          {
              try 
              {
                  // The gallery result carries a content URI in getData, which is opened and
                  // decoded in full before cropping; any exception in these steps lands in the
                  // catch below and shows the toast.
                  final InputStream imageStream = getContentResolver().openInputStream(imageReturnedIntent.getData());
                  Bitmap picked = BitmapFactory.decodeStream(imageStream);
                  imageStream.close();
                  // Gallery and camera photos both go through scaleCenterCrop with 640 and 416
                  // before replacing dishBitmap.
                  picked = scaleCenterCrop(picked, 640, 416);
                  // The earlier photo is recycled only once the new one is in hand, so a photo
                  // that can't be read leaves the earlier one shown and sent
                  if(dishBitmap != null)
                  {
                	  dishBitmap.recycle();
                  }
                  dishBitmap = picked;
                  addPhoto.setBackgroundDrawable(new BitmapDrawable(getResources(), dishBitmap));
              } 
              catch (Exception e) 
              {
                  Toast.makeText(SubmitDish.this, "Sorry, could not open that photo", Toast.LENGTH_SHORT).show();
              }
          }
          
          //if photo taken from camera
          if ( requestCode == TAKE_PHOTO && resultCode == RESULT_OK) 
          {
        	  try 
              {
        		  // The camera hands back its image as the Bitmap extra named data; an exception
        		  // here, such as a missing extra, is dropped with no message and leaves the
        		  // earlier photo in place.
        		  Bitmap taken = (Bitmap) imageReturnedIntent.getExtras().get("data");
        		  taken = scaleCenterCrop(taken, 640, 416);
        		  if(dishBitmap != null)
                  {
                	  dishBitmap.recycle();
                  }
        		  dishBitmap = taken;
                  addPhoto.setBackgroundDrawable(new BitmapDrawable(getResources(), dishBitmap));
              } 
        	  catch (Exception e) 
              {
                 
              }
          }

          // Runs for every request code, including ones this activity does not handle itself.
          super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
       }
	  
	  /**
	   * Submit dish
	   */
	  public void submitDish(final Bitmap bm)
	  {
		  // Shown before the task starts and dismissed at the end of onPostExecute, whatever the
		  // reply.
		  final ProgressDialog dialog = getAndShowNonModalDialog(SubmitDish.this, "Submitting dish");
		  String url = getBaseURL() + "/api/v2/submissions";
		  
		  new AsyncTask<String, Integer, String>() 
	      {
	          @Override
	          protected String doInBackground(String... params) 
	          {
	              // A new client for each submission; its connection manager is shut down in the
	              // finally below, whether the request succeeded or threw.
	              HttpClient httpclient = new DefaultHttpClient();
	              HttpPost httppost = new HttpPost(params[0]);
	              HttpEntity resEntity;
	              // Stays empty unless a response body is read. An empty string makes the
	              // JSONObject in onPostExecute throw, which leads to the could-not-submit toast.
	              String feed = "";
	              try 
	              {
					  MultipartEntity reqEntity = new MultipartEntity();
					  // The EditText values are read here at send time, not when the button was
					  // pressed, and each text part passes through encodeForURL before being
					  // added.
					  reqEntity.addPart("access_token", new StringBody(getAccessToken(SubmitDish.this)));
					  reqEntity.addPart("restaurant", new StringBody(encodeForURL(etRestaurant.getText().toString())));
					  reqEntity.addPart("location", new StringBody(encodeForURL(etLocation.getText().toString())));
					  reqEntity.addPart("dish", new StringBody(encodeForURL(etDish.getText().toString())));
					  reqEntity.addPart("desc", new StringBody(encodeForURL(etDescription.getText().toString())));
					  reqEntity.addPart("diet_tags", new StringBody(encodeForURL(etNutritionTags.getText().toString())));
					  reqEntity.addPart("cals_or_pts", new StringBody(encodeForURL(etCaloriesOrPoints.getText().toString())));
					  
	                  // With no photo the image part is left out and the text parts are sent
	                  // alone.
	                  if (bm != null)
	                  {
	                      ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                      // Quality 100 keeps the most JPEG detail. The bytes are held in memory
	                      // and sent as the part named image, with a file name made from the
	                      // bitmap's toString plus .jpg.
	                      bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	                      byte[] data = bos.toByteArray();
	                      reqEntity.addPart("image", new ByteArrayBody(data, bm.toString() + ".jpg"));
	                  } 
	                  httppost.setEntity(reqEntity);
	                  HttpResponse response = httpclient.execute(httppost);
	                  resEntity = response.getEntity();
	                  if (resEntity != null) 
	                  { 
	                      InputStream instream = resEntity.getContent();
	                      BufferedReader reader = new BufferedReader( new InputStreamReader(instream));
	                      StringBuilder sb = new StringBuilder();
	                      try 
	                      {
	                          String line = null;
	                          // A newline is appended after each line read, so the body is rebuilt
	                          // line by line whatever line endings it had.
	                          while ((line = reader.readLine()) != null) 
	                          {
	                              sb.append(line + "\n");
	                          }
	                      } 
	                      catch (IOException e) 
	                      {
	                          e.printStackTrace();
	                      } 
	                      finally 
	                      {
	                          try 
	                          {
	                              instream.close();
	                          } 
	                          catch (IOException e) 
	                          {
	                              e.printStackTrace();
	                          }
	                      }
	                      feed = sb.toString();
	                      return feed;
	                  }
	              } 
	              catch (Exception e) 
	              { 
	              }
	              finally
	              {
	                  httpclient.getConnectionManager().shutdown();
	              }
	           
	          // Reached when the response has no entity or an exception was thrown; both return
	          // the empty string.
	          return feed;
	          }
	          
	          @Override
	          protected void onPostExecute(String results) 
	          {
	              super.onPostExecute(results);
	              try 
	              {
	            	  // The reply must hold status and message. A missing key or a body that is
	            	  // not JSON raises JSONException, which shows the fallback toast instead.
	            	  JSONObject o = new JSONObject(results);
	            	  int status = o.getInt("status");           	  
	            	  Toast.makeText(SubmitDish.this, o.getString("message"), Toast.LENGTH_SHORT).show();
	            	  // Only 201 closes the screen, through onBackPressed so the slide transition
	            	  // runs; any other status leaves the form filled in for another try.
	            	  if(status == 201)
	            	  {
	            		  onBackPressed();
	            	  }
	              } 
	              catch (JSONException e) 
	              {
	            	  e.printStackTrace();
	            	  Toast.makeText(SubmitDish.this, "Sorry, could not submit your dish", Toast.LENGTH_SHORT).show();
	              }
	              
	              try 
	              {
	            	  // Any exception from dismiss is dropped.
	            	  dialog.dismiss();
	              } 
	              catch (Exception e) 
	              {}
	           }
	      }.execute(url);
	  }
	  
	  /**
	   * Override default Android transition
	   */
	  @Override
	  public void onBackPressed() 
	  {
		    super.onBackPressed();
		    // Follows super.onBackPressed so this slide replaces the default transition;
		    // submitDish uses this path on status 201.
		    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);   
	  }
}
