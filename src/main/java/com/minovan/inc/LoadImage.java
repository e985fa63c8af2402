/*
 * Downloads an image off the UI thread and shows it in an ImageView. The argument array holds the
 * URL string, the ImageView and a ProgressBar, in that order.
 */
package com.minovan.inc;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/* Loads Image */
public class LoadImage extends AsyncTask<Object, Void, Object[]> {
	
	@Override
	protected Object[] doInBackground(Object... imageUrlAndIV) {
		Drawable image = Utilities.LoadImageFromWebOperations((String) imageUrlAndIV[0]);
		// The URL slot is overwritten with the drawable, so the same array carries the result.
		imageUrlAndIV[0] = image;
		return imageUrlAndIV;
	}
	
    protected void onPreExecute() {}

    protected void onProgressUpdate(Void... unused) {}
    
    protected void onPostExecute(Object[] imageUrlAndIV) {
    	final ImageView iv = (ImageView) imageUrlAndIV[1];
        // A null image leaves the view's current drawable, but the spinner is hidden either way.
        if(imageUrlAndIV[0] != null)
        	iv.setImageDrawable((Drawable) imageUrlAndIV[0]);
        
        /* Hide spinner for image */
    	ProgressBar pb = (ProgressBar)imageUrlAndIV[2];
		pb.setVisibility(View.GONE);
    }
}
