/*
 * Lists recommended nearby stores as cards in a RecyclerView. The stores arrive from the launching
 * intent as a parcelable list under "nearbyList". The layout's plain list view is hidden and the
 * RecyclerView is shown in its place. The city code and language read in onCreate are kept in
 * fields, because the inner adapter's bindStore uses them to find each store's image file. Tapping
 * a card opens StoreWithMapActivity with that store's id under "LCO_Store_id", the key
 * StoreMoreInfoActivity also reads.
 */
package com.draledor.traveldoor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draledor.island.R;
import com.draledor.traveldoor.bean.NearbyStoreBean;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StoreRecommendActivity extends SlideMenuTabActivity {

	/**
	 * The list taken from the intent; the adapter holds this same reference, so card count and
	 * positions follow it.
	 */
	private ArrayList<NearbyStoreBean> nearbyStores;
	private String cityCode = "";
	private String language = "";
	Context context;

	ImageView backButton;

	RecyclerView recyclerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.simple_listview);

		context = this;

		// Both values are used later to build the image directory for each card as it is bound.
		cityCode = app.getStringPreferenceOrMinusOne("CityCode");
		language = app.getCodePreference("lan");

		DataApplication dataApplication = (DataApplication) getApplication();

		TextView headerText = (TextView) findViewById(R.id.simplelist_header_text);
		headerText.setText(AppUtils.getLocalizedString(context, "store_recommend_title_",
				dataApplication.getCodePreference("lan")));

		backButton = (ImageView) findViewById(R.id.simplelist_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The launcher must supply this extra, since the log line and the adapter both call into
		// the list.
		nearbyStores = getIntent().getParcelableArrayListExtra("nearbyList");
		Log.i("StoreRecommendActivity", "Total passed nearby " + nearbyStores.size());

		View listView = findViewById(R.id.simplelist_listview);
		// The shared simple_listview layout holds both a list view and a RecyclerView; only the
		// RecyclerView is used here.
		listView.setVisibility(View.GONE);

		recyclerView = (RecyclerView) findViewById(R.id.simplelist_recyclerview);
		// A LinearLayoutManager built with only a context stacks the cards vertically.
		LinearLayoutManager llm = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(llm);

		StoreRecommendAdapter storeAdapter = new StoreRecommendAdapter(nearbyStores);
		recyclerView.setAdapter(storeAdapter);
		recyclerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Inflates one store_recommended_item card per store and fills it through bindStore.
	 */
	public class StoreRecommendAdapter extends RecyclerView.Adapter<StoreRecommendAdapter.StoreRecommendViewHolder> {
		private List<NearbyStoreBean> stores;

		public StoreRecommendAdapter(List<NearbyStoreBean> stores) {
			this.stores = stores;
		}

		@Override
		public int getItemCount() {
			// Equals the list size, so an empty list shows no cards.
			return stores.size();
		}

		@Override
		public StoreRecommendViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			// The view-type argument is passed on as createStoreView's position parameter, which
			// that method does not use.
			return createStoreView(viewGroup, i);
		}

		/**
		 * Caches the card's views, looked up once per inflated item rather than on every bind.
		 */
		public class StoreRecommendViewHolder extends RecyclerView.ViewHolder {
			CardView cardView;
			ImageView image;
			TextView nameText;
			TextView descriptionText;

			StoreRecommendViewHolder(View itemView) {
				super(itemView);
				cardView = (CardView) itemView.findViewById(R.id.card_view);
				image = (ImageView) itemView.findViewById(R.id.store_recomend_item_image);
				nameText = (TextView) itemView.findViewById(R.id.store_recomend_item_name);
				descriptionText = (TextView) itemView.findViewById(R.id.store_recomend_item_description);
			}
		}

		@Override
		public void onBindViewHolder(StoreRecommendViewHolder holder, int position) {
			bindStore(holder, position);
		}

		public StoreRecommendViewHolder createStoreView(ViewGroup viewGroup, int position) {
			View v = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.store_recommended_item, viewGroup, false);
			StoreRecommendViewHolder pvh = new StoreRecommendViewHolder(v);
			return pvh;
		}

		public void bindStore(StoreRecommendViewHolder holder, int position) {
			NearbyStoreBean item = stores.get(position);

			holder.nameText.setText(item.getStoreName());
			holder.descriptionText.setText(item.getDescription());

			try {
				holder.image.setImageBitmap(null);
				String _image = item.getImageName();
				// No image is decoded for an empty name, so the card shows no image. The view is
				// cleared above because holders are reused and may hold an earlier card's image.
				if (_image.length() > 0) {
					// The image name is appended to the directory string exactly as it is.
					File _imageFile = new File(new TravelDoorConstants().getStoreDirectory(cityCode, language)
							+ _image);
					// The bitmap is decoded from the file path, requested at a 350 by 350 bound.
					Bitmap bitmap = AppUtils.decodeScaledFile(_imageFile.getAbsolutePath(), 350, 350);
					holder.image.setImageBitmap(bitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Copied into a final local so the anonymous listener can capture it; each card's
			// listener keeps its own store id.
			final int storeId = item.getStoreId();
			holder.cardView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramAnonymousView) {
					Intent intent = new Intent(getApplicationContext(), StoreWithMapActivity.class);
					intent.putExtra("LCO_Store_id", storeId);
					startActivity(intent);
				}
			});
		}
	}

}
