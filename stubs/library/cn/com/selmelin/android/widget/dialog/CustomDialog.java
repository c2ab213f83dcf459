// Stand-in for the maker's library class cn.com.selmelin.android.widget.dialog.CustomDialog:
// a dialog with a title (icon and text) over a content layout the caller fills in.
package cn.com.selmelin.android.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The given layout is inflated into a LinearLayout that the DialogCreateListener receives at
 * once, in the constructor; above it a title row holds the icon, the text and a 关闭 button.
 * setSizePercent sizes the window as fractions of the screen when shown.
 */
public class CustomDialog extends Dialog {

	public interface DialogCreateListener {
		void onCreate(LinearLayout contentRootView);
	}

	private final ImageView titleIcon;
	private final TextView titleText;
	private float widthPercent = -1;
	private float heightPercent = -1;

	public CustomDialog(Context context, int layoutId, DialogCreateListener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		LinearLayout titleBar = new LinearLayout(context);
		titleBar.setOrientation(LinearLayout.HORIZONTAL);
		titleBar.setGravity(Gravity.CENTER_VERTICAL);
		titleBar.setBackgroundColor(Color.rgb(0x1e, 0x5a, 0x9c));
		int pad = dp(context, 8);
		titleBar.setPadding(pad, pad, pad, pad);

		titleIcon = new ImageView(context);
		titleIcon.setVisibility(View.GONE);
		titleBar.addView(titleIcon, new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24)));

		titleText = new TextView(context);
		titleText.setTextColor(Color.WHITE);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleText.setPadding(pad, 0, pad, 0);
		titleBar.addView(titleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		Button close = new Button(context);
		close.setText("关闭");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		titleBar.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(context).inflate(layoutId, content, true);
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(root);
		if (listener != null) {
			listener.onCreate(content);
		}
	}

	public void setTitleText(String text) {
		titleText.setText(text);
	}

	public void setTitleIcon(int resId) {
		titleIcon.setImageResource(resId);
		titleIcon.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);
	}

	/** Width and height as fractions (0-1) of the screen's. */
	public void setSizePercent(float width, float height) {
		this.widthPercent = width;
		this.heightPercent = height;
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (widthPercent > 0 && heightPercent > 0) {
			DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
			getWindow().setLayout((int) (dm.widthPixels * widthPercent), (int) (dm.heightPixels * heightPercent));
		}
	}

	private static int dp(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}
}
