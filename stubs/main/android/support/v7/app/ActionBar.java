/*
 * Stand-in for the support library's ActionBar, which no registry serves: the members the app
 * calls, over the framework action bar.
 */
package android.support.v7.app;

import android.content.Context;

public class ActionBar {
	public static final int DISPLAY_SHOW_HOME = android.app.ActionBar.DISPLAY_SHOW_HOME;
	public static final int DISPLAY_HOME_AS_UP = android.app.ActionBar.DISPLAY_HOME_AS_UP;

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setDisplayHomeAsUpEnabled(boolean homeAsUp) {
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
	}

	public void setIcon(int resId) {
		bar.setIcon(resId);
	}

	public void setDisplayOptions(int options) {
		bar.setDisplayOptions(options);
	}

	public Context getThemedContext() {
		return bar.getThemedContext();
	}

	public static class LayoutParams extends android.app.ActionBar.LayoutParams {
		public LayoutParams(int gravity) {
			super(gravity);
		}
	}
}
