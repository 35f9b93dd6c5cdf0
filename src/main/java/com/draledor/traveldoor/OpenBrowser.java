/*
 * Opens a URL in whichever app handles ACTION_VIEW, using the "url" extra when present and a
 * built-in default otherwise, logs any launch failure, and finishes at once so it never stays on
 * screen.
 */
package com.draledor.traveldoor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class OpenBrowser extends SlideMenuTabActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		String url = "http://company.example/ja/";
		if (i.hasExtra("url"))
			url = i.getStringExtra("url");

		Log.i("OpenBrowser", "URL: " + url);
		Uri webpage = Uri.parse(url);
		
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
			startActivity(intent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finish();
	}
}
