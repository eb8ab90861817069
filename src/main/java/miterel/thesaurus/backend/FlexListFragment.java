/*
 * Lists entries supplied by the host activity, which must implement FlexListener, in a
 * RecyclerView; each entry is a string "language|word", optionally followed by "|timestamp" in
 * seconds. Tapping an entry does one of two things. With a visible webview_frag (dual pane) it
 * shows the definition in a DetailFragment beside the list; otherwise it starts an ACTION_SEARCH
 * inside this app and reloads when the user comes back. The chosen entry, without its timestamp,
 * is kept in selectedItem, saved with instance state, found again after reloads by prefix match,
 * and reported to the parent activity through setResult. dualPane is cleared in onViewCreated and
 * worked out on the next onResume, so layout-dependent work waits for that call.
 */
package miterel.thesaurus.backend;

import util.ColorUtil;
import util.LocaleUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import miterel.thesaurus.R;
import miterel.thesaurus.SelectColors;

public final class FlexListFragment extends Fragment {
	/**
	 * Shared by every instance and pinned to Locale.US; each adapter picks timeFormat24 or
	 * timeFormat12 from the device's 24-hour setting, and dateFormat yields a day key that is
	 * compared with today's.
	 */
	private static final SimpleDateFormat timeFormat24 = new SimpleDateFormat("HH:mm", Locale.US);
	private static final SimpleDateFormat timeFormat12 = new SimpleDateFormat("h:mm a", Locale.US);
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private FlexListener listener;
	private RecyclerView recyclerView;
	private List items;
	/**
	 * Entry key without its timestamp, e.g. "en|cat" for the entry "en|cat|1234".
	 */
	private String selectedItem = null;
	/**
	 * Set when a search activity was started or a key came in the launch intent; the next onResume
	 * then reloads the list and reselects the entry.
	 */
	private boolean awaitingResult;
	/**
	 * Null means the layout has not been checked yet; openItem and showDetail unbox it, so they
	 * must run only after onResume has set it.
	 */
	private Boolean dualPane;
	private boolean useLightText;

	/**
	 * Linear scan that returns the first entry starting with prefix, or -1 when none does or the
	 * list is empty.
	 */
	private int indexOfPrefix(String prefix) {
		for (int i = 0; i < items.size(); i++) {
			if (((String) items.get(i)).startsWith(prefix)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Trace for "en|cat|1234": firstDelim 2, language "en", secondDelim 6, query "cat",
	 * selectedItem "en|cat"; for "en|cat" the whole string is both query tail and selectedItem. A
	 * string with no '|' makes substring throw an IndexOutOfBoundsException subclass, which the
	 * catch below logs.
	 */
	private void openItem(int position) {
		if (getActivity() != null) {
			try {
				String item = (String) items.get(position);
				int firstDelim = item.indexOf('|');

				String language = item.substring(0, firstDelim);
				int secondDelim = item.indexOf('|', firstDelim + 1);
				String query = (secondDelim == -1)
					? item.substring(firstDelim + 1)
					: item.substring(firstDelim + 1, secondDelim);
				if (secondDelim != -1)
					selectedItem = item.substring(0, secondDelim);
				else
					selectedItem = item;
				if (dualPane) {
					returnResult(selectedItem);
					showDetail(item, true);
				} else { // mobile mode: open new activity
					Intent openIntent = new Intent(Intent.ACTION_SEARCH);
					openIntent.putExtra("language", language);
					openIntent.putExtra("query", query);
					openIntent.putExtra("up_finish", true);
					openIntent.setPackage(getActivity().getPackageName());
					// Makes the next onResume reload the list, which the search may have changed,
					// and scroll back to this entry.
					awaitingResult = true;
					startActivity(openIntent);
				}
			} catch (IndexOutOfBoundsException e) {
				Log.e("FlexListFragment", "onListItemClick", e);
			}
		} else
			Log.w("FlexListFragment", "Parent activity null!");
	}

	/**
	 * Drops the segment after the last '|' only when there are at least two: "en|cat|1234" gives
	 * "en|cat", while "en|cat" is kept as is. The key goes back to the activity with result code
	 * 2.
	 */
	private void returnResult(String selectedItem) { //store result for the parent activity
		Intent result = new Intent();
		int firstDelim = selectedItem.indexOf('|');
		int lastDelim = selectedItem.lastIndexOf('|'); //drop trailing timestamp, if present
		String key;
		if (lastDelim == -1 || lastDelim == firstDelim)
			key = selectedItem;
		else
			key = selectedItem.substring(0, lastDelim);
		result.putExtra("key", key);
		getActivity().setResult(2, result);
	}

	@Override
	public void onResume() {
		super.onResume();
		// First resume after the view was created: decide single or dual pane, fill the list, and
		// show a definition.
		if (dualPane == null) {
			View detailsFrame = getActivity().findViewById(R.id.webview_frag);
			dualPane = detailsFrame != null
				&& detailsFrame.getVisibility() == View.VISIBLE;
			reloadItems();
			if (dualPane) {
				// A restored or intent-supplied key that is no longer in the list is cleared
				// rather than shown.
				if (selectedItem != null) {
					int pos = indexOfPrefix(selectedItem);
					if (pos != -1) {
						showDetail(selectedItem, true);
						returnResult(selectedItem);
					} else {
						selectedItem = null;
					}
				}

				// With nothing selected, the first entry is shown, passing false for updateRecent.
				if (selectedItem == null && items.size() > 0) {
					showDetail((String)items.get(0), false);
				}
			}
		} else if (awaitingResult)  { // reload and reselect the item
			awaitingResult = false;
			reloadItems();
			if (selectedItem != null) {
				int pos = indexOfPrefix(selectedItem);
				if (pos != -1) {
					if (dualPane) {
						showDetail(selectedItem, true);
					}
					recyclerView.scrollToPosition(pos);
				} else {
					selectedItem = null;
				}
			}
		}
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Restored in onViewCreated, so the selection survives rotation and process recreation.
		savedInstanceState.putString("selectedItem", selectedItem);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Forces onResume to check the layout again, since a recreated view may have a different
		// pane layout.
		dualPane = null;
		int colorIndex = SelectColors.getSchemeIndex(PreferenceManager.getDefaultSharedPreferences(getActivity()), getResources());
		// Row text is white when the first colour of the chosen scheme is dark, black otherwise.
		useLightText = ColorUtil.isDark(ColorUtil.schemes[colorIndex][0]);
		if (savedInstanceState != null)  { // Restore last state for selectedItem
			selectedItem = savedInstanceState.getString("selectedItem");
		} else {
			Intent intent = getActivity().getIntent();
			if (intent != null) {
				String key = intent.getStringExtra("key");
				if (key != null) {
					selectedItem = key;
					awaitingResult = true; //show selected item at next resume
				}
			}
		}
	}

	/**
	 * Needs an attached listener and a created view; each call builds a new adapter, so layout and
	 * finish-on-empty settings are read again from the listener.
	 */
	public void reloadItems() {
		items = listener.getItems();
		ItemAdapter adapter = new ItemAdapter(getActivity(), items);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Does nothing in single pane. Strips a trailing timestamp the same way returnResult does,
	 * then either replaces webview_frag with a new DetailFragment, when none exists or it has no
	 * view yet, or loads into the existing fragment's WebView.
	 */
	public void showDetail(String selectedItem, boolean updateRecent) {
		if (dualPane) {
			int firstDelim = selectedItem.indexOf('|');
			int lastDelim = selectedItem.lastIndexOf('|');
			if (lastDelim != -1 && lastDelim != firstDelim) {
				selectedItem = selectedItem.substring(0, lastDelim);
			}

			DetailFragment details = (DetailFragment) getParentFragmentManager().findFragmentById(R.id.webview_frag);
			if (details == null || details.getView() == null) {
				details = DetailFragment.newInstance(selectedItem, updateRecent);
				FragmentTransaction ft = getParentFragmentManager().beginTransaction();
				ft.replace(R.id.webview_frag, details);
				ft.commit();
			} else
				DetailFragment.loadInto(getActivity(), (WebView)details.getView().findViewById(R.id.definition), selectedItem, updateRecent);
        }
	}

    /**
     * getItems supplies the list the adapter removes entries from; confirmRemove gates each
     * removal, and isFinishOnEmpty says whether an emptied list should leave the screen.
     */
    public interface FlexListener {
		int getItemLayout(boolean dualPane);
		boolean isFinishOnEmpty();
		List getItems();
		boolean confirmRemove(String item);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (FlexListener) context;
		} catch (ClassCastException e) {
			// Replaces the bare cast error with one naming the context that lacks the interface.
			throw new ClassCastException(context + " must implement FlexListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		recyclerView = (RecyclerView) inflater.inflate(
			R.layout.flex_list, container, false);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
		return recyclerView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (items != null) {
			items.clear();
		}
		// Cleared so nothing touches the destroyed view; reloadItems must not run again until
		// onCreateView sets it.
		recyclerView = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped with the context, which may be replaced; onAttach sets it again.
		listener = null;
	}

	/**
	 * Holds the same list object as the fragment's items, so removals here are seen by
	 * indexOfPrefix later.
	 */
	class ItemAdapter extends RecyclerView.Adapter {
		private final List items;
		private final LayoutInflater inflater;
		private final int itemLayoutId;
		private final boolean finishOnEmpty;
		final boolean use24Hour;

		ItemAdapter(Context context, List objects) {
			inflater = LayoutInflater.from(context);
			itemLayoutId = listener.getItemLayout(dualPane);
			finishOnEmpty = listener.isFinishOnEmpty();
			this.items = objects;
			use24Hour = DateFormat.is24HourFormat(context);
    	}

		public void bindItem(ItemViewHolder holder, int position) {
			holder.bind((String) items.get(position));
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(itemLayoutId, parent, false);
			ItemViewHolder holder = new ItemViewHolder(view);
			holder.iconView.setOnClickListener(v -> {
					boolean confirm = outer().listener.confirmRemove(holder.item);
					if (confirm) {
						// List.remove(Object) removes the first equal string; the whole list is
						// then redrawn.
						items.remove(holder.item);
						notifyDataSetChanged();
						// Emptying the list leaves the screen via back press when the listener
						// asks for finishOnEmpty.
						if (getItemCount() == 0 && finishOnEmpty) {
							Activity activity = outer().getActivity();
							if (activity != null) {
								activity.onBackPressed();
							}
						}
					}
				});
			return holder;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			bindItem((ItemViewHolder)viewHolder, position);
		}

		private FlexListFragment outer() {
			return FlexListFragment.this;
		}

		class ItemViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener {
			final ImageView iconView;
			final TextView titleView;
			final TextView timeView;
			/**
			 * Computed once, when the holder is created, not each time it is bound.
			 */
			final String todayKey = dateFormat.format(new Date());
			String item;

			ItemViewHolder(View itemView) {
				super(itemView);
				itemView.setOnClickListener(this);
				titleView = (TextView)itemView.findViewById(R.id.word);
				titleView.setTextColor(useLightText ? 0xffffffff : 0xff000000);
				iconView = (ImageView)itemView.findViewById(R.id.icon);
				timeView = (TextView)itemView.findViewById(R.id.timestamp);
			}

			void bind(String item) {
				this.item = item;
				int firstDelim = item.indexOf('|');

				String language = item.substring(0, firstDelim);
				int secondDelim = item.indexOf('|', firstDelim + 1);
				String word = (secondDelim == -1)
					? item.substring(firstDelim + 1)
					: item.substring(firstDelim + 1, secondDelim);

				// Only rows whose layout has a timestamp view and whose entry carries a third
				// field show a time; the field is seconds, so 90 becomes 90000 ms.
				if (timeView != null && secondDelim != -1) {
					String timestampString = item.substring(secondDelim + 1);
					Date ts = new Date(Long.parseLong(timestampString) * 1000L);
					String key = dateFormat.format(ts);
					// Same day as todayKey shows a clock time such as "14:05" or "2:05 PM"; any
					// other day shows the date as "yyyy-MM-dd".
					if (key.equals(todayKey)) {
						timeView.setText((use24Hour ? timeFormat24 : timeFormat12).format(ts));
					} else {
						timeView.setText(key);
					}
				}
				// Shows the word followed by the language's display name in brackets.
				titleView.setText(word + " [" + LocaleUtil.toLocale(language).getDisplayLanguage() + "]");
			}

			@Override
			public void onClick(View v) {
				// getAdapterPosition can be -1 while the list is changing; openItem's catch logs
				// the resulting IndexOutOfBoundsException.
				int position = getAdapterPosition();
				openItem(position);
			}
		}
	}
}
