package colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** One colour of the picker; the selected one carries a check mark, and a tap picks it. */
public class ColorSwatch extends TextView implements View.OnClickListener {

	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	private final int color;
	private final OnColorSelectedListener listener;

	public ColorSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
		super(context);
		this.color = color;
		this.listener = listener;
		setBackgroundColor(color);
		// Channel sums run from 0 to 765, and under 384 counts as dark. Pure red sums to 255 and
		// gets a white mark.
		setGravity(Gravity.CENTER);
		// The mark takes the opposite of the swatch's brightness so it stays visible.
		setTextColor(Color.red(color) + Color.green(color) + Color.blue(color) < 384 ? Color.WHITE : Color.BLACK);
		// An unchecked swatch shows no text.
		setText(checked ? "\u2713" : "");
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The listener is used without a null check, so the constructor must be given one.
		listener.onColorSelected(color);
	}
}
