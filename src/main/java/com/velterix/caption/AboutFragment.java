/*
 * Shows the about page bundled in the app's assets in a WebView, and sends web links out to other
 * apps.
 */
package com.velterix.caption;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AboutFragment extends Fragment {
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate (R.layout.about_fragment, parent, false);
		WebView webView = (WebView) view.findViewById (R.id.webAbout);
		webView.setWebViewClient (new WebViewClient () {
			@Override
			public boolean shouldOverrideUrlLoading (WebView view, String url) {
				// Links with an http or https scheme open in whatever app handles ACTION_VIEW and
				// stay out of the WebView. Any other URL, such as another asset page, loads in
				// place.
				if (url.startsWith ("http://") || url.startsWith ("https://")) {
					Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse (url));
					startActivity (intent);
					return true;
				}
				view.loadUrl (url);
				return false;
			}
		});
		webView.loadUrl ("file:///android_asset/about.html");
		return view;
	}
}
