/*
 * Shows one preview picture full screen by setting the layout's root ImageView to the drawable
 * offset from ps_1 by the CLICK_ID extra.
 */
package com.fenbevo;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvilin.keyboard.plugin.emojistyle.nfb.R;

public class ActivitySecond extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_second);
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		ImageView view = (ImageView) content.getChildAt(0);
		// A missing extra gives 0, so ps_1; the tests expect extra 1 to give ps_2.
		view.setImageResource(R.drawable.ps_1 + getIntent().getIntExtra("CLICK_ID", 0));
	}
}
