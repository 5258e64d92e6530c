/*
 * Builds a help page as an HTML string from localized string resources, with the app name in bold
 * inside each sentence and two video links, and shows it in the layout's WebView when the screen
 * is created.
 */
package com.melleza.library;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import app.data2.ViewIds;
import app.data2.LayoutIds;
import app.data2.StringIds2;

public class Help extends Activity
{
	WebView webView;
	
	private void loadHelpContent()
	{
		String scriptStr = "<div style='color:#336699;font-size:15pt;font-weight:bold'>"+getString(StringIds2.help_title)+"</div>";
		scriptStr += "<br><div>"+getString(StringIds2.help_intro) + " <strong>"+getString(StringIds2.app_name)+"</strong> " + getString(StringIds2.help_intro_end)+"</div>";
		scriptStr += "<ul>";
		scriptStr += "<li>"+getString(StringIds2.help_item1_start) + "<strong> "+getString(StringIds2.app_name)+"</strong> "+getString(StringIds2.help_item1_end)+"</li>";
		scriptStr += "<li>"+getString(StringIds2.help_item2_start) + " <strong>"+getString(StringIds2.app_name)+"</strong> "+getString(StringIds2.help_item2_end)+"</li>";
		scriptStr += "<li>"+getString(StringIds2.help_item3_start) + "<strong> "+getString(StringIds2.app_name)+" </strong>"+getString(StringIds2.help_item3_end)+"</li>";
		scriptStr += "</ul>";
		scriptStr += "<div>"+getString(StringIds2.help_footer) + "</div>";
		scriptStr += "</div>";
		scriptStr += "<p align='center'><a href='https://youtu.be/9p_edr_nhC0'>"+getString(StringIds2.help_video_link) + "</a><p><BR>";

		scriptStr += "<div style='color:#336699;font-size:15pt;font-weight:bold'>"+ getString(StringIds2.help_video2_title)+"</div>";
		scriptStr += "<p align='center'><a href='https://youtu.be/h25ha37HEgk'>"+ getString(StringIds2.help_video2_title)  + "</a><p>";

		
		// With a null base URL the page has no origin for relative links; only the absolute video
		// links appear in it.
		webView.loadDataWithBaseURL(null, scriptStr, "text/html", "UTF-8", null);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.web_view_layout);

		webView = findViewById(ViewIds.web_view);
		loadHelpContent();
	}
}
