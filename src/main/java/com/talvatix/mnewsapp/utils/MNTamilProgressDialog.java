/*
 * A ProgressDialog that loads a Tamil typeface from the app's assets when it is built, then
 * applies it to the standard message view once the dialog has created its layout in onCreate.
 */
package com.talvatix.mnewsapp.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;

public class MNTamilProgressDialog extends ProgressDialog {

	private Typeface inaiMathi;
	
	public MNTamilProgressDialog(Context context) {
		// Custom Typeface 
		super(context);
		inaiMathi = Typeface.createFromAsset(context.getAssets(), "fonts/TamilSangamMN-Regular");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looked up after super.onCreate because the message view exists only once the layout is
		// set; a null result keeps the default font.
		AppCompatTextView textView = (AppCompatTextView) findViewById(android.R.id.message);
		if (textView!=null){
			textView.setTypeface(inaiMathi);
		}
	}
	
	

}
