package com.draledor.traveldoor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;

/**
 * How points work, over the point screen (CouponPointActivity opens it from its help button and
 * the first time it is shown). The button closes it.
 */
public class PointHelpActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.point_help);
		String lang = ((DataApplication) getApplication()).getCodePreference("lan");
		((TextView) findViewById(R.id.point_help_subject))
				.setText(AppUtils.getLocalizedString(this, "coupon_explanation_subject_", lang));
		((TextView) findViewById(R.id.point_help_detail))
				.setText(AppUtils.getLocalizedString(this, "coupon_explanation_detail_", lang));
		Button close = (Button) findViewById(R.id.point_help_close);
		close.setText(R.string.general_ok);
		close.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		new AppUtils().trackScreen(this, com.draledor.traveldoor.utils.TravelDoorConstants.screenPointHelp,
				(DataApplication) getApplication());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.point_help_close) {
			finish();
		}
	}
}
