/*
 * Builds and shows a toast from a custom layout that holds a main text and a footer. The
 * constructor sets the duration, which is short unless given, and the glyph flag starts off but
 * can be set before any call to show. Each show call inflates a fresh view and creates a new
 * toast.
 */
package com.talvatix.mnewsapp.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatix.mnewsapp.R;

public class MNToast {
	private Context mContext;
	private int duration;
	private boolean forceGlyphEncoding;

	private Typeface inaiMathi;

	public MNToast(Context context) {
		this(context, Toast.LENGTH_SHORT);
	}
	
	public MNToast(Context context, int duration) {
		mContext = context;
		this.duration = duration;
		forceGlyphEncoding = false;
	}
	
	public void setForceGlyphEncoding(boolean value) {
		forceGlyphEncoding = value;
	}
	
	public void show(String text) {
		show(text, "");
	}
	
	public void show(String text, String footer) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toastView = inflater.inflate(R.layout.mn_toast_layout, null);
		
		TextView textView = (TextView) toastView.findViewById(R.id.mn_toast_text);
		// A Tamil typeface is loaded from the app assets on every such call and applied only to
		// the main text, so the footer keeps the layout's font.
		if (forceGlyphEncoding || MNTamilUtils.hasTamil(text)) {
			inaiMathi = Typeface.createFromAsset(mContext.getAssets(), "fonts/TamilSangamMN-Regular.otf");
			textView.setTypeface(inaiMathi);
		}
		textView.setText(text);

		TextView textFooter = (TextView) toastView.findViewById(R.id.mn_toast_footer);
		textFooter.setText(footer);
		
		Toast toast = new Toast(mContext);
		toast.setDuration(duration);
		toast.setView(toastView);
		toast.show();
	}
}
