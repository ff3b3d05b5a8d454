/*
 * Gallery subclass that adds no behaviour; its constructors forward to Gallery's so it can be
 * built in code or inflated from layout XML.
 */
package com.drasavio.sstv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class txGallery extends Gallery{

	public txGallery(Context context) {
		super(context);	
	}

	public txGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public txGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


}
