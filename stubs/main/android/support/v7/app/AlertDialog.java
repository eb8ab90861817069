/*
 * Stand-in for the support library's AlertDialog, which no registry serves: its Builder with the
 * members the app calls, over the framework builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

	public static class Builder {
		private final android.app.AlertDialog.Builder builder;

		public Builder(Context context) {
			builder = new android.app.AlertDialog.Builder(context);
		}

		/** Title. */
		public Builder a(int titleId) {
			builder.setTitle(titleId);
			return this;
		}

		/** Title. */
		public Builder a(CharSequence title) {
			builder.setTitle(title);
			return this;
		}

		/** Cancelable. */
		public Builder a(boolean cancelable) {
			builder.setCancelable(cancelable);
			return this;
		}

		/** Positive button. */
		public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(text, listener);
			return this;
		}

		/** Message. */
		public Builder b(int messageId) {
			builder.setMessage(messageId);
			return this;
		}

		/** Message. */
		public Builder b(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		/** Content view. */
		public Builder b(View view) {
			builder.setView(view);
			return this;
		}

		/** Negative button. */
		public Builder b(CharSequence text, DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(text, listener);
			return this;
		}

		/** Creates the dialog. */
		public android.app.AlertDialog b() {
			return builder.create();
		}

		/** Icon. */
		public Builder c(int iconId) {
			builder.setIcon(iconId);
			return this;
		}

		/** Creates and shows the dialog. */
		public android.app.AlertDialog c() {
			return builder.show();
		}
	}
}
