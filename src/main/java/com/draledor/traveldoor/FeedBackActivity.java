/*
 * Runs a six-page feedback survey and uploads the chosen answers. Each page shows one question
 * with up to eight tappable answer rows. The submit button appends the selected answer's text to
 * the colon-separated answerChain, then either moves to the next page or, on the last page, splits
 * the chain into answers and starts SubmitFeedbackTask. Submitting needs a nonzero Account_ID;
 * without one, LoginTravelDoorActivity opens, and a successful return runs PointLoadTask to fetch
 * and show the account's points. Every visible text comes from Japanese resources when the "lan"
 * preference equals "001", otherwise from English ones.
 */
package com.draledor.traveldoor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.draledor.traveldoor.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

/**
 * A single onClick serves every tappable view and dispatches on view ID; initViews registers this
 * activity as the listener for the answer rows, previous, submit, back and login views.
 */
public class FeedBackActivity extends Activity implements View.OnClickListener{
	private ScrollView scrollView;
	/**
	 * answerNText is the label inside answerLayoutN for N from 1 to 8; selection styling and
	 * resource lookups rely on that pairing by index.
	 */
	private TextView	    feedbackText,		feedbackTitle, 		
							pageNumText,		loginText,
							questionText,		
							answer1Text,		answer2Text,		answer3Text,	answer4Text, 
							answer5Text,		answer6Text,		answer7Text,	answer8Text,
							previousText, 		submitText;
	
	private RelativeLayout 	noticeLayout, 		answerLayout1,		answerLayout2,	answerLayout3, 	answerLayout4,
							answerLayout5,		answerLayout6,		answerLayout7,	answerLayout8;

	private ImageView back, btLogin;

	private DataApplication appData;
	/**
	 * Point count shown in loginText; loadSavedPoints sets it from the stored PointAfterLogin
	 * value, or 0 when none is stored.
	 */
	private int points = 0;
	private Context context;
	/**
	 * Filled by collectAnswers just before an upload and handed to SubmitFeedbackTask as the same
	 * list object, so clearing it after a failed upload also empties the task's list and lets a
	 * retry start from empty.
	 */
	private ArrayList<String> answers;
	
	/**
	 * Shared by both background tasks: each onPreExecute replaces it with a new dialog, and that
	 * task's post step dismisses it.
	 */
	private ProgressDialog progressDialog;
	
	private final int firstPage = 1;
	/**
	 * Request code for every login launch in this class; onActivityResult handles it as case 2.
	 */
	private final int loginRequestCode = 2;
	private final int totalPages = 6;
	/**
	 * Ranges from firstPage to totalPages; the set*Questions methods reset any other value to 1.
	 */
	private int currentPage = 1;
	/**
	 * 0 means no answer is selected; 1 to 8 is the tapped row, which is also the answer number
	 * used in the resource names built by currentAnswerText.
	 */
	private int selectedAnswer = 0;
	/**
	 * Holds the answer texts confirmed on earlier pages, joined by ':', so on page n it has n-1
	 * entries; for example, after answering "A" and "B" on pages 1 and 2 it is "A:B".
	 */
	private String answerChain = "";
	
	
	// collect answers
	public String uploadFeedback(String appId, String gaId, String userId, ArrayList<String> answers) {
		// Blocking network call that returns the server's response body, "" when the response has
		// no entity, or a fixed error sentence when the request fails; SubmitFeedbackTask calls it
		// from doInBackground so it stays off the main thread.
		String result = "";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ServerUrls.feedbackUrl);
		try {
			// The request is multipart with four text fields: app, user_id, google_analytics_id
			// and answer.
			MultipartEntity params = new MultipartEntity();

			params.addPart("app", new StringBody(appId));
			params.addPart("user_id", new StringBody(userId));
			params.addPart("google_analytics_id", new StringBody(gaId));

			JSONArray dataArray = null;
			try {
				// Each answer becomes one JSON string element, so answers "A" and "B" are sent in
				// the answer field as ["A","B"].
				dataArray = new JSONArray();
				int index = 0;
				while(index < answers.size()) {
					dataArray.put(answers.get(index));
					index++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i("FeedbackActivity","DataArray to Server: "+dataArray.toString());
			params.addPart("answer", new StringBody(dataArray.toString()));
			httppost.setEntity(params);
			// A ClientProtocolException or IOException from this call or from reading the body
			// lands in the catches below and becomes the error sentence.
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity httpEntity = response.getEntity();
			if (httpEntity != null) {
				result = AppUtils.readStream(httpEntity.getContent());
				Log.i("Read from server", result);
			}

		} catch (ClientProtocolException e) {
			// SubmitFeedbackTask.showThanksAndFinish compares results against this exact text, so
			// both places must change together.
			result = "you must check internet or server again";
		} catch (IOException e) {
			result = "you must check internet or server again";
		} 
		return result;
	}

	/**
	 * Expects answerChain to hold at least six ':'-separated entries, one per page; fewer throws
	 * ArrayIndexOutOfBoundsException, and entries beyond the sixth are dropped. An answer text
	 * containing ':' would split into two entries and shift later answers.
	 */
	public void collectAnswers() {
		String[] answerChainArray = answerChain.split(":");
		answers.add(answerChainArray[0]);
		answers.add(answerChainArray[1]);
		answers.add(answerChainArray[2]);
		answers.add(answerChainArray[3]);
		answers.add(answerChainArray[4]);
		answers.add(answerChainArray[5]);
	}


	/**
	 * Needs appData assigned and the layout set, because it reads preferences and looks up views.
	 */
	private void initViews(){
		// set login button
		btLogin = (ImageView) findViewById(R.id.feedback_btnlogin);
		btLogin.setOnClickListener(this);
		loginText = (TextView) findViewById(R.id.feedback_text_login);
		// refreshLoginUI touches only btLogin and loginText, which are found just above, so this
		// call must stay after those two lookups.
		if (appData.getIntPreference("Account_ID") != 0) {
			refreshLoginUI();
		}
		
		scrollView = (ScrollView) findViewById(R.id.feedback_scroll);
		noticeLayout = (RelativeLayout) findViewById(R.id.notice);
		answerLayout1 = (RelativeLayout) findViewById(R.id.answer_relative1);
		answerLayout2 = (RelativeLayout) findViewById(R.id.answer_relative2);
		answerLayout3 = (RelativeLayout) findViewById(R.id.answer_relative3);
		answerLayout4 = (RelativeLayout) findViewById(R.id.answer_relative4);
		answerLayout5 = (RelativeLayout) findViewById(R.id.answer_relative5);
		answerLayout6 = (RelativeLayout) findViewById(R.id.answer_relative6);
		answerLayout7 = (RelativeLayout) findViewById(R.id.answer_relative7);
		answerLayout8 = (RelativeLayout) findViewById(R.id.answer_relative8);

		back = (ImageView) findViewById(R.id.feedback_back);
		
		feedbackText = (TextView) findViewById(R.id.feedback_text);
		feedbackTitle = (TextView) findViewById(R.id.feedback_title);
		questionText = (TextView) findViewById(R.id.question_text);
		answer1Text = (TextView) findViewById(R.id.answer1);
		answer2Text = (TextView) findViewById(R.id.answer2);
		answer3Text = (TextView) findViewById(R.id.answer3);
		answer4Text = (TextView) findViewById(R.id.answer4);
		answer5Text = (TextView) findViewById(R.id.answer5);
		answer6Text = (TextView) findViewById(R.id.answer6);
		answer7Text = (TextView) findViewById(R.id.answer7);
		answer8Text = (TextView) findViewById(R.id.answer8);
		pageNumText = (TextView) findViewById(R.id.page_num_text);
		previousText = (TextView) findViewById(R.id.previous_text);
		submitText = (TextView) findViewById(R.id.submit_text);

		// Each answer row is clickable as a whole; onClick identifies it by the row's layout ID,
		// not by the label's ID.
		answerLayout1.setOnClickListener(this);
		answerLayout2.setOnClickListener(this);
		answerLayout3.setOnClickListener(this);
		answerLayout4.setOnClickListener(this);
		answerLayout5.setOnClickListener(this);
		answerLayout6.setOnClickListener(this);
		answerLayout7.setOnClickListener(this);
		answerLayout8.setOnClickListener(this);
		previousText.setOnClickListener(this);
		submitText.setOnClickListener(this);
		back.setOnClickListener(this);

		// These three labels are set once here; the submit label and the question texts change per
		// page in showPage.
		if (appData.getCodePreference("lan").equals("001")) {
			feedbackText.setText(getText(R.string.info_content_feedback_title_jp));
			feedbackTitle.setText(getText(R.string.info_content_feedback_header_jp));
			previousText.setText(getText(R.string.info_content_feedback_submit_previous_jp));
		} else {
			feedbackText.setText(getText(R.string.info_content_feedback_title_en));
			feedbackTitle.setText(getText(R.string.info_content_feedback_header_en));
			previousText.setText(getText(R.string.info_content_feedback_submit_previous_en));
		}
	}
	
	/* 

           ------- CORE FUNCTION BELOW ---------                                 

	*/
	

	// Show current page of questions
	private void showPage() {
		// All rows are made visible first because the set*Questions methods only hide rows;
		// without this step, rows hidden on a shorter page would stay hidden on a longer one.
		showAllAnswers();
		resetAnswerColors();
		// Clearing the selection means no choice carries over between pages, and
		// updateSubmitVisibility below then hides submit until a new row is tapped.
		selectedAnswer = 0;

		// On the last page the submit label reads as a final submit; on other pages it reads as
		// next.
		if(appData.getCodePreference("lan").equals("001")) {
			if(currentPage == totalPages)
				submitText.setText(getText(R.string.info_content_feedback_submit_jp));
			else
				submitText.setText(getText(R.string.info_content_feedback_submit_next_jp));
			setJapaneseQuestions();
		} else {
			if(currentPage == totalPages)
				submitText.setText(getText(R.string.info_content_feedback_submit_en));
			else
				submitText.setText(getText(R.string.info_content_feedback_submit_next_en));
			setEnglishQuestions();
		}

		// Previous appears only after page 1, so the previous branch in onClick never takes
		// currentPage below firstPage.
		if(currentPage > firstPage) 
			previousText.setVisibility(View.VISIBLE);
		else 
			previousText.setVisibility(View.GONE);

		updateSubmitVisibility();
		// Shows the position, for example "3 / 6" on the third page.
		pageNumText.setText(currentPage + " / " + totalPages);
		// Scrolls back to the top so a new question is not shown from the previous page's scroll
		// position.
		scrollView.smoothScrollTo(0,0);
		Log.i("FeedbackAcitivty", "Page:"+currentPage+" \nCurrent Feedback: "+answerChain);
	}
	


	/*

          ----- LANGUAGE FUNCTIONS BELOW ----- 

	 */

	private void setJapaneseQuestions() {
		// Each case fills the question and answer labels for its page and hides the unused rows:
		// pages 1 and 4 show five answers, page 2 six, page 3 eight, page 5 four and page 6 seven.
		// Hiding depends on showAllAnswers having run first.
		switch(currentPage) {
		case 1:
			questionText.setText(getText(R.string.info_content_feedback_question1_jp));
			answer1Text.setText(getText(R.string.info_content_feedback_survey_1_1_jp));
			answer2Text.setText(getText(R.string.info_content_feedback_survey_1_2_jp));
			answer3Text.setText(getText(R.string.info_content_feedback_survey_1_3_jp));
			answer4Text.setText(getText(R.string.info_content_feedback_survey_1_4_jp));
			answer5Text.setText(getText(R.string.info_content_feedback_survey_1_5_jp));
			answerLayout6.setVisibility(View.GONE);
			answerLayout7.setVisibility(View.GONE);
			answerLayout8.setVisibility(View.GONE);
			break;
		case 2:
			questionText.setText(getText(R.string.info_content_feedback_question2_jp));
			answer1Text.setText(getText(R.string.info_content_feedback_survey_2_1_jp));
			answer2Text.setText(getText(R.string.info_content_feedback_survey_2_2_jp));
			answer3Text.setText(getText(R.string.info_content_feedback_survey_2_3_jp));
			answer4Text.setText(getText(R.string.info_content_feedback_survey_2_4_jp));
			answer5Text.setText(getText(R.string.info_content_feedback_survey_2_5_jp));
			answer6Text.setText(getText(R.string.info_content_feedback_survey_2_6_jp));
			answerLayout7.setVisibility(View.GONE);
			answerLayout8.setVisibility(View.GONE);
			break;
		case 3:
			questionText.setText(getText(R.string.info_content_feedback_question3_jp));
			answer1Text.setText(getText(R.string.info_content_feedback_survey_3_1_jp));
			answer2Text.setText(getText(R.string.info_content_feedback_survey_3_2_jp));
			answer3Text.setText(getText(R.string.info_content_feedback_survey_3_3_jp));
			answer4Text.setText(getText(R.string.info_content_feedback_survey_3_4_jp));
			answer5Text.setText(getText(R.string.info_content_feedback_survey_3_5_jp));
			answer6Text.setText(getText(R.string.info_content_feedback_survey_3_6_jp));
			answer7Text.setText(getText(R.string.info_content_feedback_survey_3_7_jp));
			answer8Text.setText(getText(R.string.info_content_feedback_survey_3_8_jp));
			break;
		case 4:
			questionText.setText(getText(R.string.info_content_feedback_question4_jp));
			answer1Text.setText(getText(R.string.info_content_feedback_survey_4_1_jp));
			answer2Text.setText(getText(R.string.info_content_feedback_survey_4_2_jp));
			answer3Text.setText(getText(R.string.info_content_feedback_survey_4_3_jp));
			answer4Text.setText(getText(R.string.info_content_feedback_survey_4_4_jp));
			answer5Text.setText(getText(R.string.info_content_feedback_survey_4_5_jp));
			answerLayout6.setVisibility(View.GONE);
			answerLayout7.setVisibility(View.GONE);
			answerLayout8.setVisibility(View.GONE);
			break;
		case 5:
			questionText.setText(getText(R.string.info_content_feedback_question5_jp));
			answer1Text.setText(getText(R.string.info_content_feedback_survey_5_1_jp));
			answer2Text.setText(getText(R.string.info_content_feedback_survey_5_2_jp));
			answer3Text.setText(getText(R.string.info_content_feedback_survey_5_3_jp));
			answer4Text.setText(getText(R.string.info_content_feedback_survey_5_4_jp));
			answerLayout5.setVisibility(View.GONE);
			answerLayout6.setVisibility(View.GONE);
			answerLayout7.setVisibility(View.GONE);
			answerLayout8.setVisibility(View.GONE);
			break;
		case 6: 
			questionText.setText(getText(R.string.info_content_feedback_question6_jp));
			answer1Text.setText(getText(R.string.info_content_feedback_survey_6_1_jp));
			answer2Text.setText(getText(R.string.info_content_feedback_survey_6_2_jp));
			answer3Text.setText(getText(R.string.info_content_feedback_survey_6_3_jp));
			answer4Text.setText(getText(R.string.info_content_feedback_survey_6_4_jp));
			answer5Text.setText(getText(R.string.info_content_feedback_survey_6_5_jp));
			answer6Text.setText(getText(R.string.info_content_feedback_survey_6_6_jp));
			answer7Text.setText(getText(R.string.info_content_feedback_survey_6_7_jp));
			answerLayout8.setVisibility(View.GONE);
			break;
		// An out-of-range page falls back to page 1 and fills it by calling this method again; the
		// page counter set later in showPage then reads 1.
		default:
			currentPage = 1;
			setJapaneseQuestions();
			break;
		}
	}

	/**
	 * English counterpart of setJapaneseQuestions with the same row hiding per page, except that
	 * page 5 shows five answers here rather than four.
	 */
	private void setEnglishQuestions() {
		switch(currentPage) {
		case 1:
			questionText.setText(getText(R.string.info_content_feedback_question1_en));
			answer1Text.setText(getText(R.string.info_content_feedback_survey_1_1_en));
			answer2Text.setText(getText(R.string.info_content_feedback_survey_1_2_en));
			answer3Text.setText(getText(R.string.info_content_feedback_survey_1_3_en));
			answer4Text.setText(getText(R.string.info_content_feedback_survey_1_4_en));
			answer5Text.setText(getText(R.string.info_content_feedback_survey_1_5_en));
			answerLayout6.setVisibility(View.GONE);
			answerLayout7.setVisibility(View.GONE);
			answerLayout8.setVisibility(View.GONE);
			break;
		case 2:
			questionText.setText(getText(R.string.info_content_feedback_question2_en));
			answer1Text.setText(getText(R.string.info_content_feedback_survey_2_1_en));
			answer2Text.setText(getText(R.string.info_content_feedback_survey_2_2_en));
			answer3Text.setText(getText(R.string.info_content_feedback_survey_2_3_en));
			answer4Text.setText(getText(R.string.info_content_feedback_survey_2_4_en));
			answer5Text.setText(getText(R.string.info_content_feedback_survey_2_5_en));
			answer6Text.setText(getText(R.string.info_content_feedback_survey_2_6_en));
			answerLayout7.setVisibility(View.GONE);
			answerLayout8.setVisibility(View.GONE);
			break;
		case 3:
			questionText.setText(getText(R.string.info_content_feedback_question3_en));
			answer1Text.setText(getText(R.string.info_content_feedback_survey_3_1_en));
			answer2Text.setText(getText(R.string.info_content_feedback_survey_3_2_en));
			answer3Text.setText(getText(R.string.info_content_feedback_survey_3_3_en));
			answer4Text.setText(getText(R.string.info_content_feedback_survey_3_4_en));
			answer5Text.setText(getText(R.string.info_content_feedback_survey_3_5_en));
			answer6Text.setText(getText(R.string.info_content_feedback_survey_3_6_en));
			answer7Text.setText(getText(R.string.info_content_feedback_survey_3_7_en));
			answer8Text.setText(getText(R.string.info_content_feedback_survey_3_8_en));
			break;
		case 4:
			questionText.setText(getText(R.string.info_content_feedback_question4_en));
			answer1Text.setText(getText(R.string.info_content_feedback_survey_4_1_en));
			answer2Text.setText(getText(R.string.info_content_feedback_survey_4_2_en));
			answer3Text.setText(getText(R.string.info_content_feedback_survey_4_3_en));
			answer4Text.setText(getText(R.string.info_content_feedback_survey_4_4_en));
			answer5Text.setText(getText(R.string.info_content_feedback_survey_4_5_en));
			answerLayout6.setVisibility(View.GONE);
			answerLayout7.setVisibility(View.GONE);
			answerLayout8.setVisibility(View.GONE);
			break;
		case 5:
			questionText.setText(getText(R.string.info_content_feedback_question5_en));
			answer1Text.setText(getText(R.string.info_content_feedback_survey_5_1_en));
			answer2Text.setText(getText(R.string.info_content_feedback_survey_5_2_en));
			answer3Text.setText(getText(R.string.info_content_feedback_survey_5_3_en));
			answer4Text.setText(getText(R.string.info_content_feedback_survey_5_4_en));
			answer5Text.setText(getText(R.string.info_content_feedback_survey_5_5_en));
			answerLayout6.setVisibility(View.GONE);
			answerLayout7.setVisibility(View.GONE);
			answerLayout8.setVisibility(View.GONE);
			break;
		case 6: 
			questionText.setText(getText(R.string.info_content_feedback_question6_en));
			answer1Text.setText(getText(R.string.info_content_feedback_survey_6_1_en));
			answer2Text.setText(getText(R.string.info_content_feedback_survey_6_2_en));
			answer3Text.setText(getText(R.string.info_content_feedback_survey_6_3_en));
			answer4Text.setText(getText(R.string.info_content_feedback_survey_6_4_en));
			answer5Text.setText(getText(R.string.info_content_feedback_survey_6_5_en));
			answer6Text.setText(getText(R.string.info_content_feedback_survey_6_6_en));
			answer7Text.setText(getText(R.string.info_content_feedback_survey_6_7_en));
			answerLayout8.setVisibility(View.GONE);
			break;
		// Same fallback to page 1 as the Japanese version.
		default:
			currentPage = 1;
			setEnglishQuestions();
			break;
		}
	}
	
	/*

	  ----- ANSWER STYLE FUNCTIONS BELOW -----

	 */

	private void showAllAnswers() {
		// Restores all eight rows; the set*Questions methods then hide the ones the page does not
		// use.
		answerLayout1.setVisibility(View.VISIBLE);
		answerLayout2.setVisibility(View.VISIBLE);
		answerLayout3.setVisibility(View.VISIBLE);
		answerLayout4.setVisibility(View.VISIBLE);
		answerLayout5.setVisibility(View.VISIBLE);
		answerLayout6.setVisibility(View.VISIBLE);
		answerLayout7.setVisibility(View.VISIBLE);
		answerLayout8.setVisibility(View.VISIBLE);
	}

	/**
	 * Applies the unselected style, a white background with grey text, to every row; onClick then
	 * gives only the chosen row the default_red background and white text.
	 */
	private void resetAnswerColors() {
		answerLayout1.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
		answer1Text.setTextColor(ContextCompat.getColor(this, R.color.text_grey));

		answerLayout2.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
		answer2Text.setTextColor(ContextCompat.getColor(this, R.color.text_grey));

		answerLayout3.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
		answer3Text.setTextColor(ContextCompat.getColor(this, R.color.text_grey));

		answerLayout4.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
		answer4Text.setTextColor(ContextCompat.getColor(this, R.color.text_grey));

		answerLayout5.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
		answer5Text.setTextColor(ContextCompat.getColor(this, R.color.text_grey));

		answerLayout6.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
		answer6Text.setTextColor(ContextCompat.getColor(this, R.color.text_grey));

		answerLayout7.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
		answer7Text.setTextColor(ContextCompat.getColor(this, R.color.text_grey));

		answerLayout8.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
		answer8Text.setTextColor(ContextCompat.getColor(this, R.color.text_grey));
	}

	// Show submit text if answer is selected
	private void updateSubmitVisibility() {
		// Keeps submit reachable only with a selection; the submit branch in onClick also checks
		// selectedAnswer, so both guards hold.
		if(selectedAnswer == 0) submitText.setVisibility(View.GONE);	
		else submitText.setVisibility(View.VISIBLE);
	}

	// Return the text of the selected answer on the current page
	private String currentAnswerText() {
		// Builds the resource name from the page and the answer, for example page 3 answer 2 in
		// English gives info_content_feedback_survey_3_2_en; this matches the resources
		// set*Questions shows, so the stored text is the text the user saw. A name with no
		// resource gives identifier 0, and getText then throws Resources.NotFoundException.
		if(appData.getCodePreference("lan").equals("001")) 
			return (String)getText(getResources().getIdentifier("info_content_feedback_survey_"+currentPage+"_"+selectedAnswer+"_jp", "string", getPackageName()));
		else 
			return (String)getText(getResources().getIdentifier("info_content_feedback_survey_"+currentPage+"_"+selectedAnswer+"_en", "string", getPackageName()));
	}

	/*
	
	 ---- LOGIN FUNCTIONS BELOW ----

	  */

	private void showLoginPrompt() {
		// Each time the prompt opens it increments the visit counter stored in appData.
		int visitFrequency = appData.getVisitFrequency();
		appData.setVisitFrequency(visitFrequency + 1);

		String alertMessage,alertPositive,alertNegative;
		if (appData.getCodePreference("lan").equals("001")) {
			alertMessage = (String) getText(R.string.info_content_feedback_facebook_alert_jp);
			alertPositive = (String) getText(R.string.add_comment_alert_positive_jp);
			alertNegative = (String) getText(R.string.add_comment_alert_negative_jp);
		} else {
			alertMessage = (String) getText(R.string.info_content_feedback_facebook_alert_en);
			alertPositive = (String) getText(R.string.add_comment_alert_positive_en);
			alertNegative = (String) getText(R.string.add_comment_alert_negative_en);
		}

		// Declining closes the whole screen and accepting opens login, so a user who is not logged
		// in cannot stay on the survey without choosing.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(alertMessage);
		alertDialog.setPositiveButton(alertPositive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// Sets the review flag in appData before the login screen opens.
				appData.setReviewFlag(1);
				try {
					Intent accountIntent = new Intent();
					accountIntent.setClass(getApplication(), LoginTravelDoorActivity.class);
					// The result comes back to onActivityResult as loginRequestCode.
					startActivityForResult(accountIntent, loginRequestCode);
				} catch (Exception e) {
					e.printStackTrace();
					
					// Uses the context field, the activity itself, because inside this listener
					// this refers to the anonymous listener.
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		    		alertDialog.setMessage("Cannot load page!").setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
		    					public void onClick(DialogInterface dialog, int id) {
		    						dialog.cancel();
		    					}
		    				});
		    		alertDialog.show();
					 
				}
			}
		});
		alertDialog.setNegativeButton(alertNegative, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				finish();
			}
		});
		// Not cancelable, so back or an outside tap cannot dismiss it without an answer.
		alertDialog.setCancelable(false);
		AlertDialog alert = alertDialog.create();
		alert.show();

	}
	
	/**
	 * Raw AsyncTask: the argument given to execute is ignored, and the account ID is read from
	 * preferences inside fetchPoints.
	 */
	private class PointLoadTask extends AsyncTask {
		protected String fetchPoints(String... accId) {
			// The accId parameter is not used; the stored Account_ID, turned into a string,
			// decides whose points are fetched.
			return AppUtils.fetchUserPoints(appData.getIntPreference("Account_ID") + "");
		}
		
		protected void applyPoints(String result) {
			System.out.println("page = " +result);
			// The server response is parsed by AppUtils.getRemainingPoints and stored under
			// PointAfterLogin, so loadSavedPoints in refreshLoginUI shows the new value right
			// away.
			int remainingPoint = AppUtils.getRemainingPoints(result);
			appData.putIntValue("PointAfterLogin", remainingPoint);
			refreshLoginUI();
			// Dismisses the dialog created in onPreExecute, which runs on the main thread like
			// this step.
			progressDialog.dismiss();
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			return fetchPoints();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			applyPoints((String) result);
		}
		
		@Override
		protected void onPreExecute() {
			// Shows a localized loading message, built from the general_loading_ key and the
			// language code plus "...", while points are fetched.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(AppUtils.getLocalizedString(context, "general_loading_", appData.getCodePreference("lan")) + "...");
			progressDialog.show();
		}
	}
	
	/**
	 * Uploads the answers off the main thread, then either thanks the user and closes the screen
	 * or undoes the last answer so the last page can be submitted again.
	 */
	private class SubmitFeedbackTask extends AsyncTask {
		private String accountId;
		private String appId;
		private ArrayList<String> answerList;
		
		public SubmitFeedbackTask(String applicationId, String accId, ArrayList<String> answerList) {
			this.appId = applicationId;
			this.accountId = accId;
			this.answerList = answerList;
		}
		
		protected String sendFeedback(String... nothing) {
			// Passes the main analytics tracking ID as gaId, alongside the application and account
			// IDs given to the constructor.
			return uploadFeedback(appId, TravelDoorConstants.analyticsTrackingIdMain, accountId, answerList);
		}
		
		/**
		 * The thanks toast and finish happen for any result except the error text from
		 * uploadFeedback, which is shown instead while the screen stays open for another try.
		 */
		protected void showThanksAndFinish(String result) {
			if("you must check internet or server again".equals(result)) {
				progressDialog.dismiss();
				// Emptying the list stops the next collectAnswers from adding six more entries on
				// top of the failed set.
				answers.clear();
				// Drops the last-page answer appended just before submitting; for example
				// "A:B:C:D:E:F" becomes "A:B:C:D:E", so the next submit appends it again and the
				// chain has six entries once more.
				answerChain = answerChain.substring(0, Math.max(0, answerChain.lastIndexOf(":")));
				Toast.makeText(FeedBackActivity.this, AppUtils.getLocalizedString(context, "slide_network_alert_", appData.getCodePreference("lan")), Toast.LENGTH_SHORT).show();
				return;
			}
			if(appData.getCodePreference("lan").equals("001")) 
				Toast.makeText(FeedBackActivity.this, getResources().getString(R.string.info_content_feedback_thanks_jp), Toast.LENGTH_SHORT).show();
			else 
				Toast.makeText(FeedBackActivity.this, getResources().getString(R.string.info_content_feedback_thanks_en), Toast.LENGTH_SHORT).show();
			// On success the dialog is dismissed and the activity finishes, so no later page or
			// answer state is used.
			progressDialog.dismiss();
			finish();
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			return sendFeedback();
		}
		
		@Override
		protected void onPostExecute(Object result) {
			showThanksAndFinish((String) result);
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(AppUtils.getLocalizedString(context, "general_loading_", appData.getCodePreference("lan")) + "...");
			progressDialog.show();
		}
	}
	
	/**
	 * Switches the login button to its logged-in image and shows the saved points with the
	 * localized label, for example 120 points gives the label followed by "120 pt".
	 */
	public void refreshLoginUI() {
		btLogin.setBackgroundResource(R.drawable.facebook_blank);
		// Must run before the label is built, because the label reads the points field that this
		// call sets.
		loadSavedPoints();
		if (appData.getCodePreference("lan").equals("001")) {
			loginText.setText(getResources().getString(R.string.current_point_jp) + points + " pt");
		} else {
			loginText.setText(getResources().getString(R.string.current_point_en) + points + " pt");
		}
	}
	
	public void loadSavedPoints() {
		// -1 means no points were stored; that case shows 0 rather than -1.
		if(appData.getIntPreferenceOrMinusOne("PointAfterLogin") != -1) 
			points = appData.getIntPreferenceOrMinusOne("PointAfterLogin");
		else 
			points = 0;
	}

	/*
	
	------ ACTIVITY LIFECYCLE FUNCTIONS BELOW ------

	*/

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches on the request code; any code other than 1 or 2 is ignored.
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1: 
		{
			if (resultCode == RESULT_OK) {
				// A successful result for request code 1 submits straight away, using the same
				// steps as the last-page submit in onClick.
				collectAnswers();
				new SubmitFeedbackTask(Integer.toString(appData.getNumberPreference("CurrentAppId")), 
									   Integer.toString(appData.getIntPreference("Account_ID")),
									   answers).execute("");
			}
			return;
		}
		// Matches loginRequestCode. After a successful login the notice is hidden and points are
		// fetched for the new account. A logout also returns RESULT_OK, with Account_ID left at 0.
		case 2: 
		{
			if (resultCode == RESULT_OK && appData.getIntPreference("Account_ID") != 0) {
				// Hides the notice that onCreate shows when no points are stored; PointLoadTask
				// then stores and displays them.
				noticeLayout.setVisibility(View.GONE);
				new PointLoadTask().execute("");
			}
			return;
		}
		}
	}
	
	// Dismiss on back pressed without feedback upload
	public void onBackPressed() {
		// Closes the survey without saving or uploading; answers in progress are lost.
		finish();
	}

	public void onClick(View v) {
		// Each branch returns, so only one action runs per click.
		switch(v.getId()){
		case R.id.feedback_back:
			onBackPressed();
			return;
		case R.id.feedback_btnlogin:
			// login
			if (appData.getIntPreference("Account_ID") == 0) {
				// Login here
				startActivityForResult(new Intent(this, LoginTravelDoorActivity.class), loginRequestCode);
			} else {
				
				// A logged-in user who taps the login button gets a logout confirmation instead.
				String facebookLogout,facebookLogoutOk,facebookLogoutCancel;
				
				if (appData.getCodePreference("lan").equals("001")) {
					facebookLogout = (String) getText(R.string.facebook_logout_confirm_jp);
					facebookLogoutOk = (String) getText(R.string.facebook_logout_ok_jp);
					facebookLogoutCancel = (String) getText(R.string.facebook_logout_cancel_jp);
				} else {
					facebookLogout = (String) getText(R.string.facebook_logout_confirm_en);
					facebookLogoutOk = (String) getText(R.string.facebook_logout_ok_en);
					facebookLogoutCancel = (String) getText(R.string.facebook_logout_cancel_en);
				}
				AlertDialog.Builder logoutDialog = new AlertDialog.Builder(context);

				logoutDialog.setMessage(facebookLogout).setPositiveButton(facebookLogoutOk, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Account_ID is cleared before the login screen opens;
								// onActivityResult then checks it, so a return with no new login
								// leaves the notice and point fetch untouched.
								appData.putIntPreference("Account_ID", 0);

								// go to the login screen
								Intent nextIntent = new Intent(FeedBackActivity.this, LoginTravelDoorActivity.class);
								nextIntent.putExtra("logout", 1);
								startActivityForResult(nextIntent, loginRequestCode);
								// Clears the points label and restores the logged-out button
								// image, the reverse of refreshLoginUI.
								loginText.setText("");
								btLogin.setBackgroundResource(R.drawable.facebook_small_login);
							}
				}).setNegativeButton(facebookLogoutCancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				logoutDialog.show();
			}
			return;	
		
		// choosing answer 1
		case R.id.answer_relative1:
			// Tapping the selected row again deselects it; tapping another row resets every row
			// and then highlights only the new one, so at most one row is highlighted. Rows 2 to 8
			// below follow the same pattern.
			if(selectedAnswer == 1) {
				// second press reset color
				selectedAnswer = 0;
				answerLayout1.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
				answer1Text.setTextColor(ContextCompat.getColor(this, R.color.text_grey));
			} else {
				selectedAnswer = 1;
				resetAnswerColors();
				answerLayout1.setBackgroundColor(ContextCompat.getColor(this, R.color.default_red));
				answer1Text.setTextColor(ContextCompat.getColor(this, R.color.white));
			}
			// Called after every selection change so submit appears exactly when selectedAnswer is
			// nonzero.
			updateSubmitVisibility();
			return;
		// choosing answer 2
		case R.id.answer_relative2:
			if(selectedAnswer == 2) {
				selectedAnswer = 0;
				answerLayout2.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
				answer2Text.setTextColor(ContextCompat.getColor(this, R.color.text_grey));

			} else {
				selectedAnswer = 2;
				resetAnswerColors();
				answerLayout2.setBackgroundColor(ContextCompat.getColor(this, R.color.default_red));
				answer2Text.setTextColor(ContextCompat.getColor(this, R.color.white));
			}
			updateSubmitVisibility();
			return;
		// choosing answer 3
		case R.id.answer_relative3:
			if(selectedAnswer == 3) {
				selectedAnswer = 0;
				answerLayout3.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
				answer3Text.setTextColor(ContextCompat.getColor(this, R.color.text_grey));
			} else {
				selectedAnswer = 3;
				resetAnswerColors();
				answerLayout3.setBackgroundColor(ContextCompat.getColor(this, R.color.default_red));
				answer3Text.setTextColor(ContextCompat.getColor(this, R.color.white));
			}
			updateSubmitVisibility();
			return;
		// choosing answer 4
		case R.id.answer_relative4:
			if(selectedAnswer == 4) {
				selectedAnswer = 0;
				answerLayout4.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
				answer4Text.setTextColor(ContextCompat.getColor(this, R.color.text_grey));
			} else {
				selectedAnswer = 4;
				resetAnswerColors();
				answerLayout4.setBackgroundColor(ContextCompat.getColor(this, R.color.default_red));
				answer4Text.setTextColor(ContextCompat.getColor(this, R.color.white));
			}
			updateSubmitVisibility();
			return;
			// choosing answer 5
		case R.id.answer_relative5:
			if(selectedAnswer == 5) {
				selectedAnswer = 0;
				answerLayout5.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
				answer5Text.setTextColor(ContextCompat.getColor(this, R.color.text_grey));
			} else {
				selectedAnswer = 5;
				resetAnswerColors();
				answerLayout5.setBackgroundColor(ContextCompat.getColor(this, R.color.default_red));
				answer5Text.setTextColor(ContextCompat.getColor(this, R.color.white));
			}
			updateSubmitVisibility();
			return;
			// choosing answer 6
		case R.id.answer_relative6:
			if(selectedAnswer == 6) {
				selectedAnswer = 0;
				answerLayout6.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
				answer6Text.setTextColor(ContextCompat.getColor(this, R.color.text_grey));
			} else {
				selectedAnswer = 6;
				resetAnswerColors();
				answerLayout6.setBackgroundColor(ContextCompat.getColor(this, R.color.default_red));
				answer6Text.setTextColor(ContextCompat.getColor(this, R.color.white));
			}
			updateSubmitVisibility();
			return;
			// choosing answer 7
		case R.id.answer_relative7:
			if(selectedAnswer == 7) {
				selectedAnswer = 0;
				answerLayout7.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
				answer7Text.setTextColor(ContextCompat.getColor(this, R.color.text_grey));
			} else {
				selectedAnswer = 7;
				resetAnswerColors();
				answerLayout7.setBackgroundColor(ContextCompat.getColor(this, R.color.default_red));
				answer7Text.setTextColor(ContextCompat.getColor(this, R.color.white));
			}
			updateSubmitVisibility();
			return;
			// choosing answer 8
		case R.id.answer_relative8:
			if(selectedAnswer == 8) {
				selectedAnswer = 0;
				answerLayout8.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
				answer8Text.setTextColor(ContextCompat.getColor(this, R.color.text_grey));
			} else {
				selectedAnswer = 8;
				resetAnswerColors();
				answerLayout8.setBackgroundColor(ContextCompat.getColor(this, R.color.default_red));
				answer8Text.setTextColor(ContextCompat.getColor(this, R.color.white));
			}
			updateSubmitVisibility();
			return;
			// Changing page to previous with saved feedback
		case R.id.previous_text:
			// Rebuilds the chain without its last entry, for example "A:B:C" becomes "A:B"; an
			// empty chain splits into one empty entry, so the loop adds nothing and the chain
			// stays "".
			String[] answerArray = answerChain.split(":");
			String newAnswerChain = "";
			int j = 0;
			while(j < answerArray.length-1) {
				if(newAnswerChain.equals(""))
					newAnswerChain = answerArray[j];
				else 
					newAnswerChain += (":" + answerArray[j]); //add the remaining answer except the last one
				j++;
			}
			answerChain = newAnswerChain;
			// The entry dropped above is the answer to the page being returned to, which showPage
			// then shows with no selection, so it must be chosen again.
			currentPage--;
			showPage();
			return;
			
			// changing page to next page with saved feedback
		case R.id.submit_text:
			// Nothing happens without a selection, which matches submit being hidden in that
			// state.
			if(selectedAnswer != 0) {
				// check login
				if (appData.getIntPreference("Account_ID") == 0) { // Not yet login
					// Login here
					startActivityForResult(new Intent(this, LoginTravelDoorActivity.class), loginRequestCode);
					// The current answer is not appended before login, and the selection stays on
					// screen, so after returning the user taps submit again to record it.
					return;
				} else { // login
					// The first entry is stored without a leading ':', so splitting later yields
					// exactly one entry per page.
					if(answerChain.equals(""))
						answerChain = currentAnswerText();
					else
						answerChain += (":" + currentAnswerText());
					
					// On the last page the chain now has six entries, which is what collectAnswers
					// reads.
					if(currentPage == totalPages) {
						// Last page: submit all answers to the server
						collectAnswers();
						new SubmitFeedbackTask(Integer.toString(appData.getNumberPreference("CurrentAppId")), 
												Integer.toString(appData.getIntPreference("Account_ID")),
												answers).execute("");
					} else {
						// move to next page
						currentPage++;
						// showPage clears the selection and shows the next question.
						showPage();
					}
				}
			}
			
			return;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, as Android requires window features to be requested
		// before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		// appData and context are assigned before initViews and showPage, which read preferences
		// and build dialogs with them.
		appData = (DataApplication) getApplication();
		context = this;
		// Created once; collectAnswers fills it and the failure path of SubmitFeedbackTask clears
		// it.
		answers = new ArrayList<String>();
		
		initViews();
			
		// Starts at page 1 because currentPage is initialized to firstPage.
		showPage();

		// With no stored points, the points label is cleared and the notice is shown; a later
		// successful login hides it again.
		if(appData.getIntPreferenceOrMinusOne("PointAfterLogin") == -1) {
			loginText.setText("");
			noticeLayout.setVisibility(View.VISIBLE);
		}
		
		// A user who is not logged in gets the login prompt on entry, before answering any
		// question.
		if (appData.getIntPreference("Account_ID") == 0) { // Not yet login
			showLoginPrompt();
		}

		// Google Analytics page event
		AppUtils apputil = new AppUtils();
		// Records a page event for the feedback screen through AppUtils.
		apputil.trackEvent(context, "pages", TravelDoorConstants.screenFeedback, "", appData);
	}
	
	@Override
	protected void onStart() {
		// Paired with reportActivityStop in onStop so Google Analytics sees when the screen
		// becomes visible and when it stops.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		
		AppUtils apputil = new AppUtils();
		apputil.trackScreen(context, TravelDoorConstants.screenFeedback, appData);
		super.onStart();
   }
	    
	@Override
	protected void onStop() {
		// Ends the analytics activity report started in onStart.
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    super.onStop();
	}

}
