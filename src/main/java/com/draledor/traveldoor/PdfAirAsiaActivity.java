/*
 * Shows a fixed AirAsia PDF by downloading it in the background and handing the file to an
 * external PDF viewer. onCreate inflates the shared pdf layout and sets the localized title. It
 * then starts a worker thread that makes sure the PDF directory exists, fetches airasia.pdf from
 * the server's side_menu path into that directory, and calls openPdf when the file is non-empty.
 * openPdf rebuilds the path from the same directory and pdfName, so pdfName must be set before it
 * runs. Back, from the header button or the system key, returns to the activity for the current
 * tab.
 */
package com.draledor.traveldoor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.FileDownloader;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.io.File;

public class PdfAirAsiaActivity extends TabBaseActivity {

    int pageNumber = 1;
    int pageIndex = 0;
    String pdfUrl = "";
    String localPath = "";
    String pdfName = "";

    ProgressBar progressBar;
    TextView loadingText;

    private void initViews() {
        TextView pdfText = (TextView) findViewById(R.id.pdf_text);
        // Language code "001" selects the _jp title string, and every other code uses the _en one.
        if (app.getCodePreference("lan").equals("001")) {
            pdfText.setText(getText(R.string.slide_pdf_airasia_kl_jp));
        } else {
            pdfText.setText(getText(R.string.slide_pdf_airasia_kl_en));
        }


        ImageView backPdf = (ImageView) findViewById(R.id.pdf_back);
        backPdf.setOnClickListener(this);

        RelativeLayout pdfMenuBottom = (RelativeLayout)findViewById(R.id.driver_info_menu_bottom);
        // The bottom menu of the shared pdf layout is hidden on this screen.
        pdfMenuBottom.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.loading);
        loadingText = (TextView) findViewById(R.id.loading_text);

    }

    /**
     * Called from the download thread, not the UI thread, and hands the downloaded file to
     * whatever app handles application/pdf. If no viewer is found or the file URI is rejected, the
     * RuntimeException is logged and nothing is shown.
     */
    public void openPdf(){
        String fileName = pdfName;
        File file = new File(new TravelDoorConstants().getPdfDirectory() + "/" + fileName);

        Intent intent = new Intent(Intent.ACTION_VIEW).setType("application/pdf");
        Intent pdfIntent = new Intent();
        pdfIntent.setAction(android.content.Intent.ACTION_VIEW);

        // With pdfName "airasia.pdf" this points at <PDF directory>/airasia.pdf.
        Uri uri = Uri.fromFile(file);
        pdfIntent.setDataAndType(uri, "application/pdf");
        try {
            startActivity(pdfIntent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * TopActivity is the fallback target and is replaced by the class named for the current tab
     * position. If that name cannot be loaded, the exception is logged and TopActivity is started
     * instead. No task flags are set here, so earlier activities stay on the back stack; the (0,
     * 0) transition suppresses the animation.
     */
    @Override
    public void onBackPressed() {
        String className = AppUtils.getActivityClassName(app.getTabPosition());

        Intent intent = new Intent(getApplication(), TopActivity.class);

        try {
            intent = new Intent(getApplication(), Class.forName(className));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        intent.putExtra("refresh", false);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);



    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first, and only pdf_back is acted on here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.pdf_back:
                onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // setContentView must come before initViews, whose findViewById calls need the inflated
        // layout.
        setContentView(R.layout.pdf);
        super.setupTabs();
        // app is assigned here because initViews reads the language preference from it.
        app = (DataApplication) getApplication();
        app.setReady(false);
        initViews();

        Thread thread = new Thread() {

            // Runs off the UI thread, so the download does not block the screen.
            @Override
            public void run() {
                TravelDoorConstants constants = new TravelDoorConstants();
                // localPath starts as the directory and is later extended to the full file path;
                // openPdf builds its own path instead of reading it.
                localPath = constants.getPdfDirectory();
                File f = new File(localPath);
                if (!f.exists()) {
                    // mkdir creates only the last path segment, so the parent of the PDF directory
                    // must already exist.
                    f.mkdir();
                }
                pdfName = "airasia.pdf";
                pdfUrl = ServerUrls.pdfUrl  + "/side_menu/" + pdfName;
                localPath = localPath + "/"  +pdfName;

                File file = new File(f, pdfName);
                try {
                    // A failure here is only logged. The download still goes ahead.
                    if(!file.exists()){
                        file.createNewFile();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Blocks this worker thread until it returns. With pdfName "airasia.pdf" the URL
                // is ServerUrls.pdfUrl + "/side_menu/airasia.pdf".
                FileDownloader.downloadToFile(pdfUrl, file);
                // A zero-length file, such as the empty one created above with nothing written
                // into it, means the viewer is not opened.
                if (file.length() > 0) {
                    openPdf();
                }
            }
        };
        thread.start();

        // Sent right after the thread starts, so the event does not wait for the download.
        sendEvent("pages", TravelDoorConstants.screenPdfAirAsia, "");
    }

    @Override
    protected void onStart() {
        // The analytics start and the screen view are reported before the superclass onStart.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        sendScreenView(TravelDoorConstants.screenPdfAirAsia);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
}
