/*
 * Builds a dialog that lays the given colours out in rows, marks the one equal to the selected
 * colour, and closes after a tap. newInstance stores every setting in the fragment arguments,
 * which onCreateDialog reads back, so the grid can be rebuilt when the framework recreates the
 * fragment. The listener is a plain field and is not kept in those arguments. Each swatch calls
 * onColorSelected here.
 */
package colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;

/** A grid of colours with the selected one marked; a tap reports the colour and closes. */
public class ColorPickerDialog extends DialogFragment implements ColorSwatch.OnColorSelectedListener {
	/** Swatch sizes: large on tablets, small elsewhere. */
	public static final int SIZE_LARGE = 1;
	public static final int SIZE_SMALL = 2;

	private ColorSwatch.OnColorSelectedListener listener;

	public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
		ColorPickerDialog dialog = new ColorPickerDialog();
		Bundle args = new Bundle();
		args.putInt("title", titleResId);
		args.putIntArray("colors", colors);
		args.putInt("selected", selectedColor);
		args.putInt("columns", columns);
		args.putInt("size", size);
		dialog.setArguments(args);
		return dialog;
	}

	public void setOnColorSelectedListener(ColorSwatch.OnColorSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		int[] colors = args.getIntArray("colors");
		int columns = args.getInt("columns");
		// Swatch side in pixels is 64 or 48 dp times density, so a small swatch at density 2.0 is
		// 96 px. Any size other than SIZE_LARGE gets the small side.
		int side = (int) ((args.getInt("size") == SIZE_LARGE ? 64 : 48) * getResources().getDisplayMetrics().density);
		LinearLayout grid = new LinearLayout(getActivity());
		grid.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = null;
		for (int i = 0; i < colors.length; i++) {
			// Opens a new row every columns swatches, so 7 colours in 3 columns give rows of 3, 3
			// and 1. columns must be positive.
			if (i % columns == 0) {
				row = new LinearLayout(getActivity());
				grid.addView(row);
			}
			row.addView(new ColorSwatch(getActivity(), colors[i], colors[i] == args.getInt("selected"), this),
				new LinearLayout.LayoutParams(side, side));
		}
		return new AlertDialog.Builder(getActivity()).setTitle(args.getInt("title")).setView(grid).create();
	}

	@Override
	public void onColorSelected(int color) {
		if (listener != null) {
			listener.onColorSelected(color);
		}
		// Dismisses even when no listener is set, so a tap always closes the dialog.
		dismiss();
	}
}
