/* Stand-in for the support library's drawable lookup, which no registry serves. */
package android.support.v4.b;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class a_2 {
	/** The drawable of the given id. */
	public static Drawable a(Context context, int id) {
		return context.getDrawable(id);
	}
}
