package com.draledor.traveldoor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.io.File;

/**
 * The city's free paper (the slide menu opens it, only when online): its PDF is downloaded from
 * the side-menu PDFs of the server into the PDF folder and handed to a PDF viewer.
 */
public class FreePaperActivity extends Activity implements View.OnClickListener {

	static final String PDF_NAME = "free_paper.pdf";

	private String lang;
	private ProgressBar progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.free_paper);
		lang = ((DataApplication) getApplication()).getCodePreference("lan");
		((TextView) findViewById(R.id.free_paper_title))
				.setText(AppUtils.getLocalizedString(this, "slide_free_paper_", lang));
		((ImageView) findViewById(R.id.free_paper_back)).setOnClickListener(this);
		progress = (ProgressBar) findViewById(R.id.free_paper_progress);

		final String dir = new TravelDoorConstants().getPdfDirectory();
		new Thread() {
			@Override
			public void run() {
				new File(dir).mkdirs();
				final File file = new File(dir, PDF_NAME);
				AppUtils.downloadFile(ServerUrls.pdfUrl + "/side_menu/" + PDF_NAME, file.getPath());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.setVisibility(View.GONE);
						openPdf(file);
					}
				});
			}
		}.start();
	}

	void openPdf(File file) {
		if (!file.exists()) {
			AppUtils.showMessageDialog(AppUtils.getLocalizedString(this, "slide_network_alert_", lang), this);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/pdf");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AppUtils.showMessageDialog(file.getName(), this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		new AppUtils().trackScreen(this, TravelDoorConstants.screenFreePaper, (DataApplication) getApplication());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.free_paper_back) {
			finish();
		}
	}
}
