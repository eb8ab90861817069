/*
 * Lets the user pick a colour theme from a spinner and adjust three colours (text, hyperlink,
 * generic), all kept in the default shared preferences under "theme", "text_color",
 * "hyperlink_color" and "generic_color". Theme index i reads its defaults from
 * ThesaurusBase.themePresets[i][1..3]. getThemeIndex and loadColors turn the stored values into a
 * theme index and a colour triple. The spinner listener, the reset button and the list all write
 * to the same three ColorItem objects and then call notifyDataSetChanged to repaint. Tapping a row
 * opens ThesaurusBase's colour picker for that row's preset column.
 */
package miterel.thesaurus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SelectColors extends FragmentActivity implements AdapterView.OnItemClickListener {
	/**
	 * Assigned first in onCreate, because getThemeIndex, loadColors, saveTheme and the spinner
	 * listener all read it.
	 */
	protected SharedPreferences preferences;
	/**
	 * These three are the same objects the adapter's list holds, so setColor followed by
	 * notifyDataSetChanged repaints the swatches without building a new list.
	 */
	protected ColorItem textColorItem;
	protected ColorItem hyperlinkColorItem;
	protected ColorItem genericColorItem;
	protected ColorListAdapter colorAdapter;
	protected Spinner themeSpinner;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.select_colors);
		int themeIndex = getThemeIndex();
		themeSpinner = findViewById(R.id.themes);
		// The selection is set before the listener is attached. If the spinner still reports this
		// first item, the index check in the listener sees no change and writes nothing.
		themeSpinner.setSelection(themeIndex);
		themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// The theme stored in preferences, not the spinner, is the "before" state; it
				// stays the old theme until apply below.
				int currentTheme = getThemeIndex();
				if (i != currentTheme) {
						SharedPreferences.Editor edit = preferences.edit();
						edit.putString("theme", ThesaurusBase.themeNames[i]);
						int[] values = new int[3];
						if (preferences.contains("text_color")) {
							values[0] = preferences.getInt("text_color", ThesaurusBase.themePresets[i][1]);
							// A stored custom colour is inverted only when the change crosses
							// between indices 0–1 and indices 2 and up. Going from 1 to 3 turns
							// text 0xFF202020 into 0xFFDFDFDF; going from 2 to 3 keeps it as it
							// is.
							if ((i < 2) != (currentTheme < 2)) {
								values[0] = invertColor(values[0]);
								edit.putInt("text_color", values[0]); 
							}
						} else
							values[0] = ThesaurusBase.themePresets[i][1];
						if (preferences.contains("hyperlink_color")) {
							values[1] = preferences.getInt("hyperlink_color", ThesaurusBase.themePresets[i][2]);
							if ((i < 2) != (currentTheme < 2)) {
								values[1] = invertColor(values[1]);
								edit.putInt("hyperlink_color", values[1]); 
							}
						} else
							values[1] = ThesaurusBase.themePresets[i][2];
						if (preferences.contains("generic_color")) {
							values[2] = preferences.getInt("generic_color", ThesaurusBase.themePresets[i][3]);
							if ((i < 2) != (currentTheme < 2)) {
								// A generic colour that still equals the old theme's preset moves
								// to the new theme's preset instead of being inverted.
								if (values[2] == ThesaurusBase.themePresets[currentTheme][3])
									values[2] = ThesaurusBase.themePresets[i][3];
								else
									values[2] = invertColor(values[2]);
								edit.putInt("generic_color", values[2]); 
							}
						} else
							values[2] = ThesaurusBase.themePresets[i][3];
						// One apply holds the theme name and any changed colours; the items below
						// are then updated from the computed values.
						edit.apply();
						textColorItem.setColor(values[0]);
						hyperlinkColorItem.setColor(values[1]);
						genericColorItem.setColor(values[2]);
						colorAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		ArrayList<ColorItem> items= new ArrayList<>(); 
		int[] values = loadColors();
		items.add(textColorItem=new ColorItem(getString(R.string.textColor), values[0]));
		items.add(hyperlinkColorItem=new ColorItem(getString(R.string.hyperlinkColor), values[1]));
		items.add(genericColorItem=new ColorItem(getString(R.string.genericColor), values[2]));

		// The adapter keeps the list passed here, so later setColor calls on the items show up
		// after notifyDataSetChanged.
		colorAdapter = new ColorListAdapter(this, R.layout.color_listitem, items);
		ListView colorList = findViewById(R.id.itemlist);
		colorList.setAdapter(colorAdapter);
		colorList.setOnItemClickListener(this);
		Button resetButton=findViewById(R.id.reset_colors);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The spinner's selected item id is used as the theme index. Its presets overwrite
				// all three custom colours, and loadColors then reads them back into the items.
				saveTheme((int)themeSpinner.getSelectedItemId());
				int[] values = loadColors();
				textColorItem.setColor(values[0]);
				hyperlinkColorItem.setColor(values[1]);
				genericColorItem.setColor(values[2]);				
				colorAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Each RGB channel is complemented, for example red 0x20 (32) becomes 255 − 32 = 223.
	 * Color.rgb always sets alpha to 255, so any transparency in the old colour is lost.
	 */
	private static int invertColor(int oldColor) {
		return Color.rgb(255-Color.red(oldColor), 255-Color.green(oldColor), 255-Color.blue(oldColor));
	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
		// Rows 0–2 become preset columns 1–3 (text, hyperlink, generic), the same column order
		// saveTheme and loadColors use.
		if (position >= 0 && position < 3) {
			ThesaurusBase.createColorPicker((ListView) parent, position + 1, view.findViewById(R.id.item_color), themeSpinner, getResources())
					.show(getSupportFragmentManager(), "colorpicker");
		}	
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {

            case android.R.id.home:
				finish();
				result = true;
				break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }


	/**
	 * Writes the theme name together with all three preset colours for that theme, replacing any
	 * custom colours.
	 */
	protected void saveTheme(int themeNum) {
		SharedPreferences.Editor edit=preferences.edit();
		edit.putString("theme", ThesaurusBase.themeNames[themeNum]);
		edit.putInt("text_color", ThesaurusBase.themePresets[themeNum][1]);
		edit.putInt("hyperlink_color", ThesaurusBase.themePresets[themeNum][2]);
		edit.putInt("generic_color", ThesaurusBase.themePresets[themeNum][3]);
		edit.apply();

	}

	/**
	 * The search runs from the last name down to index 1. If nothing matches, the loop stops with
	 * i at 0, so an unknown theme name gives 0; a missing key is read as "white".
	 */
	public int getThemeIndex() {
		String currentTheme =preferences.getString("theme", "white");
		int i;
		// index 0 is the fallback when no other theme matches
		for (i=ThesaurusBase.themeNames.length; --i>0;) {
			if (ThesaurusBase.themeNames[i].equals(currentTheme))
				return i;
		}
		return i;

	}

	/**
	 * Finds the theme the same way as getThemeIndex. For each of the three keys a stored colour
	 * wins, and a missing key falls back to that theme's preset.
	 */
	protected int[] loadColors() {
		String currentTheme =preferences.getString("theme", "white");
		int i;
		for (i=ThesaurusBase.themeNames.length;--i>0;) {
			if (ThesaurusBase.themeNames[i].equals(currentTheme))
				break;
		}
		return new int[] {
				preferences.getInt("text_color", ThesaurusBase.themePresets[i][1]),
				preferences.getInt("hyperlink_color", ThesaurusBase.themePresets[i][2]),
				preferences.getInt("generic_color", ThesaurusBase.themePresets[i][3]) };
	}

	/**
	 * One row's label and colour; toString returns the label, which is what ArrayAdapter would
	 * show by default.
	 */
	private class ColorItem {
		public ColorItem(String str, int color) {
			name = str;
			this.color = color;
		}
		public void setColor(int newColor) {
			this.color = newColor;
		}

		public String name;
		public int color;

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Holds the same list it passes to super. getView fills the custom row layout with the name
	 * and a colour swatch.
	 */
	private class ColorListAdapter extends ArrayAdapter { 	 
		private List<ColorItem> items = new ArrayList<>();
		private final int layoutId;
		@Override
		public Object getItem(int pos){
			return this.getColorItem(pos);     
		}
		public ColorListAdapter(Context context, int textViewResourceId, List<ColorItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			layoutId = textViewResourceId;
		} 
		@Override
			public int getCount(){
				return items.size();     
			}
		public ColorItem getColorItem(int pos){
			return items.get(pos);     
		}
		@Override
			public View getView(int position, View convertView, ViewGroup parent) { 
				// A recycled row is reused as it is; both fields are rewritten below, so nothing
				// from its previous item is left behind.
				View v = convertView; 
				if (v == null) { 
					LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
					v = vi.inflate(layoutId, parent, false); 
				} 
				ColorItem item = getColorItem(position);
				((TextView) v.findViewById(R.id.item_name)).setText(item.name);
				v.findViewById(R.id.item_color).setBackgroundColor(item.color);
				return v; 
			} 
	} 
}
