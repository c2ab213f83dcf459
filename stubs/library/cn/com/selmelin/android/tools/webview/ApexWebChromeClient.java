// Stands in for the maker's library class ApexWebChromeClient.
package cn.com.selmelin.android.tools.webview;

import android.webkit.WebChromeClient;

/** The app's WebChromeClient base; the app's subclass adds what it needs. */
public class ApexWebChromeClient extends WebChromeClient {
}
