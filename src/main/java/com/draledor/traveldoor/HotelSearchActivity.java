/*
 * Runs the hotel search form: location, check-in and check-out dates, room and guest counters, and
 * a search button. onClick sends each counter change and the missing-location alert as a message
 * code (0 to 4) to a Handler, which updates the counters and their button icons. The location
 * name, ID and dates live in the shared DataApplication object app, which the location and
 * calendar screens write to. onResume re-reads them through refreshSearchValues, so the form picks
 * up changes when the user comes back. The room and guest counts stay in this activity until the
 * search button copies them into app and opens the results screen.
 */
package com.draledor.traveldoor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.CommonHelper;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HotelSearchActivity extends SlideMenuTabActivity {

    private ImageView backImage, currencyImage, roomMinusImage, roomPlusImage, guestMinusImage, guestPlusImage;
    private LinearLayout searchButton;
    private RelativeLayout nameRelative, checkinRelative, checkoutRelative;
    /**
     * Both counts start at 1, which is also the lowest value the decrement handlers allow.
     * maxRooms and maxGuests are the upper limits.
     */
    private int roomCount = 1, guestCount = 1;
    private int maxRooms = 5, maxGuests = 10;
    private TextView titleText, nameText, checkinText, checkoutText, roomText, guestText, roomCountText, guestCountText, searchText;

    /**
     * Message codes: 0 and 1 lower and raise the room count, 2 and 3 lower and raise the guest
     * count, and 4 shows the missing-location alert. Returning false also lets the Handler's own
     * handleMessage run.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            String message;
            switch (msg.what) {
                case 0: {
                    // Room Decrement
                    if (roomCount != 1) {
                        roomCount--;
                        roomCountText.setText(roomCount + "");

                        if (roomCount == 1)
                            roomMinusImage.setImageDrawable(getResources().getDrawable(R.drawable.hotel_btn_minus_grey));
                        if (roomCount == maxRooms - 1)
                            roomPlusImage.setImageDrawable(getResources().getDrawable(R.drawable.hotel_btn_plus_green));
                    }
                    break;
                }
                case 1: {
                    // Room Increment
                    if (roomCount < maxRooms) {
                        roomCount++;
                        roomCountText.setText(roomCount + "");

                        if (roomCount > 1)
                            roomMinusImage.setImageDrawable(getResources().getDrawable(R.drawable.hotel_btn_minus_green));
                        if (roomCount >= maxRooms)
                            roomPlusImage.setImageDrawable(getResources().getDrawable(R.drawable.hotel_btn_plus_grey));
                    }
                    break;
                }
                case 2: {
                    // Guest Decrement
                    if (guestCount != 1) {
                        guestCount--;
                        guestCountText.setText(guestCount + "");

                        if (guestCount == 1)
                            guestMinusImage.setImageDrawable(getResources().getDrawable(R.drawable.hotel_btn_minus_grey));
                        if (guestCount == maxGuests - 1)
                            guestPlusImage.setImageDrawable(getResources().getDrawable(R.drawable.hotel_btn_plus_green));
                    }
                    break;
                }
                case 3: {
                    // Guest Increment
                    if (guestCount < maxGuests) {
                        guestCount++;
                        guestCountText.setText(guestCount + "");

                        if (guestCount > 1)
                            guestMinusImage.setImageDrawable(getResources().getDrawable(R.drawable.hotel_btn_minus_green));
                        if (guestCount >= maxGuests)
                            guestPlusImage.setImageDrawable(getResources().getDrawable(R.drawable.hotel_btn_plus_grey));
                    }
                    break;
                }
                case 4: {
                    // Alert Dialog!
                    message = getResources().getString(R.string.hotel_search_missing_hotel_location_alert_en);

                    if (app.getCodePreference("lan").equals("001"))
                        message = getResources().getString(R.string.hotel_search_missing_hotel_location_alert_jp);

                    CommonHelper.showMessageDialog(message, HotelSearchActivity.this, app);
                    break;
                }
            }
            return false;
        }
    });

    /**
     * Binds views and click targets and sets the static labels once. Values that other screens can
     * change are refreshed in refreshSearchValues from onResume.
     */
    private void initViews() {
        titleText = (TextView) findViewById(R.id.hotel_title_text);
        backImage = (ImageView) findViewById(R.id.hotel_search_back);
        currencyImage = (ImageView) findViewById(R.id.currency_icon);
        nameRelative = (RelativeLayout) findViewById(R.id.hotel_name_relative);
        checkinRelative = (RelativeLayout) findViewById(R.id.hotel_checkin_relative);
        checkoutRelative = (RelativeLayout) findViewById(R.id.hotel_checkout_relative);
        nameText = (TextView) findViewById(R.id.hotel_name_text);
        checkinText = (TextView) findViewById(R.id.hotel_checkin_text);
        checkoutText = (TextView) findViewById(R.id.hotel_checkout_text);

        roomMinusImage = (ImageView) findViewById(R.id.hotel_room_minus_img);
        roomPlusImage = (ImageView) findViewById(R.id.hotel_room_plus_img);
        guestMinusImage = (ImageView) findViewById(R.id.hotel_guest_minus_img);
        guestPlusImage = (ImageView) findViewById(R.id.hotel_guest_plus_img);
        roomText = (TextView) findViewById(R.id.hotel_room_text);
        guestText = (TextView) findViewById(R.id.hotel_guest_text);
        roomCountText = (TextView) findViewById(R.id.hotel_no_room_text);
        guestCountText = (TextView) findViewById(R.id.hotel_no_guest_text);

        searchButton = (LinearLayout) findViewById(R.id.hotel_search_btn);
        searchText = (TextView) findViewById(R.id.search_text);

        backImage.setOnClickListener(this);
        currencyImage.setOnClickListener(this);
        nameRelative.setOnClickListener(this);
        checkinRelative.setOnClickListener(this);
        checkoutRelative.setOnClickListener(this);

        roomMinusImage.setOnClickListener(this);
        roomPlusImage.setOnClickListener(this);
        guestMinusImage.setOnClickListener(this);
        guestPlusImage.setOnClickListener(this);

        searchButton.setOnClickListener(this);

        // The default currency icon comes from the layout. It is replaced only when the theme is
        // not red.
        if (!AppUtils.isThemeRed(getResources()))
            currencyImage.setImageDrawable(getResources().getDrawable(R.drawable.flight_ticket_set_condition_currency_oem));

        // These are placeholder labels. refreshSearchValues later overwrites the name and date
        // labels with stored values when there are any.
        if (app.getCodePreference("lan").equals("001")) {
            titleText.setText(getText(R.string.hotel_search_title_jp));
            nameText.setText(getText(R.string.hotel_search_name_location_jp));
            checkinText.setText(getText(R.string.hotel_search_checkin_jp));
            checkoutText.setText(getText(R.string.hotel_search_checkout_jp));
            roomText.setText(getText(R.string.hotel_search_rooms_jp));
            guestText.setText(getText(R.string.hotel_search_guests_jp));
            searchText.setText(getText(R.string.search_hint_jp));
        } else {
            titleText.setText(getText(R.string.hotel_search_title_en));
            nameText.setText(getText(R.string.hotel_search_name_location_en));
            checkinText.setText(getText(R.string.hotel_search_checkin_en));
            checkoutText.setText(getText(R.string.hotel_search_checkout_en));
            roomText.setText(getText(R.string.hotel_search_rooms_en));
            guestText.setText(getText(R.string.hotel_search_guests_en));
            searchText.setText(getText(R.string.search_hint_en));
        }
    }

    /**
     * Runs on every onResume, so choices made on the location and calendar screens appear when the
     * user returns.
     */
    private void refreshSearchValues() {
        roomCountText.setText(roomCount + "");
        guestCountText.setText(guestCount + "");

        // Search Location Name
        if (app.getHotelSearchName().length() > 0) {
            nameText.setText(app.getHotelSearchName());
            nameText.setTextColor(ContextCompat.getColor(this, R.color.black));
        }

        // Check the Checkin/Checkout date range
        final Calendar calendar = Calendar.getInstance();
        final Date currentDate = calendar.getTime();
        // The pattern comes from the instance field dateFormatPattern, and the same format is used
        // to write default dates back to app.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);    // Enforced hotel date format (yyyy-MM-dd)
        // Stored dates are shown only if both are non-empty and CommonHelper.isNotBefore accepts
        // the check-in against today. If not, both dates are reset below.
        if (app.getHotelCheckinDate().length() > 0 && app.getHotelCheckoutDate().length() > 0
                && CommonHelper.isNotBefore(app.getHotelCheckinDate(), currentDate, dateFormat)) {
            // Show the stored checkin/checkout dates
            if (app.getCodePreference("lan").equals("001")) {
                checkinText.setText(CommonHelper.formatDateLocalized(app.getHotelCheckinDate(), this));
                checkoutText.setText(CommonHelper.formatDateLocalized(app.getHotelCheckoutDate(), this));
            } else {
                checkinText.setText(CommonHelper.formatDateEnglish(app.getHotelCheckinDate()));
                checkoutText.setText(CommonHelper.formatDateEnglish(app.getHotelCheckoutDate()));
            }
        } else {
            // Set today and tomorrow as generic default start value
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            final Date tomorrowDate = calendar.getTime();

            final String today = dateFormat.format(currentDate);
            final String tomorrow = dateFormat.format(tomorrowDate);

            // The defaults are written back to app so that the calendar screen and the search use
            // the same dates shown here.
            app.setHotelCheckinDate(today);
            app.setHotelCheckoutDate(tomorrow);
            if (app.getCodePreference("lan").equals("001")) {
                checkinText.setText(CommonHelper.formatDateLocalized(today, this));
                checkoutText.setText(CommonHelper.formatDateLocalized(tomorrow, this));
            } else {
                checkinText.setText(CommonHelper.formatDateEnglish(today));
                checkoutText.setText(CommonHelper.formatDateEnglish(tomorrow));
            }
        }
        // Both branches leave real dates in the labels, so both are colored black.
        checkinText.setTextColor(ContextCompat.getColor(this, R.color.black));
        checkoutText.setTextColor(ContextCompat.getColor(this, R.color.black));
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity directly, without calling the superclass method.
        HotelSearchActivity.this.finish();
    }

    @Override
    public void onClick(View v) {
        // The superclass handler runs first, for every click, before the ID switch below.
        super.onClick(v);

        switch (v.getId()) {

            case R.id.hotel_search_back:
                onBackPressed();
                break;
            case R.id.currency_icon:
                startActivity(new Intent(getApplicationContext(), FlightCurrencyActivity.class));
                break;
            case R.id.hotel_name_relative:
                startActivity(new Intent(getApplicationContext(), HotelLocationSearchActivity.class));
                break;
            // Check-in and check-out open the same calendar screen with the "Hotel" flag and both
            // current dates, so either row can change the whole range.
            case R.id.hotel_checkin_relative: {
                final Intent intent = new Intent(getApplicationContext(), FlightCalendarActivity.class);
                intent.putExtra("Hotel", true);
                intent.putExtra("startDate", app.getHotelCheckinDate());
                intent.putExtra("endDate", app.getHotelCheckoutDate());
                startActivity(intent);
                break;
            }
            case R.id.hotel_checkout_relative: {
                final Intent intent = new Intent(getApplicationContext(), FlightCalendarActivity.class);
                intent.putExtra("Hotel", true);
                intent.putExtra("startDate", app.getHotelCheckinDate());
                intent.putExtra("endDate", app.getHotelCheckoutDate());
                startActivity(intent);
                break;
            }

            case R.id.hotel_room_plus_img:
                handler.sendEmptyMessage(1);
                break;
            case R.id.hotel_room_minus_img:
                handler.sendEmptyMessage(0);
                break;
            case R.id.hotel_guest_plus_img:
                handler.sendEmptyMessage(3);
                break;
            case R.id.hotel_guest_minus_img:
                handler.sendEmptyMessage(2);
                break;

            case R.id.hotel_search_btn:
                // A search needs both a location name and a location ID. Otherwise message 4 shows
                // the missing-location alert.
                if (app.getHotelSearchName().length() > 0 && app.getHotelSearchId().length() > 0) {
                    if (!AppUtils.isNetworkAvailable(this)) {
                        CommonHelper.showNetworkAlert(this, app);
                    } else {
                        // Save room/guest count search values
                        app.setHotelRoom(roomCount);
                        app.setHotelGuest(guestCount);
                        startActivity(new Intent(this, HotelSearchResultActivity.class));
                    }
                } else {
                    handler.sendEmptyMessage(4);
                }

            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hotel_search);

        // Assigned before initViews, which reads the language preference through app.
        app = (DataApplication) this.getApplication();
        // The counters are drawn in refreshSearchValues, not here, so they appear from onResume.
        app.setReady(false);

        initViews();

        sendEvent("pages", TravelDoorConstants.screenHotelSearchMain, "");
    }

    @Override
    public void onResume() {
        super.onResume();
        // app is read again here because refreshSearchValues reads the search state from it.
        app = (DataApplication) this.getApplication();

        refreshSearchValues();
    }

    @Override
    protected void onStart() {
        // Analytics start reporting and the screen tracking happen before super.onStart. onStop
        // reports the stop in the same way.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        trackScreen(TravelDoorConstants.screenHotelSearchMain);
        super.onStart();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * An instance field, set before onCreate runs, so it is ready when refreshSearchValues builds its
     * SimpleDateFormat.
     */
    public final String dateFormatPattern = "yyyy-MM-dd";
}
