// Stands in for the maker's library class ApexWebViewClient.
package cn.com.selmelin.android.tools.webview;

import android.webkit.WebViewClient;

/** The app's WebViewClient base; the app's subclass adds what it needs. */
public class ApexWebViewClient extends WebViewClient {
}
