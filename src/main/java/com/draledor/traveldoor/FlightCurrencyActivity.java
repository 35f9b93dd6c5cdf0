/*
 * Shows a list of currencies fetched by a background task, lets the user pick one, and stores the
 * pick's formatting settings in the shared application object before closing. onCreate binds the
 * views, picks the Japanese or English name table, and starts CurrencyLoadTask only when the
 * network is available. The task parses the JSON off the UI thread into currencies and
 * currencyByCode, then on the UI thread either builds the list or shows the network alert. The
 * list is sorted by display name, so the default Locale set in showCurrencyList decides both order
 * and labels. When the app's "lan" preference is "001", Japanese texts are used throughout.
 */
package com.draledor.traveldoor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.CurrencyBean;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.CurrencyNames;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightCurrencyActivity extends SlideMenuTabActivity implements View.OnClickListener{
	
	/**
	 * Held so that dialogs built inside callbacks and inside the task can use the activity as
	 * their context; set in onCreate.
	 */
	Context context;
	TextView titleText;
	ImageView backButton;
	
	/**
	 * Created in onPreExecute and dismissed in onLoadFinished.
	 */
	ProgressDialog progressDialog;
	/**
	 * Filled by loadCurrencies on the background thread and read on the UI thread after
	 * onPostExecute; stays null if the task is never started.
	 */
	ArrayList<CurrencyBean> currencies;
	/**
	 * Code-to-bean index built alongside currencies; if a code repeats, the later entry replaces
	 * the earlier one here while both stay in the list.
	 */
	HashMap<String, CurrencyBean> currencyByCode;
	private LinearLayout listView;
	/**
	 * Fallback names keyed by currency code, used when the platform gives no display name.
	 */
	HashMap<String,String> currencyNames;
	
	
	/**
	 * Tells the user, in the current language, that the network is unavailable; OK only closes the
	 * dialog, and the activity stays open.
	 */
	private void showNetworkAlert() {
		
		String alertShow;
		if(app.getCodePreference("lan").equals("001")){
			alertShow = (String) this.getText(R.string.slide_network_alert_jp);
		}else{
			alertShow = (String) this.getText(R.string.slide_network_alert_en);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(alertShow)
				.setPositiveButton(
						getResources().getString(
								R.string.general_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});
		builder.show();
	}
	
	/**
	 * Parses JSON text with a top-level "Currencies" array into beans. Both collections are
	 * replaced first, so after any call currencies is non-null, even when nothing parses.
	 */
	private void loadCurrencies(
			String strCurrency) {

		currencies = new ArrayList<CurrencyBean>();
		currencyByCode = new HashMap();
		JSONObject cm;
		try {
			cm = new JSONObject(strCurrency);
			JSONArray currenciesArray = cm.getJSONArray("Currencies");
			for (int i = 0; i < currenciesArray.length(); i++) {
				JSONObject currObj = currenciesArray.getJSONObject(i);

				// Per-entry try: an entry with a missing field or a wrong type is logged and
				// skipped, and the remaining entries still load.
				try {

					CurrencyBean currencyRec = new CurrencyBean(currObj
							.getString("Code"), currObj.getString("Symbol"),
							currObj.getString("ThousandsSeparator"),
							currObj.getString("DecimalSeparator"), currObj
									.getBoolean("SymbolOnLeft"), currObj
									.getString("SpaceBetweenAmountAndSymbol"),
							currObj.getString("RoundingCoefficient"), currObj
									.getInt("DecimalDigits"));

					currencies.add(currencyRec);
					currencyByCode.put(currObj.getString("Code"), currencyRec);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	

	
	/**
	 * Binds the views and sets the title. It must run before showCurrencyList, which uses
	 * listView.
	 */
	private void initViews() {
		listView = (LinearLayout) findViewById(R.id.listView);
		
		titleText = (TextView) findViewById(R.id.title_text);
		backButton = (ImageView) findViewById(R.id.back);
		
		backButton.setOnClickListener(this);
		
		if(app.getCodePreference("lan").equals("001")){
       	 
       	 titleText.setText(this.getText(R.string.flight_currency_title_jp));

	     }else{

	    	 titleText.setText(this.getText(R.string.flight_currency_title_en));

	     }

	}
	/**
	 * Rebuilds the rows from scratch; removeAllViews prevents duplicate rows when this runs again,
	 * as it does from a row click.
	 */
	private void showCurrencyList() {
		listView.removeAllViews();
		
		
		// The default Locale is set before sorting because getCurrencyDisplayName reads
		// Locale.getDefault(), so names and order follow the chosen language. This changes the
		// process-wide default.
		if(app.getCodePreference("lan").equals("001")){
			Locale.setDefault(Locale.JAPAN);
		}else{
			Locale.setDefault(Locale.ENGLISH);
		}
		
		
		CurrencyComparator cc = new CurrencyComparator();
		Collections.sort(currencies, cc);
		// The currently selected code; only the row with this code keeps its check image visible.
		String currencyCode = app.getCurrencyCode();
		
		
		Log.i("setListView", "arrCurrencies size " + currencies.size());

		for (int i = 0; i < currencies.size(); i++) {

			final CurrencyBean currencyBean = currencies.get(i);
			final String code = currencyBean.getCode();

			View view = getLayoutInflater().inflate(
					R.layout.flight_currency_item, null);
			
			TextView itemName = (TextView) view
					.findViewById(R.id.item_name);
			
			ImageView itemImage = (ImageView) view.findViewById(R.id.check_image);
			
			// INVISIBLE hides the check mark but keeps its layout space, so all rows stay aligned.
			if (!code.equals(currencyCode)) {
				
				itemImage.setVisibility(View.INVISIBLE);
				
			}
			
			
			// Row text is the display name, two spaces and the symbol in parentheses; for example,
			// code "USD" with symbol "$" shows the USD name followed by "  ($)".
			itemName.setText(getCurrencyDisplayName(currencyBean) +  "  ("
	                + currencyBean.getSymbol() + ")");

			

			// Tapping a row copies each formatting field of the bean into the application object,
			// where other screens can read it, and then closes the activity.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					app.setCurrencyCode(currencyBean.getCode());
					app.setCurrencySymbol(currencyBean.getSymbol());
					app.setCurrencyThousandSeparator(currencyBean
							.getThousandsSeparator());
					app.setCurrencyDecimalSeparator(currencyBean
							.getDecimalSeparator());
					app.setCurrencyDecimalDigit(currencyBean.getDecimalDigits());
					app.setCurrencySymbolLeft(currencyBean
							.isSymbolOnLeft());

					showCurrencyList();
					finish();

				}
			});
			listView.addView(view);
		}
	}
	
	/**
	 * Resolves a label in three tiers: the platform Currency name for the default Locale (only on
	 * KitKat or later), then the language's name table, then the code in parentheses. An unknown
	 * code makes Currency.getInstance throw; that is logged, and the lookup falls through to the
	 * next tier.
	 */
	public String getCurrencyDisplayName(CurrencyBean currencyBean) {
        String name = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                name = Currency.getInstance(currencyBean.getCode()).getDisplayName(Locale.getDefault());
            } catch (Exception e) {
                Log.w("Currency", "Error found in currency from Android : " + currencyBean.getCode());
            }
        }
        if (currencyBean == null) {
            Log.e("", "Some currencyBean is null ... ");
            name = "";
        } else {
            if (name == null) {
                try {
                    name = currencyNames.get(currencyBean.getCode());
                } catch (Exception e) {
                    Log.w("Currency", "No currency in hash of : " + currencyBean.getCode());
                }
            }
            // Last tier: a code absent from both sources, for example "XYZ", is shown as "(XYZ)".
            if (name == null) {
                try {
                    name = "(" + currencyBean.getCode() + ")";
                } catch (Exception e) {
                    Log.w("Currency", "No currency code of : " + currencyBean.getCode());
                }
            }
            if (name == null) {
                name = "";
            }
        }
        return name;
    }

	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	
	/**
	 * super.onClick runs first so that base-class handling still applies; this class handles only
	 * the back image.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {

		case R.id.back: {
		
			onBackPressed();
			
			break;
		}

		default:
			break;
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.flight_currency);

		this.context = this;

		app = (DataApplication) this.getApplication();
		app.setReady(false);
		
		initViews();
		
		// The name table is chosen once per creation; a language change while the screen is open
		// does not switch it.
		if(app.getCodePreference("lan").equals("001")){

			currencyNames = (HashMap) CurrencyNames.japaneseNames;

	     }else{
	    	 
	    	 currencyNames = (HashMap) CurrencyNames.englishNames;
	     }

		
		
		// Without a network the task is never started, so currencies stays null and only the alert
		// is shown.
		if (AppUtils.isNetworkAvailable(context)) {

			new CurrencyLoadTask().execute("");

		} else {

			this.showNetworkAlert();
		}
		
		sendEvent("pages", TravelDoorConstants.screenFlightCurrency, "");
		
		
	}
	
	/**
	 * Fetch and parse run in doInBackground, off the UI thread; onPreExecute and onPostExecute run
	 * on the UI thread, which is where the views are touched.
	 */
	private class CurrencyLoadTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String strCurrency = AppUtils
					.getFlightCurrency();
			loadCurrencies(strCurrency);
			return "";
		}

		@Override
		protected void onPreExecute() {
			// The non-cancelable dialog blocks interaction until onLoadFinished dismisses it.
			progressDialog = new ProgressDialog(context);

			String loadStr;
			if (app.getCodePreference("lan").equals("001")) {
				loadStr = (String) FlightCurrencyActivity.this
						.getText(R.string.general_loading_jp);
			} 
			else {
				loadStr = (String) FlightCurrencyActivity.this
						.getText(R.string.general_loading_en);
			}

			progressDialog.setMessage(loadStr);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.show();

		}

		protected void onLoadFinished(String result) {

			// An empty list after loading is treated as a network problem. This covers a failed
			// fetch and unparsable data alike.
			if (currencies.size() > 0) {
				showCurrencyList();

			} else {
				showNetworkAlert();
			}

			progressDialog.dismiss();

		}

		@Override
		protected void onPostExecute(String result) {

			onLoadFinished(result);

		}
	}
	
	@Override
	protected void onStart() {
		// Analytics start is reported before super.onStart, and stop is reported before
		// super.onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		 
		this.trackScreen(TravelDoorConstants.screenFlightCurrency);
		super.onStart();
	 
	}
	 
	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
		 
	}
	
	/**
	 * Orders beans by display name with String.compareTo, which compares character codes rather
	 * than using locale collation. If a name lookup throws, the pair counts as equal.
	 */
	public class CurrencyComparator implements Comparator
	{
	    public int compareByName(CurrencyBean bean1, CurrencyBean bean2)
	    {
	    	int compare = 0;
	    	try {
	    		compare = getCurrencyDisplayName(bean1).compareTo(getCurrencyDisplayName(bean2));
			} catch (Exception e) {
			}            
	        return compare;
	    }
	    @Override
	    public int compare(Object object1, Object object2) {

	        return compareByName((CurrencyBean)object1,(CurrencyBean)object2);
	    }
	}

}
