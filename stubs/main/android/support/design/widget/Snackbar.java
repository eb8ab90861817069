/*
 * Stand-in for the design library's Snackbar, which no registry serves: the message shows as a
 * toast over the given view's window.
 */
package android.support.design.widget;

import android.view.View;
import android.widget.Toast;

public class Snackbar {
	/**
	 * Holds Toast's value, 1; the library's Snackbar.LENGTH_LONG is 0.
	 */
	public static final int LENGTH_LONG = Toast.LENGTH_LONG;
	private final Toast toast;

	private Snackbar(Toast toast) {
		this.toast = toast;
	}

	/**
	 * Wraps a Toast; the library's Snackbar is a bar inside the view's layout, not a toast.
	 */
	public static Snackbar make(View view, CharSequence text, int duration) {
		return new Snackbar(Toast.makeText(view.getContext(), text, duration));
	}

	public static Snackbar make(View view, int resId, int duration) {
		return make(view, view.getResources().getText(resId), duration);
	}

	public void show() {
		toast.show();
	}
}
