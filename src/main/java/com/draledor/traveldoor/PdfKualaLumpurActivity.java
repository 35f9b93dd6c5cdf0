/*
 * Downloads the Kuala Lumpur PDF on a background thread and opens it in an external PDF viewer.
 * onCreate sets up the shared pdf layout with a localized title, then starts a thread that
 * prepares the PDF directory, fetches KL.pdf from the server's side_menu path and calls openPdf if
 * the file has content. openPdf depends on pdfName having been set by that thread, since it
 * rebuilds the file path from it. Back returns to the current tab's activity in a fresh task.
 */
package com.draledor.traveldoor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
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

public class PdfKualaLumpurActivity extends TabBaseActivity {

    int pageNumber = 1;
    int pageIndex = 0;
    String pdfUrl = "";
    String localPath = "";
    String pdfName = "";

    private void initViews() {
        TextView pdfText = (TextView) findViewById(R.id.pdf_text);
        // "001" picks the _jp title, and any other language code falls back to the _en title.
        if (app.getCodePreference("lan").equals("001")) {
            pdfText.setText(getText(R.string.slide_pdf_kualalumpur_jp));
        } else {
            pdfText.setText(getText(R.string.slide_pdf_kualalumpur_en));
        }

        ImageView backPdf = (ImageView) findViewById(R.id.pdf_back);
        backPdf.setOnClickListener(this);

        RelativeLayout pdfMenuBottom = (RelativeLayout)findViewById(R.id.driver_info_menu_bottom);
        // Hides the bottom menu that the shared pdf layout otherwise shows.
        pdfMenuBottom.setVisibility(View.GONE);

    }

    /**
     * Runs on the download thread and opens the file with an application/pdf VIEW intent. Failure
     * to start a viewer is only logged.
     */
    public void openPdf(){
        String fileName = pdfName;
        File file = new File(new TravelDoorConstants().getPdfDirectory() + "/" + fileName);

        Intent intent = new Intent(Intent.ACTION_VIEW).setType("application/pdf");
        Intent pdfIntent = new Intent();
        pdfIntent.setAction(android.content.Intent.ACTION_VIEW);

        // For "KL.pdf" this is <PDF directory>/KL.pdf.
        Uri uri = Uri.fromFile(file);
        pdfIntent.setDataAndType(uri, "application/pdf");
        try {
            startActivity(pdfIntent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * The target is TopActivity unless the class named for the current tab position loads, in
     * which case that class is used. NEW_TASK together with CLEAR_TASK replaces the whole task, so
     * the back stack holds only the started activity afterwards.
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
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);



    }

    @Override
    public void onClick(View v) {
        // The superclass handles the click first, and only the pdf_back view is handled here.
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
        setContentView(R.layout.pdf);
        super.setupTabs();
        // Must be set before initViews, which reads the "lan" preference through app.
        app = (DataApplication) getApplication();
        app.setReady(false);
        initViews();

        Thread thread = new Thread() {

            // Does the file work off the UI thread so the screen is not blocked while downloading.
            @Override
            public void run() {
                TravelDoorConstants constants = new TravelDoorConstants();
                localPath = constants.getPdfDirectory();
                File f = new File(localPath);
                if (!f.exists()) {
                    // Only the final directory level is created, so the parent path has to exist
                    // already.
                    f.mkdir();
                }
                pdfName = "KL.pdf";
                pdfUrl = ServerUrls.pdfUrl  + "/side_menu/" + pdfName;
                // localPath ends as the full file path, for example <PDF directory>/KL.pdf, but
                // nothing shown reads it afterwards.
                localPath = localPath + "/"  +pdfName;

                File file = new File(f, pdfName);
                try {
                    if(!file.exists()){
                        // If creating the file fails, the exception is logged and the download is
                        // still attempted.
                        file.createNewFile();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FileDownloader.downloadToFile(pdfUrl, file);
                // Opens the viewer only when the file has at least one byte; an empty file ends
                // the thread quietly.
                if (file.length() > 0) {
                    openPdf();
                }
            }
        };
        thread.start();

        // The page event is sent immediately, without waiting for the download thread.
        sendEvent("pages", TravelDoorConstants.screenPdfKualaLumpur, "");
    }

    @Override
    protected void onStart() {
        // The screen view is tracked before super.onStart runs.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        sendScreenView(TravelDoorConstants.screenPdfKualaLumpur);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
}
