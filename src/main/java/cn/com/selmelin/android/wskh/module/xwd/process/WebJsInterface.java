/*
 * Exposes a JavaScript bridge to a WebView page: the page calls openFileSelector or sendMessage,
 * and sendMessage picks an action by an integer code. The actions switch red-dot icons on tab
 * RadioButtons, check the loan tab and load a rewritten URL, open KhlcActivity, share an image
 * from the assets, quit through the hosting activity, or push version info back to the page
 * through a javascript: URL. The RadioButtons and upload details live in the shared data map,
 * which must hold the buttons, added through addData, before the page sends the matching codes.
 * View changes are posted to the views.
 */
package cn.com.selmelin.android.wskh.module.xwd.process;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RadioButton;

import cn.com.selmelin.android.util.AnimationsUtil;
import cn.com.selmelin.android.util.FileUtil;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.khlc.KhlcActivity;
import cn.com.selmelin.android.wskh.module.xwd.ui.XwdWebViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WebJsInterface {

	private final static int CODE_SHOW_ME_POINT = 0;//我的显示红点
	private final static int CODE_HIDDEN_ME_POINT = 1;//我的隐藏红点
	private final static int CODE_SHOW_HK_POINT = 2;
	private final static int CODE_HIDDEN_HK_POINT = 3;
	private final static int CODE_MSKH = 4;
	private final static int CODE_MSJQ_RBY_UPDATE_MENU = 5;
	private final static int CODE_SHARE = 6;
	private final static int CODE_CALL_PHONE = 7;//拨打电话
	private final static int CODE_HK_QUITE = 8;
	private final static int CODE_MSJQ_SYB_UPDATE_MENU = 9;
	private final static int CODE_CALL_RETURN_VERSION = 10;
	private final static int CODE_MSJQ_RBY_YG_UPDATE_MENU = 11;
	private final static int CODE_MSJQ_SYB_YG_UPDATE_MENU = 12;

	/**
	 * Must be an Activity for file selection and mskh, and an XwdWebViewActivity for code 8.
	 */
	private Context context ;
	private WebView webView;

	public WebJsInterface(Context context, WebView webView){
		this.context = context;
		this.webView = webView;
	}

	/**
	 * Saves uploadUrl and yxlx in the data map before the picker opens, so they can be read
	 * through getData when the result with FILECHOOSER_RESULTCODE comes back; only image types are
	 * offered.
	 */
	@JavascriptInterface
    public void openFileSelector(String uploadUrl,String yxlx) {
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");

        data.put("uploadUrl", uploadUrl);
        data.put("yxlx", yxlx);

        ((Activity)context).startActivityForResult(Intent.createChooser(i,"完成操作需要使用"), XwdWebViewActivity.FILECHOOSER_RESULTCODE);
    }

	@JavascriptInterface
	public void sendMessage(int code,String data){
		// A code with no case here, such as CODE_CALL_PHONE, matches nothing and does nothing;
		// only the red-point handlers receive data, and they do not read it.
		switch(code){
		case CODE_SHOW_ME_POINT :
			showMeRedPoint(data);
			break;
		case CODE_HIDDEN_ME_POINT :
			hideMeRedPoint(data);
			break;
		case CODE_SHOW_HK_POINT :
			showHkRedPoint(data);
			break;
		case CODE_HIDDEN_HK_POINT :
			hideHkRedPoint(data);
			break;
		case CODE_MSKH :
			mskh();
			break;
		case CODE_MSJQ_RBY_UPDATE_MENU :
			rbymsjq();
			break;
		case CODE_MSJQ_SYB_UPDATE_MENU :
			sybmsjq();
			break;
		case CODE_MSJQ_RBY_YG_UPDATE_MENU :
			rbyygmsjq();
			break;
		case CODE_MSJQ_SYB_YG_UPDATE_MENU :
			sybygmsjq();
			break;
		case CODE_SHARE :
			share();
			break;
		case CODE_HK_QUITE :
			((XwdWebViewActivity)context).callQuite();
			break;
		case CODE_CALL_RETURN_VERSION :
			getVersion();
			
		}
	}

	/**
	 * Answers the page by calling its setVersionDate function with a JSON string holding
	 * versionName and systemVersion, the API level as a number.
	 */
	private void getVersion() {
		JSONObject data = new JSONObject();
		PackageManager pm = context.getPackageManager();
		try {
			// 应用版本号
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			// The version name is cut at the first underscore: 2.1.0_beta gives 2.1.0, and a name
			// with no underscore is kept whole.
			String temp[] = info.versionName.split("_");
			data.put("versionName", temp[0]);
			// android api version
			data.put("systemVersion", Build.VERSION.SDK_INT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If reading package info fails, the partly filled object is still sent to the page.
		// Bridge calls arrive off the UI thread, so loadUrl is posted to the view.
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:setVersionDate('" + data.toString() + "')");
			}
		});

	}

	/**
	 * Each red-point method takes the RadioButton stored under btnMe or btnHk and swaps its top
	 * drawable between the layered and plain background on the button's thread; if the key was
	 * never added, rb is null and post throws.
	 */
	public void showMeRedPoint(String json){
        final RadioButton rb = (RadioButton) data.get("btnMe");
        rb.post(new Runnable() {
            @Override
            public void run() {
                // Only the top drawable is set; the 0 arguments leave left, right and bottom
                // empty.
                rb.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_me_bg_layer, 0, 0);
            }
        });
    }
	
	public void hideMeRedPoint(String json){

        final RadioButton rb = (RadioButton) data.get("btnMe");
        rb.post(new Runnable() {
            @Override
            public void run() {
                rb.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.btn_me_bg,0,0);
            }
        });
    }
	
	public void showHkRedPoint(String json){

        final RadioButton rb = (RadioButton) data.get("btnHk");
        rb.post(new Runnable() {
            @Override
            public void run() {
                rb.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_hk_bg_layer, 0, 0);
            }
        });
    }
	
	public void hideHkRedPoint(String json){

        final RadioButton rb = (RadioButton) data.get("btnHk");
        rb.post(new Runnable() {
            @Override
            public void run() {
                rb.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.btn_hk_bg,0,0);
            }
        });
    }
	
	/**
	 * Opens KhlcActivity with the app's transition animation; context must be an Activity.
	 */
	public void mskh(){
        Intent intent = new Intent(context,KhlcActivity.class);
        AnimationsUtil.startAnimActivity((Activity)context, intent);
    }
	
	/**
	 * The four loan-menu methods check the btnDk tab and turn the welcome path into the jk page
	 * with zjfl and tdlx set: rbymsjq uses 0 and 0, sybmsjq 1 and 0, rbyygmsjq 0 and 1, sybygmsjq
	 * 1 and 1.
	 */
	public void rbymsjq(){
        final RadioButton rb = (RadioButton) data.get("btnDk");
        rb.post(new Runnable() {
            @Override
            public void run() {
                rb.setChecked(true);
                webView.loadUrl( getUrl(webView.getUrl().replace("/xwd/mobile/welcome/sy", "/xwd/mobile/jk/jk?zjfl=0&tdlx=0")));
            }
        });
    }

	private void sybmsjq() {
		final RadioButton rb = (RadioButton) data.get("btnDk");
		rb.post(new Runnable() {
			@Override
			public void run() {
				rb.setChecked(true);
				webView.loadUrl( getUrl(webView.getUrl().replace("/xwd/mobile/welcome/sy", "/xwd/mobile/jk/jk?zjfl=1&tdlx=0")));
			}
		});
	}

	public void rbyygmsjq(){
		final RadioButton rb = (RadioButton) data.get("btnDk");
		rb.post(new Runnable() {
			@Override
			public void run() {
				rb.setChecked(true);
				webView.loadUrl( getUrl(webView.getUrl().replace("/xwd/mobile/welcome/sy", "/xwd/mobile/jk/jk?zjfl=0&tdlx=1")));
			}
		});
	}

	private void sybygmsjq() {
		final RadioButton rb = (RadioButton) data.get("btnDk");
		rb.post(new Runnable() {
			@Override
			public void run() {
				rb.setChecked(true);
				webView.loadUrl( getUrl(webView.getUrl().replace("/xwd/mobile/welcome/sy", "/xwd/mobile/jk/jk?zjfl=1&tdlx=1")));
			}
		});
	}

	// 将多余的 "?" 合并为 "&"
	private String getUrl(String source){
		// Keeps the first ? and joins every later piece with &: a?b?c becomes a?b&c, and abc with
		// no ? becomes abc?. Trailing ? marks vanish because split drops trailing empty strings,
		// so a?b? becomes a?b.
		String temp = "";
		String[] target = source.split("\\?");
		for(int i=0;i<target.length;i++){
			if(i==0){
				temp += target[i] + "?";
			}else if(i!=target.length-1){
				temp += target[i] + "&";
			}else{
				temp += target[i];
			}
		}
		return temp;
	}
	
	/**
	 * Copies android_ewm.png from the assets to the temp folder, then offers it with the subject
	 * and text strings through a chooser; file stays null if the copy fails before it is assigned,
	 * and the stream extra is then null.
	 */
	private void share() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		File file = null;
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			file = FileUtil.createNewFile(FileUtil.getTempFolder(),"android_ewm.png");
			fos = new FileOutputStream(file);
			is = context.getAssets().open("android_ewm.png");
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			fos.write(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fos!=null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		share.putExtra(Intent.EXTRA_SUBJECT,context.getString(R.string.share_subject));
		share.putExtra(Intent.EXTRA_TEXT,context.getString(R.string.share_text));
		share.putExtra(Intent.EXTRA_STREAM, file == null ? null : Uri.fromFile(file));
		// NEW_TASK lets startActivity run even when the context is not an Activity.
		share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent.createChooser(share,context.getString(R.string.app_name)));
    }

    /**
     * Holds the tab RadioButtons under btnMe, btnHk and btnDk, plus the last uploadUrl and yxlx; a
     * plain HashMap written by addData and openFileSelector.
     */
    Map<String,Object> data = new HashMap<String,Object>();

    public void addData(String key,Object value){
        data.put(key,value);
    }

    public Object getData(String key){
        return data.get(key);
    }
}
