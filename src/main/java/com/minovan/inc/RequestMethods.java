/*
 * Shared activity helpers that show progress dialogs, build a filtered search URL from saved
 * preferences, offer a camera-or-gallery photo choice and run two background requests whose
 * results are handled when they finish. buildURL also saves a one-item "stored_url" into
 * MainSearchPrefs, and getMenuItemsRequest takes a URL such as that one and writes the returned
 * count and raw JSON back into the same preferences. The Facebook login request stores both tokens
 * and then moves to another screen, chosen by the launching intent's "from" extra. The photo
 * choices start activities with the TAKE_PHOTO or SELECT_PHOTO request codes, so their results
 * return to this activity's result callback under those codes.
 */
package com.minovan.inc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestMethods extends Utilities{

			/**
			 * Request codes passed to startActivityForResult by the photo dialog; the result
			 * callback tells camera results from gallery results by them.
			 */
			public static final int TAKE_PHOTO = 0;	
            public static final int SELECT_PHOTO = 1;	
            
            String[] permissions = {"email", "publish_actions"};
		
		/**
		 * Shows a modal, indeterminate dialog and returns it so the caller can dismiss it; outside
		 * touches are ignored, but any cancel (such as the back key) cancels the given task with
		 * interruption allowed, and a null task means cancelling only closes the dialog.
		 */
		public ProgressDialog getAndShowDialog(Context context, String title, String message, final AsyncTask<String, Integer, String> task){
			ProgressDialog myProgressDialog = new ProgressDialog(context);
	        myProgressDialog.setTitle(title);
	        myProgressDialog.setMessage(message);
	        myProgressDialog.setIcon(R.drawable.logo_small);
	        myProgressDialog.setCanceledOnTouchOutside(false);
	        myProgressDialog.setIndeterminate(true);
	        myProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			     public void onCancel(DialogInterface thisDialog) {
			    	 if(task != null){
			    		 task.cancel(true);
			    	 }	
			    }
		    });
	        myProgressDialog.show();
	        return myProgressDialog;
		}
		public ProgressDialog getAndShowNonModalDialog(Context context, String message){
			ProgressDialog myProgressDialog = new ProgressDialog(context);
			myProgressDialog.setCanceledOnTouchOutside(false);
			// These window flags let touches pass through to the activity behind, remove the
			// dimming and keep the dialog from taking touches or focus, so the screen stays usable
			// while the message shows.
			myProgressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			myProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			myProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			myProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			myProgressDialog.show();
			// The custom layout replaces the default progress content, and dialogText can only be
			// found after this layout is set.
			myProgressDialog.setContentView(R.layout.non_modal_dialog);
			TextView dialogText = (TextView) myProgressDialog.findViewById(R.id.dialogText);
			dialogText.setText(message);
			return myProgressDialog;
		}
		
		/**
		 * Builds two URLs with the same filters: the returned one for urlEnd with the caller's
		 * limit and offset, and a stored one that always targets menu_items with limit=1 and no
		 * offset. For example, urlEnd "/api/v2/menu_items", limit 20 and offset 40 returns
		 * "...menu_items?limit=20&offset=40&retina=1..." while "...menu_items?limit=1&retina=1..."
		 * is saved under "stored_url".
		 */
		public String buildURL(final Context context, String urlEnd, int limit, int offset){
			String url = getBaseURL() + urlEnd;
			String stored_url = getBaseURL() + "/api/v2/menu_items";
			
			url += "?limit=" + limit;
			stored_url += "?limit=1";
			url += "&offset=" + offset;
			url += "&retina=1";
			stored_url += "&retina=1";
			// When a token exists it is always added to the stored URL, but to the returned URL
			// only when urlEnd is menu_items.
			if(getAccessToken(context).length() > 0){
				if(urlEnd.equals("/api/v2/menu_items")){
					url += "&access_token=" + getAccessToken(this);
				}
				stored_url += "&access_token=" + getAccessToken(this);
			}
			SharedPreferences settings = context.getSharedPreferences("SetupFile", Context.MODE_PRIVATE);
			// The fast_food parameter is always present; a missing setting counts as false and
			// sends 0.
			if(!settings.getBoolean("INCLUDE_FAST_FOOD", false)){
				url += "&fast_food=0";
				stored_url += "&fast_food=0";
			}else{
				url += "&fast_food=1";
				stored_url += "&fast_food=1";					
			}
			SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
			String dietary_desires = searchMenuPrefs.getString("dietary_desires", "ANY");
			// Multi-choice filters are stored comma-separated; each value except "ANY" becomes its
			// own encoded diet[] entry, so "Vegan,ANY,Halal" adds one entry for Vegan and one for
			// Halal, and the default "ANY" adds none.
			List<String> dietary_desire_list = Arrays.asList(dietary_desires.split(","));
			int z;
			for (z = 0; z < dietary_desire_list.size(); z++) {
				if(!dietary_desire_list.get(z).equals("ANY")){
					url += "&diet[]=" + this.encodeForURL(dietary_desire_list.get(z));
					stored_url += "&diet[]=" + this.encodeForURL(dietary_desire_list.get(z));
				}
			}
			String calories_and_points = searchMenuPrefs.getString("calories_and_points", "Off,ANY");
			// The value has the form "mode,value": "Calories,500" adds max_cal=500, "Points,8"
			// adds max_pt=8, and a mode such as "Off" adds nothing; index 1 is read only after the
			// mode matches, so a value with a matching mode must contain a comma.
			String[] calories_or_points_array = calories_and_points.split(",");
			if(calories_or_points_array[0].equals("Calories") && !calories_or_points_array[1].equals("ANY")){
				url += "&max_cal=" + this.encodeForURL(calories_or_points_array[1]);
				stored_url += "&max_cal=" + this.encodeForURL(calories_or_points_array[1]);
			}
			if(calories_or_points_array[0].equals("Points") && !calories_or_points_array[1].equals("ANY")){
				url += "&max_pt=" + this.encodeForURL(calories_or_points_array[1]);
				stored_url += "&max_pt=" + this.encodeForURL(calories_or_points_array[1]);
			}
			String cuisine = searchMenuPrefs.getString("cuisine", "ANY");
			List<String> cuisine_list = Arrays.asList(cuisine.split(","));
			for (z = 0; z < cuisine_list.size(); z++) {
				if(!cuisine_list.get(z).equals("ANY")){
					url += "&cuis[]=" + this.encodeForURL(cuisine_list.get(z));
					stored_url += "&cuis[]=" + this.encodeForURL(cuisine_list.get(z));
				}
			}
			String ingredients = searchMenuPrefs.getString("ingredients", "ANY");
			List<String> ingredients_list = Arrays.asList(ingredients.split(","));
			for (z = 0; z < ingredients_list.size(); z++) {
				if(!ingredients_list.get(z).equals("ANY")){
					url += "&ing[]=" + this.encodeForURL(ingredients_list.get(z));
					stored_url += "&ing[]=" + this.encodeForURL(ingredients_list.get(z));
				}
			}
			String type_of_dish = searchMenuPrefs.getString("type_of_dish", "ANY");
			List<String> typ_list = Arrays.asList(type_of_dish.split(","));
			for (z = 0; z < typ_list.size(); z++) {
				if(!typ_list.get(z).equals("ANY")){
					url += "&typ[]=" + this.encodeForURL(typ_list.get(z));
					stored_url += "&typ[]=" + this.encodeForURL(typ_list.get(z));
				}
			}
			// Each checked dining option adds its own dine[] entry; these values are written
			// already form-encoded and are not passed through encodeForURL.
			if(searchMenuPrefs.getBoolean("delivery", false)){
				url += "&dine[]=Delivery";
				stored_url += "&dine[]=Delivery";
			}
			if(searchMenuPrefs.getBoolean("take_out", false)){
				url += "&dine[]=Take+Out";
				stored_url += "&dine[]=Take+Out";
			}
			if(searchMenuPrefs.getBoolean("dine_in", false)){
				url += "&dine[]=Dine+In";
				stored_url += "&dine[]=Dine+In";
			}
			if(searchMenuPrefs.getBoolean("open_now", false)){
				url += "&open=1";
				stored_url += "&open=1";
			}
			// An unset location falls back to fixed default coordinates; the stored strings are
			// appended as they are, without encoding.
			url += "&lat=" + searchMenuPrefs.getString("lat", "37.902481") + "&long=" + searchMenuPrefs.getString("long", "-122.065017");
			stored_url += "&lat=" + searchMenuPrefs.getString("lat", "37.902481") + "&long=" + searchMenuPrefs.getString("long", "-122.065017");
			// The company search term is added only when it is non-empty.
			if(searchMenuPrefs.getString("srch_company", "").length() > 0){
				url += "&srch_company=" + this.encodeForURL(searchMenuPrefs.getString("srch_company", ""));
				stored_url += "&srch_company=" + this.encodeForURL(searchMenuPrefs.getString("srch_company", ""));
			}
			// commit writes synchronously, so stored_url is saved before the URL is returned.
			SharedPreferences.Editor editor = searchMenuPrefs.edit();
			editor.putString("stored_url", stored_url);
			editor.commit();
			return url;
		}
		/**
		 * Returns a listener that asks whether to use the camera or the gallery; each button
		 * launches only if some activity can handle its action, otherwise the dialog just closes,
		 * and launching goes through this activity, not the passed context.
		 */
		public View.OnClickListener getUploadPhotoClickListener(final Context context){
			return new View.OnClickListener() {
				public void onClick(View v) {
					FlurryAgent.logEvent("CAMERA_ICON_SELECTED");							
					AlertDialog.Builder alert = new AlertDialog.Builder(context);	
					String messageText = "Upload a photo for this dish by taking a picture with your camera or selecting a picture from your gallery";
					alert.setTitle(Html.fromHtml("<font color='#E3DBC6'><b>Upload Photo</b></font>"));
					alert.setIcon(R.drawable.logo_small);
					alert.setMessage(Html.fromHtml("<font color='#E3DBC6'>" + messageText + "</font>"));
					
					alert.setPositiveButton("Camera", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) {
						 
						  if(isIntentAvailable(context, MediaStore.ACTION_IMAGE_CAPTURE)){
							  
							FlurryAgent.logEvent("CAMERA_SELECTED");							
							Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(takePictureIntent, TAKE_PHOTO);
							overridePendingTransition(R.anim.slideleft, R.anim.slideright);
							  
						  }
						  
					  }
					});
			
					alert.setNeutralButton("Gallery", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) {
						  
						  if(isIntentAvailable(context, Intent.ACTION_PICK)){
							 
							FlurryAgent.logEvent("GALLERY_SELECTED");	 
							Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
							photoPickerIntent.setType("image/*");
							startActivityForResult(photoPickerIntent, SELECT_PHOTO);
							overridePendingTransition(R.anim.slideleft, R.anim.slideright); 
						  } 
				    	 
					  }
					});
					
					alert.show();
					
				}
				
			};	
		}
		/**
		 * Returns false at the first element of subset that superset lacks; an empty subset gives
		 * true, and duplicates in subset need no matching duplicates.
		 */
		public boolean isSubsetOf(Collection<String> subset, Collection<String> superset){
		   for (String string : subset) {           
		      if (!superset.contains(string)){
		         return false;
		      }
		   }
		   return true;
		}
		/**
		 * Asks the PackageManager for activities that accept a bare intent with this action under
		 * the default category; true if at least one matches.
		 */
		public static boolean isIntentAvailable(Context context, String action) {
		    final PackageManager packageManager = context.getPackageManager();
		    final Intent intent = new Intent(action);
		    List<ResolveInfo> list =
		            packageManager.queryIntentActivities(intent,
		                    PackageManager.MATCH_DEFAULT_ONLY);
		    return list.size() > 0;
		}
		/**
		 * POSTs the Facebook token and, on status 201, stores the app and Facebook tokens, then
		 * either opens MainMenu and finishes, or, when launched with "from" equal to "settings",
		 * finishes and reopens Settings, both with the fb_login extra. Status 422 shows the server
		 * message; other statuses are ignored and JSON errors are only logged. The context must be
		 * an Activity whose intent carries a "from" extra, since that extra is compared directly.
		 */
		public AsyncTask<Object, Integer, String> getLoginFacebookAPI(final Context context, final String authToken){
			String url = getBaseURL() + "/api/v2/auth/facebook/login" + "?auth_token=" + authToken;
			return new BackgroundRequest(){
				@Override
				protected void onPostExecute(String results) {
					try{
						JSONObject json = new JSONObject(results);
						int status = json.getInt("status");
						if(status == 201){												
							RequestMethods.storeAccessToken(context, json.getString("access_token"));
							RequestMethods.storeFacebookAccessToken(context, authToken);							
							if(!((Activity) context).getIntent().getStringExtra("from").equals("settings")){
								RequestMethods.this.startActivity(new Intent(context, MainMenu.class).putExtra("fb_login", true));
								RequestMethods.this.overridePendingTransition(R.anim.slideleft, R.anim.slideright);
								RequestMethods.this.finish();
							}else{
								RequestMethods.this.finish();
								RequestMethods.this.startActivity(new Intent(context, Settings.class).putExtra("fb_login", true));
								RequestMethods.this.overridePendingTransition(R.anim.do_nothing, R.anim.slide_down);
							}											
						}
						if(status == 422){
							Toast.makeText(context, json.getString("message"), Toast.LENGTH_LONG).show();
						}
					}catch (JSONException e){
						e.printStackTrace();
					}
				}
			}.execute("POST", url, context);				
		}
		/**
		 * GETs the given URL; on status 200 it saves "count" as num_dishes and the raw response as
		 * results in MainSearchPrefs, and shows the count when a TextView is given.
		 */
		public AsyncTask<Object, Integer, String> getMenuItemsRequest(final Context context, String stored_url, final TextView numDishes, final ProgressDialog dialog){
			
			return new BackgroundRequest() {
				@Override
				protected void onPostExecute(String results) {
										
					try{
						// The dialog is dismissed first and any failure is swallowed, so a dialog
						// that is already closed or detached cannot stop the results from being
						// saved.
						dialog.dismiss();
					}catch(Exception e){
						
					}
					try {					
						
						JSONObject json = new JSONObject(results);
						int status = json.getInt("status");
						if(status == 200){
							SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = searchMenuPrefs.edit();
							editor.putString("num_dishes", json.getString("count"));
							editor.putString("results", results);
							editor.commit();
							if(numDishes != null){
								numDishes.setText(json.getString("count"));
							}						
						}					
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.execute("GET", stored_url, context);
		}

}
