/*
 * Shows a hotel's location on a full-screen Google Map with a marker, using the intent extras
 * "hotelLat" and "hotelLng" and showing "hotelName" in the header. onCreate removes the title bar,
 * sets full screen, reads the extras, wires the back button and requests the map asynchronously.
 * onMapReady then animates the camera to the point at zoom 15 and adds a marker. Page and screen
 * analytics go through AppUtils with the DataApplication instance.
 */
package com.draledor.traveldoor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

public class HotelMapActivity extends FragmentActivity implements
		OnMapReadyCallback {

	private ImageView backButton;
	private TextView headerText;

	private Double hotelLat, hotelLng;
	private String hotelName;

	GoogleMap map;
	/**
	 * Set once getMapAsync has been called, so calls to loadMap from onResume before onMapReady do
	 * not request the map again.
	 */
	private boolean mapRequested;
	
	private DataApplication app;

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.gmap_back);

		headerText = (TextView) findViewById(R.id.gmap_header_text);

		headerText.setText(hotelName);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	}

	private void loadMap() {

		// The async map is requested only once while no map has arrived; onResume calls this again.
		if (map == null && !mapRequested) {
			mapRequested = true;
			// Get Google Map from xml.
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView; Android throws if a window feature is requested
		// after content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.simple_gmap);

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		app = (DataApplication)getApplication();

		Intent intent = getIntent();

		// Missing coordinates default to 0.0, which puts the marker at latitude 0, longitude 0.
		hotelLat = intent.getDoubleExtra("hotelLat", 0.0);
		hotelLng = intent.getDoubleExtra("hotelLng", 0.0);
		hotelName = intent.getStringExtra("hotelName");
		Log.i("Position", "LatLng: "+hotelLat+" , "+hotelLng);
		// Runs after hotelName is read, because initViews copies it into the header.
		initViews();
		loadMap();
		new AppUtils().trackEvent(this, "pages", TravelDoorConstants.screenHotelDetailMap, "",app);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;

		// Make sure that the map has been initialised
		if (null != map) {
			// Hue 0, passed to defaultMarker below, is red.
			LatLng latLng = new LatLng(hotelLat, hotelLng);
			// Update camera to show map view of this area
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));

			// Add marker at the hotel location
			map.addMarker(new MarkerOptions().position(latLng).icon(
					BitmapDescriptorFactory.defaultMarker(0)));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadMap();
	}

	@Override
	protected void onStart() {
		// Runs on every start, so returning from the background tracks the screen again.
		new AppUtils().trackScreen(this, TravelDoorConstants.screenHotelDetailMap,app);
		super.onStart();
	}

}
