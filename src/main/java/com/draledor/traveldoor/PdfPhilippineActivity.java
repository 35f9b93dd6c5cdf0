/*
 * Downloads one of two Philippine PDFs in the background and opens it in an external PDF viewer.
 * The stored "CurrentAppId" number decides the file: a match with
 * TravelDoorConstants.codeTwentyTwo gives cebu.pdf, and any other value gives manira.pdf. The
 * worker thread creates the PDF directory if needed, downloads the chosen file from the server's
 * side_menu path and calls openPdf unless the file is empty. openPdf rebuilds the path from
 * pdfName, so the thread has to set it first. Back returns to the current tab's activity in a
 * cleared task.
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

public class PdfPhilippineActivity extends TabBaseActivity {

    int pageNumber = 1;
    int pageIndex = 0;
    String pdfUrl = "";
    String localPath = "";
    String pdfName = "";

    private void initViews() {
        TextView pdfText = (TextView) findViewById(R.id.pdf_text);
        // Language code "001" shows the _jp title; every other code shows the _en title.
        if (app.getCodePreference("lan").equals("001")) {
            pdfText.setText(getText(R.string.pdf_philippine_title_jp));
        } else {
            pdfText.setText(getText(R.string.pdf_philippine_title_en));
        }

        ImageView backPdf = (ImageView) findViewById(R.id.pdf_back);
        backPdf.setOnClickListener(this);

        RelativeLayout pdfMenuBottom = (RelativeLayout)findViewById(R.id.driver_info_menu_bottom);
        // The shared pdf layout's bottom menu is not used here and is hidden.
        pdfMenuBottom.setVisibility(View.GONE);

    }

    /**
     * Called only from the download thread after a non-empty download, and builds a VIEW intent
     * for the file with the application/pdf type.
     */
    public void openPdf(){
        String fileName = pdfName;
        File file = new File(new TravelDoorConstants().getPdfDirectory() + "/" + fileName);

        Intent intent = new Intent(Intent.ACTION_VIEW).setType("application/pdf");
        Intent pdfIntent = new Intent();
        pdfIntent.setAction(android.content.Intent.ACTION_VIEW);

        // For example, "cebu.pdf" gives <PDF directory>/cebu.pdf.
        Uri uri = Uri.fromFile(file);
        pdfIntent.setDataAndType(uri, "application/pdf");
        try {
            // Fails when no viewer is installed or the file URI cannot be passed on.
            startActivity(pdfIntent);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to TopActivity when the tab's class name cannot be loaded. CLEAR_TASK with
     * NEW_TASK leaves only the started activity in the task, and the transition is suppressed.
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
        // Base-class click handling runs before this switch, which reacts only to pdf_back.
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
        // Assigned before initViews and before the thread starts, because both read preferences
        // through app.
        app = (DataApplication) getApplication();
        app.setReady(false);
        initViews();

        Thread thread = new Thread() {

            // Runs on a separate thread, so the download does not block the screen.
            @Override
            public void run() {
                TravelDoorConstants constants = new TravelDoorConstants();
                localPath = constants.getPdfDirectory();
                File f = new File(localPath);
                if (!f.exists()) {
                    // mkdir makes only the last directory, so its parent must already exist.
                    f.mkdir();
                }

                // For example, a stored id equal to codeTwentyTwo gives the URL ServerUrls.pdfUrl
                // + "/side_menu/cebu.pdf"; any other id, including one that was never stored,
                // takes the manira.pdf branch.
                if (app.getNumberPreference("CurrentAppId") == TravelDoorConstants.codeTwentyTwo) {
                    pdfName = "cebu.pdf";
                    pdfUrl = ServerUrls.pdfUrl + "/side_menu/" + pdfName;
                    localPath = localPath + "/" + pdfName;
                } else {
                    pdfName = "manira.pdf";
                    pdfUrl = ServerUrls.pdfUrl + "/side_menu/" + pdfName;
                    localPath = localPath + "/" + pdfName;
                }

                File file = new File(f, pdfName);
                try {
                    if(!file.exists()){
                        // A failed create is only logged, and the download below still runs.
                        file.createNewFile();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Blocks this worker thread until the download call returns.
                FileDownloader.downloadToFile(pdfUrl, file);
                // An empty file stops the thread here, so the viewer is started only when some
                // content was written.
                if (file.length() == 0) {
                    return;
                }
                openPdf();
            }
        };
        thread.start();

        // Sent as soon as the thread starts, without waiting for the download.
        sendEvent("pages", TravelDoorConstants.screenPdfPhilippine, "");
    }

    @Override
    protected void onStart() {
        // Analytics start and the screen view are reported before the superclass onStart.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        sendScreenView(TravelDoorConstants.screenPdfPhilippine);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
}
