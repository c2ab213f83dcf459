// Stand-in for the maker's library view cn.com.selmelin.android.view.DrawerGarment:
// a drawer, inflated from a layout, placed beside an activity's content.
package cn.com.selmelin.android.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * reconfigureViewHierarchy() moves the activity's content views into this garment and puts the
 * garment in the content's place; the drawer sits over the content at the left edge, as wide as
 * setDrawerMaxWidth says (a size or MATCH_PARENT), and stays hidden (GONE) until opened.
 */
public class DrawerGarment extends FrameLayout {

	private final Activity activity;
	private final View drawerView;
	private int drawerMaxWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

	public DrawerGarment(Activity activity, int drawerLayout) {
		super(activity);
		this.activity = activity;
		this.drawerView = LayoutInflater.from(activity).inflate(drawerLayout, this, false);
		drawerView.setVisibility(View.GONE);
	}

	public void setDrawerMaxWidth(int width) {
		this.drawerMaxWidth = width;
	}

	public void reconfigureViewHierarchy() {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		if (getParent() != content) {
			while (content.getChildCount() > 0) {
				View child = content.getChildAt(0);
				content.removeViewAt(0);
				addView(child);
			}
			content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		removeView(drawerView);
		addView(drawerView, new FrameLayout.LayoutParams(drawerMaxWidth, ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.LEFT));
	}
}
