/*
 * A LinearLayout that fills itself with the top_bar_regular layout when built from XML; inflating
 * with this as root adds that layout's views as its children.
 */
package com.minovan.inc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class TopBarRegular extends LinearLayout {

    public TopBarRegular(Context context, AttributeSet attributes) 
	{
		super(context, attributes);
		
		//inflate the layout
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.top_bar_regular, this);
	  }
}
