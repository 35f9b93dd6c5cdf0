/*
 * Shows a three-row dialog for choosing a map location source (current location, dropped pin or
 * favourite location) and hands the choice to subclasses through three abstract callbacks.
 * buildDialog needs activity to be set first. That happens either in onCreateDialog, when the
 * fragment machinery shows the dialog, or in show(Activity), when it is shown directly. The two
 * flags only grey out the first and third rows and pick grey icons; every row still calls its
 * callback when tapped.
 */
package com.draledor.traveldoor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draledor.island.R;

public abstract class MapOptionsDialog extends DialogFragment {

	boolean currentEnabled = false;
	boolean favEnabled = false;
	Resources resources;
	Activity activity;

	public MapOptionsDialog(boolean currentEnabled, boolean favEnabled) {
		this.currentEnabled = currentEnabled;
		this.favEnabled = favEnabled;
	}

	public AlertDialog buildDialog(Bundle savedInstanceState) {
		resources = activity.getResources();

		String chooseLocationText = resources
				.getString(R.string.map_choose_location_jp);
		String currentLocationText = resources
				.getString(R.string.map_current_location_jp);
		String droppedPinText = resources
				.getString(R.string.map_dropped_pin_jp);
		String favLocationText = resources
				.getString(R.string.map_fav_location_jp);

		// The preference code "001" keeps the _jp strings; any other code switches all four texts
		// to their _en versions.
		String language = ((DataApplication) (activity.getApplication()))
				.getCodePreference("lan");

		if (!language.equals("001")) {
			chooseLocationText = resources
					.getString(R.string.map_choose_location_en);
			currentLocationText = resources
					.getString(R.string.map_current_location_en);
			droppedPinText = resources.getString(R.string.map_dropped_pin_en);
			favLocationText = resources.getString(R.string.map_fav_location_en);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		int titleTextSize = 22;
		int padding = 12;
		// Holds the 12 dp padding converted to pixels for this display, for example 24 px at a
		// density of 2.0. The 22 sp text size is applied separately.
		int titleTextSizeDp = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, padding,
				resources.getDisplayMetrics());
		TextView titleTV = new TextView(activity);
		titleTV.setTextColor(ContextCompat.getColor(activity, R.color.black));
		titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
		titleTV.setPadding(titleTextSizeDp, titleTextSizeDp, titleTextSizeDp,
				titleTextSizeDp);
		titleTV.setText(chooseLocationText);
		builder.setCustomTitle(titleTV);

		Integer currentLocationIcon = R.drawable.map_des_currentloc_grey;
		if (currentEnabled) {
			currentLocationIcon = R.drawable.map_des_currentloc;
		}
		Integer favLocationIcon = R.drawable.map_des_favloc_grey;
		if (favEnabled) {
			favLocationIcon = R.drawable.map_des_favloc;
		}

		// Row order is fixed: index 0 is current location, 1 is dropped pin and 2 is favourite.
		// Both getView and the click listener rely on these positions.
		final MapOption options[] = new MapOption[] {
				new MapOption(currentLocationText, currentLocationIcon),
				new MapOption(droppedPinText, R.drawable.map_des_droppedpin),
				new MapOption(favLocationText, favLocationIcon) };

		builder.setAdapter(
				new ArrayAdapter<MapOption>(activity, R.layout.map_des_dialog_item,
						R.id.map_des_item_text, options) {
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {

						// A new row is inflated for each position rather than reusing convertView;
						// the list holds only three rows.
						LayoutInflater inflater = (LayoutInflater) activity
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View rowView = inflater.inflate(
								R.layout.map_des_dialog_item, parent, false);

						TextView textView = (TextView) rowView
								.findViewById(R.id.map_des_item_text);

						ImageView imageView = (ImageView) rowView
								.findViewById(R.id.map_des_item_image);

						// Disabled rows get a grey background and grey text, in addition to the
						// grey icon chosen above.
						if ((position == 0 && !currentEnabled)
								|| (position == 2 && !favEnabled)) {
							rowView.setBackgroundColor(ContextCompat.getColor(activity,
									R.color.grey));

							textView.setTextColor(ContextCompat.getColor(activity,
									R.color.flight_ticket_set_condition_text_grey));
						}

						textView.setText(options[position].label);
						imageView.setBackground(AppUtils.getDrawableCompat(resources,
								options[position].iconRes, null));
						return rowView;
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Any index other than 0 and 1 is treated as the favourite row.
						if (which == 0) {
							onCurrentLocationSelected();
						} else if (which == 1) {
							onDroppedPinSelected();
						} else {
							onFavLocationSelected();
						}
					}
				});

		return builder.create();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// activity is stored before buildDialog runs, because buildDialog reads resources and the
		// application from it.
		activity = getActivity();
		AlertDialog dialog = buildDialog(savedInstanceState);
		// Create the AlertDialog object and return it
		return dialog;
	}

	/**
	 * Shows the choice over the activity without the fragment manager, which refuses anonymous
	 * fragment classes (as the callers' subclasses are) from API 26 on.
	 */
	public void show(Activity activity) {
		this.activity = activity;
		buildDialog(null).show();
	}

	public abstract void onCurrentLocationSelected();

	public abstract void onDroppedPinSelected();

	public abstract void onFavLocationSelected();

	/**
	 * Pairs a row label with a drawable resource id. toString returns the label, which
	 * ArrayAdapter uses for the row text when getView is not overridden.
	 */
	public static class MapOption {
		public final String label;
		public final int iconRes;

		public MapOption(String label, Integer iconRes) {
			this.label = label;
			this.iconRes = iconRes;
		}

		@Override
		public String toString() {
			return label;
		}
	}

}
