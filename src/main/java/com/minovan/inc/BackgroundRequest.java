package com.minovan.inc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.Html;

/**
 * Runs one REST call off the UI thread. params are the method name, the URL, an optional
 * Activity (or null) and an optional form body, and the result is the response as a string.
 */
public class BackgroundRequest extends AsyncTask<Object, Integer, String>{

    @Override
    protected String doInBackground(Object... params) {
        // params[0] and params[1] must be present. A third parameter other than null must be an
        // Activity, because it is cast for the connectivity check.
        final String type = params[0].toString();
        String url = params[1].toString();
        
        try {
            if(params.length > 2 && params[2] != null) {
                final Activity context = (Activity) params[2]; 
                if(!isNetworkConnected(context)) { 
                    // doInBackground runs on a worker thread, so the dialog has to be built and
                    // shown on the UI thread.
                    context.runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder alert = new AlertDialog.Builder(context);
                            String messageText = "Please make sure you have a valid network connection or that Wi-Fi is enabled.";
                            alert.setTitle(Html.fromHtml("<font color='#E3DBC6'><b>No Internet Connection</b></font>"));
                            alert.setIcon(R.drawable.logo_small);
                            alert.setMessage(Html.fromHtml("<font color='#E3DBC6'>" + messageText + "</font>"));
                            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                  //nothing to do here  
                                }
                            });
                            alert.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                  dialog.dismiss();
                                  
                                  context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                                  context.overridePendingTransition(R.anim.slideleft, R.anim.slideright);
                                  
                                }
                            });
                            alert.show();
                        }
                    });
                    
                    // When offline, returns an empty string without making the request.
                    return "";
                }
            }
        } catch(Exception e) {
        }
                
        RestClient client = new RestClient(url);
        // A fourth parameter is sent as a form body, out of the URL (passwords go there)
        if(params.length > 3) {
            client.setBody(params[3].toString());
        }
        RestClient.RequestMethod rm = null;
        
        // Matching ignores case, so "get" and "GET" both select GET.
        if(type.equalsIgnoreCase("PUT")) {
            rm = RestClient.RequestMethod.PUT;
        }
        if(type.equalsIgnoreCase("POST")) {
            rm = RestClient.RequestMethod.POST;
        }
        if(type.equalsIgnoreCase("GET")) {
            rm = RestClient.RequestMethod.GET;
        }
        if(type.equalsIgnoreCase("DELETE")) {
            rm = RestClient.RequestMethod.DELETE;
        }
        
        try {
            client.execute(rm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // String.valueOf turns a null response into the text "null" rather than throwing.
        return String.valueOf(client.getResponse());
    }
    
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // A network that is still connecting or is disconnecting counts as not connected.
        return (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED);
    }

}
