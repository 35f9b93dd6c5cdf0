/*
 * Shows a request form for an optional tour and sends it as an email through a chooser of apps.
 * initViews localizes every label from the "lan" preference, reads the tour name and recipient
 * from the intent, and routes all controls to onClick. The date comes back from
 * FlightCalendarActivity under request code 12052. The visitor count is stepped with plus and
 * minus images and never drops below 1, and the email or telephone toggle sets emailSelected. On
 * send, the fields are checked in the order date, contact name, phone when telephone is chosen and
 * email when email is chosen, and only the first failure is shown.
 */
package com.draledor.traveldoor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.CommonHelper;
import com.draledor.traveldoor.utils.TravelDoorConstants;

public class OptionalTourEmailActivity extends SlideMenuTabActivity
{
	private TextView headerText;
	private TextView tourNameText;
	private TextView dateText;
	private TextView visitorLabel;
	private TextView visitorCountText;
	private TextView contactPreferenceText;
	private TextView notesText;
	private Button emailButton;
	private Button telephoneButton;
	
	private Button sendButton;
	private LinearLayout dateLayout;
	private EditText repNameEdit;
	private EditText repPhoneEdit;
	private EditText repEmailEdit;
	private ImageView visitorMinusView;
	private ImageView visitorPlusView;
	private ImageView backButton;
	
	/**
	 * Empty unless the "tour_name" extra is given; used in both the subject and the body.
	 */
	private String tourName = "";
	/**
	 * Recipient taken from the "mail_address" extra; empty if the extra is absent.
	 */
	private String mailAddress = "";
	/**
	 * Raw date string from the calendar result, put into the body unformatted.
	 */
	private String selectedDate = "";
	/**
	 * Starts at 1, the lowest value the minus button allows.
	 */
	private int visitorCount = 1;
	/**
	 * True means email is the contact method, so the email field must be valid and the phone may
	 * be empty; false requires a phone number instead.
	 */
	private boolean emailSelected = true;
	/**
	 * Set once in initViews from the language preference and used for alerts and date formatting.
	 */
	private boolean isJapanese = true;
	
	private void initViews()
	{
		backButton = (ImageView) findViewById(R.id.tour_form_back);
		headerText = (TextView) findViewById(R.id.tour_form_text);		
		tourNameText = (TextView) findViewById(R.id.optional_tour_name_text);
		dateText = (TextView) findViewById(R.id.optional_tour_date_text);
		visitorLabel = (TextView) findViewById(R.id.visitor_text);
		visitorCountText = (TextView) findViewById(R.id.no_of_visitor_text);
		contactPreferenceText = (TextView) findViewById(R.id.contact_preference_text);
		emailButton = (Button) findViewById(R.id.email_btn);
		telephoneButton = (Button) findViewById(R.id.telephone_btn);
		dateLayout = (LinearLayout) findViewById(R.id.optional_tour_date_linear);
		
		visitorMinusView = (ImageView) findViewById(R.id.visitor_minus_img);
		visitorPlusView = (ImageView) findViewById(R.id.visitor_plus_img);
		repNameEdit = (EditText) findViewById(R.id.rep_name_text);
		repPhoneEdit = (EditText) findViewById(R.id.rep_tel_text);
		repEmailEdit = (EditText) findViewById(R.id.rep_email_text);
		notesText = (TextView) findViewById(R.id.optional_tour_notes);
		sendButton=(Button) findViewById(R.id.send_email_btn);
		
		// A "lan" value of "001" selects the _jp resources, and any other value selects the _en
		// ones.
		if(app.getCodePreference("lan").equals("001"))
		{
			tourNameText.setText(getResources().getString(R.string.tour_form_header_jp));
			headerText.setText(getResources().getString(R.string.tour_form_header_jp));
			
			dateText.setHint(getResources().getString(R.string.tour_form_date_hint_jp));
			visitorLabel.setText(getResources().getString(R.string.tour_form_no_of_attendees_jp));
			contactPreferenceText.setText(getResources().getString(R.string.tour_form_contact_option_jp));
			
			emailButton.setText(getResources().getString(R.string.tour_form_via_email_jp));
			telephoneButton.setText(getResources().getString(R.string.tour_form_via_phone_jp));
			
			repNameEdit.setHint(getResources().getString(R.string.tour_form_rep_name_jp));
			repPhoneEdit.setHint(getResources().getString(R.string.tour_form_phone_no_jp));
			repEmailEdit.setHint(getResources().getString(R.string.tour_form_email_address_jp));
			
			notesText.setText(getResources().getString(R.string.tour_form_notes_jp));
			sendButton.setText(getResources().getString(R.string.tour_form_submit_jp));
			isJapanese = true;
		}
		else
		{
			tourNameText.setText(getResources().getString(R.string.tour_form_header_en));
			headerText.setText(getResources().getString(R.string.tour_form_header_en));
			
			dateText.setHint(getResources().getString(R.string.tour_form_date_hint_en));
			visitorLabel.setText(getResources().getString(R.string.tour_form_no_of_attendees_en));
			contactPreferenceText.setText(getResources().getString(R.string.tour_form_contact_option_en));
			
			emailButton.setText(getResources().getString(R.string.tour_form_via_email_en));
			telephoneButton.setText(getResources().getString(R.string.tour_form_via_phone_en));
			
			repNameEdit.setHint(getResources().getString(R.string.tour_form_rep_name_en));
			repPhoneEdit.setHint(getResources().getString(R.string.tour_form_phone_no_en));
			repEmailEdit.setHint(getResources().getString(R.string.tour_form_email_address_en));
			
			notesText.setText(getResources().getString(R.string.tour_form_notes_en));
			sendButton.setText(getResources().getString(R.string.tour_form_submit_en));
			isJapanese = false;
		}
		
		Intent intent = getIntent();
		
		// A given tour name replaces the header placeholder in tourNameText and turns it black
		// like other entered values.
		if (intent.hasExtra("tour_name"))
		{
			tourName = intent.getStringExtra("tour_name");
			tourNameText.setText(tourName);
			tourNameText.setTextColor(ContextCompat.getColor(this, R.color.black));
		}
		
		if (intent.hasExtra("mail_address"))
			mailAddress = intent.getStringExtra("mail_address");
		
		// Shows the starting count of 1.
		showVisitorCount(visitorCount);
		
		// The activity itself handles all these clicks in onClick.
		backButton.setOnClickListener(this);
		dateLayout.setOnClickListener(this);
		visitorMinusView.setOnClickListener(this);
		visitorPlusView.setOnClickListener(this);
		emailButton.setOnClickListener(this);
		telephoneButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		
		repEmailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() 
	    {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	        {
	        	boolean handled = false;
	        	
	            // Done, Search or a hardware Enter press on the email field submits through the
	            // send button, so the same validation runs.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || 
	            		(event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
	            {
	                sendButton.performClick();
	                handled = true;
	            }
	            return handled;
	        }
	    });
	}
	
	private void showVisitorCount(int count)
	{
		visitorCountText.setText(count + "");
	}
	
	private String getEmailSubject()
	{
		String subject = "";
		
		if (app.getCodePreference("lan").equals("001"))
			subject = (String) getText(R.string.tour_email_subject_jp);
		else
			subject = (String) getText(R.string.tour_email_subject_en);
		
		return subject;
	}
	
	private String buildEmailBody()
	{
		// Fills the localized body format with, in order, the tour name, the raw date, the visitor
		// count, the label of the chosen contact method, and the name, phone and email fields; the
		// format resource takes its arguments in that order.
		String body = "", contactOption = "";
		int stringResId;

		if (app.getCodePreference("lan").equals("001"))
		{
			stringResId = R.string.tour_email_body_jp;
			// The contact method is named by reusing the form's email or phone hint text.
			contactOption = emailSelected ? getResources().getString(R.string.tour_form_email_address_jp) : 
				getResources().getString(R.string.tour_form_phone_no_jp);
		}
		else
		{
			stringResId = R.string.tour_email_body_en;
			contactOption = emailSelected ? getResources().getString(R.string.tour_form_email_address_en) : 
				getResources().getString(R.string.tour_form_phone_no_en);
		}
		
		body = getResources().getString(stringResId, tourName, selectedDate, visitorCount, contactOption,
				repNameEdit.getText().toString(), repPhoneEdit.getText().toString(), repEmailEdit.getText().toString());
		
		return body;
	}

	public boolean isInvalidEmail(String target)
	{
		// True for null or empty text, or for any string that Patterns.EMAIL_ADDRESS does not
		// fully match.
		return TextUtils.isEmpty(target) || !Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
		case 12052:
			// Data is read only on RESULT_OK, so a cancelled calendar leaves the previous date and
			// its display untouched.
			if (resultCode == RESULT_OK)
			{
				selectedDate = data.getStringExtra("date");
				
				// Get the language setting to decide which way we display the date
				if (isJapanese)
					dateText.setText(CommonHelper.formatDateLocalized(selectedDate, this));
				else
					dateText.setText(CommonHelper.formatDateEnglish(selectedDate));
				
				dateText.setTextColor(ContextCompat.getColor(this, R.color.black));
			}
			
			break;
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		finish();
	}
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		
		switch (v.getId())
		{
		case R.id.tour_form_back:
			onBackPressed();
			break;
			
		case R.id.optional_tour_date_linear:
			// The TourForm extra goes to the calendar, whose "date" result comes back in
			// onActivityResult.
			Intent calendarIntent = new Intent(this, FlightCalendarActivity.class);
			calendarIntent.putExtra("TourForm", true);
			startActivityForResult(calendarIntent, 12052);
			break;
			
		case R.id.visitor_plus_img:
			// Leaving 1 turns the minus icon green to show it works again; there is no upper
			// limit.
			if (visitorCount == 1)
				visitorMinusView.setImageDrawable(getResources().getDrawable(R.drawable.hotel_btn_minus_green));
			
			visitorCount++;
			showVisitorCount(visitorCount);
			break;
			
		case R.id.visitor_minus_img:
			// At 1 the minus button does nothing, so the count never drops below 1; reaching 1
			// turns the icon grey.
			if (visitorCount == 1)
				break;
			
			visitorCount--;
			
			if (visitorCount == 1)
				visitorMinusView.setImageDrawable(getResources().getDrawable(R.drawable.hotel_btn_minus_grey));
			showVisitorCount(visitorCount);
			break;
			
		case R.id.email_btn:
			// Highlights email and clears the telephone button; only emailSelected affects
			// validation and the body.
			emailButton.setBackgroundResource(R.drawable.switch_blue_bg);
			emailButton.setTextColor(ContextCompat.getColor(this, R.color.white));
			telephoneButton.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
			telephoneButton.setTextColor(ContextCompat.getColor(this, R.color.black));
			emailSelected = true;
			break;
			
		case R.id.telephone_btn:
			// Mirror of the email case, selecting telephone as the contact method.
			telephoneButton.setBackgroundResource(R.drawable.switch_blue_bg);
			telephoneButton.setTextColor(ContextCompat.getColor(this, R.color.white));
			emailButton.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
			emailButton.setTextColor(ContextCompat.getColor(this, R.color.black));
			emailSelected = false;
			break;
		case R.id.send_email_btn:

			// A hint does not count as text, so this stays empty until a calendar result sets the
			// date.
			if (dateText.getText().toString().length() <= 0) // Check if the user sets the date of the tour
			{
				if (isJapanese)
					CommonHelper.showMessageDialog(getResources().getString(R.string.tour_form_alert_no_date_jp), this, app);
				else
					CommonHelper.showMessageDialog(getResources().getString(R.string.tour_form_alert_no_date_en), this, app);
			}
			else if (repNameEdit.getText().toString().length() <= 0)
			{
				if (isJapanese)
					CommonHelper.showMessageDialog(getResources().getString(R.string.tour_form_alert_no_contact_person_jp), this, app);
				else
					CommonHelper.showMessageDialog(getResources().getString(R.string.tour_form_alert_no_contact_person_en), this, app);
			}
			else if (!emailSelected && repPhoneEdit.getText().toString().length() <= 0) // Check if the telephone field is empty if it is selected
			{
				if (isJapanese)
					CommonHelper.showMessageDialog(getResources().getString(R.string.tour_form_alert_no_telephone_jp), this, app);
				else
					CommonHelper.showMessageDialog(getResources().getString(R.string.tour_form_alert_no_telephone_en), this, app);
			}
			else
			{
				String emailAddress = repEmailEdit.getText().toString();
				
				// Check if the email field is empty or invalid if it is selected
				if (emailSelected && (emailAddress.length() <= 0 || isInvalidEmail(emailAddress)))
				{
					if (isJapanese)
						CommonHelper.showMessageDialog(getResources().getString(R.string.tour_form_alert_incorrect_email_jp), this, app);
					else
						CommonHelper.showMessageDialog(getResources().getString(R.string.tour_form_alert_incorrect_email_en), this, app);
				}
				else
				{
					String subject = getEmailSubject();
					String body = buildEmailBody();
					// The message/rfc822 type asks for apps that handle mail messages. The
					// recipient is mailAddress, a fixed address gets a blind copy, and the subject
					// is the localized subject, a space and the tour name; with no tour name it is
					// just the subject and a trailing space.
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					// Chooser title starts as the Japanese text and is replaced with the English
					// one when "lan" is not "001".
					String strSendCode = getResources().getString(R.string.tour_form_sending_option_jp);
					
					if (!app.getCodePreference("lan").equals("001"))
						strSendCode = getResources().getString(R.string.tour_form_sending_option_en);
						
					intent.setType("message/rfc822");
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {mailAddress});
					intent.putExtra(android.content.Intent.EXTRA_BCC, new String[] {"optionaltour@company.example"});
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject + " " + tourName);
					intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
					startActivity(Intent.createChooser(intent, strSendCode));
				}
			}
			
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up its views.
		setContentView(R.layout.optional_tour_email);
		
		initViews();
		
		sendEvent("pages", TravelDoorConstants.screenOptionalTourEmail, "");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onStart()
	{
		// Reports the screen start to analytics and tracks the screen before the superclass start.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		trackScreen(TravelDoorConstants.screenOptionalTourEmail);
		
		super.onStart();
	}
	
	@Override
	protected void onStop() 
	{
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
}
