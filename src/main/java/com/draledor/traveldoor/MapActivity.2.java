package com.draledor.traveldoor;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.bean.NearbyStoreBean;
import com.draledor.traveldoor.bean.Store2;
import com.draledor.traveldoor.filter.PopupMenu;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.navigation.SKNavigationListener;
import com.skobbler.ngx.positioner.SKCurrentPositionListener;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.versioning.SKMapUpdateListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapActivity extends SlideMenuTabActivity implements SensorEventListener, PopupMenu.OnItemSelectedListener, SKMapSurfaceListener, SKNavigationListener, SKCurrentPositionListener, SKRouteListener, SKMapUpdateListener
{
    public ArrayList<CategoryBean> storeList;

    private LocationManager locationManager;
    public HashMap<Integer, CategoryBean> categoryMap;

    private DataApplication dataApplication;

    private HashMap<String, Integer> annotationIdByCoord;
    private int annotationCounter;

    private ImageView guideImageA;
    private ImageView guideImageB;

    /* Guide Bubble Element */
    private RelativeLayout bubbleLayout;
    private RelativeLayout bubbleContent;
    private RelativeLayout.LayoutParams bubbleParams;
    private TextView bubbleTitle;
    private TextView bubbleMessage;
    private TextView bubbleBack;
    private TextView bubbleNext;
    private DisplayMetrics displayMetrics;

    private ArrayList<SKAnnotation> annotationList;
    private ArrayList<String> annotationCoordinates;

    private ArrayList<SKAnnotation> annotations;
    private HashMap<Integer, SKAnnotation> annotationsById;
    private HashMap<Integer, SKAnnotation> categoryMarkerAnnotations;
    private HashMap<String, String> categoryNameByKey;
    private HashMap<Integer, String> categoryNames;
    private HashMap<Integer, Store2> categoryStores;

    private SKAnnotation currentAnnotation;
    private SKAnnotationView pinAnnotationView;
    ArrayList<NearbyStoreBean> nearbyStores;
    private ImageView categoryBtn;
    private ImageView locationBtn;
    private RelativeLayout categoryPinLayout;

    private ImageView dropPinFront;
    private ImageView catPinFront;
    private ImageView favoriteImage;

    String downloadPath = TravelDoorConstants.getMapResDirectory() + "downloadeds/";
    private int pinIdBase;
    private int lastDisplayCategory;
    private boolean isSmallPin;
    private ImageView pinCategoryImage;
    private View overlayView;

    private ImageView dotOne;
    private ImageView dotTwo;
    private ImageView dotThree;
    private ImageView dotFour;
    private ImageView dotFive;

    private ArrayList<SKAnnotation> routeAnnotations;

    String[] guideTitles;
    String[] categoryLabels;
    int[] bubbleBounds;
    int[] arrowBounds;
    int[] guideTabShift;

    private RelativeLayout rootLayout;
    private int currentStep = 0;
    private boolean isWideBubble = false;

    private ImageView imageView;
    private TextView textView;

    private SKCoordinate favoriteCoordinate;

    private SKMapSurfaceView mapView;
    private Context context;
    private ImageView compassView;

    /*Local variable for Localize*/
    private static String language8;

    /**
     * Procedure to create pin map view
     */
    private void showCategoryPin(int categoryID, SKCoordinate location, int category)
    {
        categoryPinLayout = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pin_category_view, null, false);

        pinCategoryImage = (ImageView) categoryPinLayout.findViewById(R.id.pin_category_image);
        pinCategoryImage.setImageResource(categoryID);

        pinAnnotationView = new SKAnnotationView();
        pinAnnotationView.setView(categoryPinLayout);

        // Category pins take their ID from 300000 plus the category, so category 12 gets 300012.
        // Search annotations restart from 100000 and dropped pins from 400000, which keeps the
        // kinds in separate number ranges.
        currentAnnotation = createPin(location, 300000 + category, pinAnnotationView);
        onAnnotationSelected(currentAnnotation);
        // The map zooms and centers first, and then the pin is added with its pop-out animation.
        mapView.animateToZoomLevel(16f);
        mapView.centerMapOnPositionSmooth(location, 100);
        mapView.addAnnotation(currentAnnotation, SKAnimationSettings.ANIMATION_POP_OUT);
    }

    private boolean isTourCategory(String category)
    {
        // Matches both the Japanese and the English label, ignoring case.
        return category.equalsIgnoreCase(getResources().getString(R.string.top_optional_tour_jp))
            || category.equalsIgnoreCase(getResources().getString(R.string.top_optional_tour_en));
    }

    private int categoryPinResource(String category)
    {
        int drawable;
        // The first match wins, so the order of these branches matters. Some English names are
        // tested with contains, which is a case-sensitive substring test; the others use
        // equalsIgnoreCase. A name that matches no branch gets the "others" pin.
        if(category.equalsIgnoreCase(getResources().getString(R.string.cat_accommodation_en))
            || category.equalsIgnoreCase(getResources().getString(R.string.cat_accommodation_jp)))
        {
            drawable = isSmallPin ? R.drawable.pin_small_ca_ac : R.drawable.pin_ca_ac;
        }
        else if(category.contains(getResources().getString(R.string.cat_attraction_en))
            || category.equalsIgnoreCase(getResources().getString(R.string.cat_attraction_jp)))
        {
            drawable = isSmallPin ? R.drawable.pin_small_ca_to : R.drawable.pin_ca_to;
        }
        else if(category.contains(getResources().getString(R.string.cat_beauty_en))
            || category.contains(getResources().getString(R.string.cat_spa_en))
            || category.equalsIgnoreCase(getResources().getString(R.string.cat_beauty_jp)))
        {
            drawable = isSmallPin ? R.drawable.pin_small_ca_rel : R.drawable.pin_ca_rel;
        }
        else if(category.equalsIgnoreCase(getResources().getString(R.string.cat_entertainment_en))
            || category.equalsIgnoreCase(getResources().getString(R.string.cat_entertainment_jp)))
        {
            drawable = isSmallPin ? R.drawable.pin_small_ca_of : R.drawable.pin_ca_of;
        }
        else if(category.contains(getResources().getString(R.string.cat_restaurant_en))
            || category.equalsIgnoreCase(getResources().getString(R.string.cat_restaurant_jp)))
        {
            drawable = isSmallPin ? R.drawable.pin_small_ca_res : R.drawable.pin_ca_res;
        }
        else if(category.equalsIgnoreCase(getResources().getString(R.string.cat_shop_en))
            || category.equalsIgnoreCase(getResources().getString(R.string.cat_shop_jp)))
        {
            drawable = isSmallPin ? R.drawable.pin_small_ca_sh : R.drawable.pin_ca_sh;
        }
        else if(category.contains(getResources().getString(R.string.cat_tour_en))
            || category.equalsIgnoreCase(getResources().getString(R.string.cat_tour_jp)))
        {
            drawable = isSmallPin ? R.drawable.pin_small_ca_tour_package : R.drawable.pin_ca_tour_package;
        }
        else if(category.equalsIgnoreCase(getResources().getString(R.string.cat_transport_en))
            || category.equalsIgnoreCase(getResources().getString(R.string.cat_transport_jp)))
        {
            drawable = isSmallPin ? R.drawable.pin_small_ca_mrt : R.drawable.pin_ca_mrt;
        }
        else
        {
            drawable = isSmallPin ? R.drawable.pin_small_ca_others : R.drawable.pin_ca_others;
        }

        return drawable;
    }

    /**
     * Remove all pin annotations
     */
    private void clearPinAnnotations(boolean clearCache)
    {
        hideCallout();

        // Only annotationsById is checked for null, but categoryMarkerAnnotations is used below as
        // well. Any exception in this block is caught, which also skips the cache clearing and the
        // counter reset.
        if(null != annotationsById)
        {

            try
            {
                for(SKAnnotation att : annotationsById.values())
                {
                    mapView.deleteAnnotation(att.getUniqueID());
                }

                for(SKAnnotation c : categoryMarkerAnnotations.values())
                {
                    mapView.deleteAnnotation(c.getUniqueID());
                }

                // With clearCache false, the annotations leave the map but the maps keep them, so
                // refreshAnnotations can add the same objects back. With true, the maps are
                // nulled, and the null checks elsewhere read that as "no pins".
                if(clearCache)
                {
                    annotationsById.clear();
                    annotationsById = null;

                    categoryMarkerAnnotations.clear();
                    categoryMarkerAnnotations = null;

                    if(null != categoryStores)
                    {
                        categoryStores.clear();
                        categoryStores = null;
                    }

                    if(null != annotationIdByCoord)
                    {
                        annotationIdByCoord.clear();
                        annotationIdByCoord = null;
                    }

                    if(null != categoryNameByKey)
                    {
                        categoryNameByKey.clear();
                        categoryNameByKey = null;
                    }

                    if(null != categoryNames)
                    {
                        categoryNames.clear();
                        categoryNames = null;
                    }

                }

                // Reset status
                pinIdBase = 400000;
                lastDisplayCategory = -1;

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Remove the annotations of the annotation list
     */
    private void clearSearchAnnotations(boolean clearCache)
    {
        if(null != annotationList)
        {
            try
            {
                for(int i = 0; i < annotationList.size(); i++)
                {
                    mapView.deleteAnnotation(annotationList.get(i).getUniqueID());
                }

                if(clearCache)
                {
                    annotationList.clear();
                    annotationList = null;
                    // The coordinate list is nulled with annotationList, because
                    // refreshAnnotations recreates the two only as a pair.
                    annotationCoordinates = null;

                    // The search ID counter restarts only when the cache is dropped. Otherwise new
                    // search annotations keep counting up from the current value.
                    annotationCounter = 100000;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        }

    }

    /**
     * Show map guide
     *
     * @param step guide step to show
     */
    private void showGuideStep(int step)
    {
        // Clears the image resource only. The dots show their state through their backgrounds.
        dotFive.setImageResource(0);

        List<ObjectAnimator> leftToRightAnimations = new ArrayList<>();
        // Steps run from 0 to 5, and step 5 ends the guide. The arrays are read up to
        // arrowBounds[2], bubbleBounds[3] and guideTabShift[4]. All translations are absolute
        // offsets from the layout position, measured against index 0 of each array, so a step
        // never depends on how far the previous one moved.
        switch(step)
        {
        case 0:
            // show compass

            if(1 == currentStep)
            {
                // animation
                ObjectAnimator transBubble = ObjectAnimator.ofFloat(guideImageB, "translationX", 0);
                ObjectAnimator transXbubble = ObjectAnimator.ofFloat(bubbleLayout, "translationX", 0);

                leftToRightAnimations.add(transBubble);
                leftToRightAnimations.add(transXbubble);

                ObjectAnimator[] heightAnims = new ObjectAnimator[leftToRightAnimations.size()];
                heightAnims = leftToRightAnimations.toArray(heightAnims);

                AnimatorSet animSetXY = new AnimatorSet();

                animSetXY.playTogether(heightAnims);
                animSetXY.setDuration(500);
                animSetXY.start();

                transBubble.setDuration(500);
                transBubble.start();

            }

            categoryBtn.setVisibility(View.GONE);
            locationBtn.setVisibility(View.VISIBLE);
            bubbleBack.setTextColor(ContextCompat.getColor(context, R.color.grey));
            // show circle on the right
            dotOne.setBackgroundResource(R.drawable.circle_blue);
            dotTwo.setBackgroundResource(R.drawable.circle_empty);

            break;
        case 1:
            // show category

            // Bubble animation
            ObjectAnimator transborderLine = null;
            if(isWideBubble)
            {
                // The horizontal shift is the gap between two arrow positions. For example,
                // arrowBounds {40, 120} moves the bubble 80 px right.
                int distanceBorder = (arrowBounds[1] - arrowBounds[0]);
                transborderLine = ObjectAnimator.ofFloat(bubbleLayout, "translationX", distanceBorder);
            }

            if(0 == currentStep)
            {
                // Anchors the bubble above the category button before it slides over from the
                // compass step.
                bubbleParams.addRule(RelativeLayout.ABOVE, R.id.mapguide_category_btn);
                bubbleLayout.setLayoutParams(bubbleParams);

                // Guide Animation
                int distance = guideTabShift[1] - guideTabShift[0];
                ObjectAnimator transBubble = ObjectAnimator.ofFloat(guideImageB, "translationX", distance);

                if(isWideBubble)
                {
                    leftToRightAnimations.add(transBubble);
                    // transborderLine is non-null only when isWideBubble is true, and it is added
                    // only inside the matching branch.
                    leftToRightAnimations.add(transborderLine);

                    ObjectAnimator[] heightAnims = new ObjectAnimator[leftToRightAnimations.size()];
                    heightAnims = leftToRightAnimations.toArray(heightAnims);

                    AnimatorSet animSetXY = new AnimatorSet();

                    animSetXY.playTogether(heightAnims);
                    animSetXY.setDuration(500);
                    animSetXY.start();
                }
                else
                {
                    transBubble.setDuration(500);
                    transBubble.start();
                }

            }
            else
            {
                // Reset Bubble animation
                guideImageB.setVisibility(View.VISIBLE);
                guideImageA.setVisibility(View.GONE);

                ObjectAnimator transBubble = ObjectAnimator.ofFloat(bubbleLayout, "translationY", 0);

                if(isWideBubble)
                {

                    leftToRightAnimations.add(transBubble);
                    leftToRightAnimations.add(transborderLine);

                    ObjectAnimator[] heightAnims = new ObjectAnimator[leftToRightAnimations.size()];
                    heightAnims = leftToRightAnimations.toArray(heightAnims);

                    AnimatorSet animSetXY = new AnimatorSet();

                    animSetXY.playTogether(heightAnims);
                    animSetXY.setDuration(500);
                    animSetXY.start();

                }
                else
                {

                    transBubble.setDuration(500);
                    transBubble.start();
                }

            }

            locationBtn.setVisibility(View.GONE);
            dropPinFront.setVisibility(View.GONE);
            categoryBtn.setVisibility(View.VISIBLE);

            bubbleBack.setTextColor(ContextCompat.getColor(this, R.color.search_tab_blue));
            // show circle on the right

            dotOne.setBackgroundResource(R.drawable.circle_empty);
            dotTwo.setBackgroundResource(R.drawable.circle_blue);
            dotThree.setBackgroundResource(R.drawable.circle_empty);
            break;
        case 2:
            // show drop pin
            guideImageA.setVisibility(View.VISIBLE);
            guideImageB.setVisibility(View.GONE);

            ObjectAnimator transAowB = ObjectAnimator.ofFloat(guideImageA, "translationX", 0);
            int distanceX = arrowBounds[2] - arrowBounds[0];
            ObjectAnimator transXbubbleXY = ObjectAnimator.ofFloat(bubbleLayout, "translationX", distanceX);
            int distanceY = bubbleBounds[1] - bubbleBounds[0];
            ObjectAnimator transYbubbleXY = ObjectAnimator.ofFloat(bubbleLayout, "translationY", distanceY);

            leftToRightAnimations.add(transAowB);
            leftToRightAnimations.add(transXbubbleXY);
            leftToRightAnimations.add(transYbubbleXY);

            ObjectAnimator[] heightAnims = new ObjectAnimator[leftToRightAnimations.size()];
            heightAnims = leftToRightAnimations.toArray(heightAnims);

            AnimatorSet animSetXY = new AnimatorSet();

            animSetXY.playTogether(heightAnims);
            animSetXY.setDuration(500);
            animSetXY.start();

            // height set to 130dp
            ViewGroup.LayoutParams params = bubbleContent.getLayoutParams();
            // The height is converted from dp to pixels by screen density, so 130 dp at density
            // 2.0 gives 260 px. The cast truncates any fraction.
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, displayMetrics);
            bubbleContent.setLayoutParams(params);

            // set visibility drop pin
            categoryBtn.setVisibility(View.GONE);
            catPinFront.setVisibility(View.GONE);
            dropPinFront.setVisibility(View.VISIBLE);
            // show circle on the right
            dotTwo.setBackgroundResource(R.drawable.circle_empty);
            dotThree.setBackgroundResource(R.drawable.circle_blue);
            dotFour.setBackgroundResource(R.drawable.circle_empty);

            break;
        case 3:
            // show save pin
            int distanceA = guideTabShift[3] - guideTabShift[2];
            ObjectAnimator transA = ObjectAnimator.ofFloat(guideImageA, "translationX", distanceA);
            ObjectAnimator transXbubbleX = ObjectAnimator.ofFloat(bubbleLayout, "translationX", 0);
            int distanceXB = bubbleBounds[2] - bubbleBounds[0];
            ObjectAnimator transYbubble = ObjectAnimator.ofFloat(bubbleLayout, "translationY", distanceXB);

            leftToRightAnimations.add(transA);
            leftToRightAnimations.add(transXbubbleX);
            leftToRightAnimations.add(transYbubble);

            ObjectAnimator[] heightAnimA = new ObjectAnimator[leftToRightAnimations.size()];
            heightAnimA = leftToRightAnimations.toArray(heightAnimA);

            AnimatorSet animSetX = new AnimatorSet();

            animSetX.playTogether(heightAnimA);
            animSetX.setDuration(500);
            animSetX.start();

            // height increase to 150dp
            ViewGroup.LayoutParams paramsA = bubbleContent.getLayoutParams();
            paramsA.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, displayMetrics);
            bubbleContent.setLayoutParams(paramsA);
            // set visibility save pin
            dropPinFront.setVisibility(View.GONE);
            favoriteImage.setVisibility(View.GONE);
            catPinFront.setVisibility(View.VISIBLE);
            // update text button
            bubbleNext.setText(AppUtils.getLocalizedString(context, "mapguide_next_", language8));
            // show circle on the right
            dotThree.setBackgroundResource(R.drawable.circle_empty);
            dotFour.setBackgroundResource(R.drawable.circle_blue);
            dotFive.setBackgroundResource(R.drawable.circle_empty);

            break;
        case 4:

            // show favorite pin
            int distanceB = guideTabShift[4] - guideTabShift[2];
            ObjectAnimator transB = ObjectAnimator.ofFloat(guideImageA, "translationX", distanceB);
            int distanceYB = arrowBounds[1] - arrowBounds[0];
            ObjectAnimator transXbubbleY = ObjectAnimator.ofFloat(bubbleLayout, "translationX", distanceYB);
            int distanceYA = bubbleBounds[3] - bubbleBounds[0];
            ObjectAnimator transYbubbleYB = ObjectAnimator.ofFloat(bubbleLayout, "translationY", distanceYA);
            leftToRightAnimations.add(transB);
            leftToRightAnimations.add(transXbubbleY);
            leftToRightAnimations.add(transYbubbleYB);

            ObjectAnimator[] heightAnimB = new ObjectAnimator[leftToRightAnimations.size()];
            heightAnimB = leftToRightAnimations.toArray(heightAnimB);

            AnimatorSet animSetY = new AnimatorSet();

            animSetY.playTogether(heightAnimB);
            animSetY.setDuration(500);
            animSetY.start();

            // height decrease to 130dp
            ViewGroup.LayoutParams paramsB = bubbleContent.getLayoutParams();
            paramsB.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, displayMetrics);
            bubbleContent.setLayoutParams(paramsB);
            // set visibility favorite pin
            catPinFront.setVisibility(View.GONE);
            favoriteImage.setVisibility(View.VISIBLE);
            // update text button
            bubbleNext.setText(AppUtils.getLocalizedString(context, "mapguide_done_", language8));
            // show circle on the right
            dotFour.setBackgroundResource(R.drawable.circle_empty);
            dotFive.setBackgroundResource(R.drawable.circle_blue);
            break;
        case 5:
            // Stores 1 under this key before the overlay is removed. Step 5 has no title or
            // message, so the text update below is skipped.
            dataApplication.storeIntValue("ShowDialogPolicy_newMapRouting", 1);
            rootLayout.removeView(overlayView);

            break;
        }

        // guideTitles and categoryLabels need entries for indices 0 to 4.
        if(step < 5)
        {
            bubbleTitle.setText(guideTitles[step]);
            bubbleMessage.setText(categoryLabels[step]);
        }
        // Every case above reads currentStep as the step being left, to choose which way to
        // animate. It must only be updated here, after the switch.
        currentStep = step;
    }

    private void clearListAnnotations(boolean clearCache)
    {
        if(null != annotations)
        {
            try
            {
                for(int i = 0; i < annotations.size(); i++)
                {
                    mapView.deleteAnnotation(annotations.get(i).getUniqueID());
                }

                if(clearCache)
                {
                    // Unlike the other clear methods, this keeps the list object and only empties
                    // it, so later code can keep adding to it.
                    annotations.clear();
                }

                hideCallout();

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     *
     * @param clearPin whether the route is cleared too
     */
    private void clearAllAnnotations(boolean clearPin)
    {
        // Caches are always dropped here. clearPin only decides whether the route goes too.
        hideCallout();
        clearSearchAnnotations(true);
        clearPinAnnotations(true);
        if(clearPin)
        {
            clearRoute();
        }
    }

    /**
     * Update GPS button image
     *
     * @param state 0 without GPS signal, 1 for the blue button, otherwise the compass button
     * @return always true
     */
    private boolean updateGpsButton(int state)
    {
        // State 0 sets the white button even when locationManager is null. Other states change
        // nothing in that case.
        if(0 == state)
        {
            compassView.setBackground(AppUtils.getDrawableCompat(getResources(), R.drawable.gps_white_ripple, null));
        }
        else if(null != locationManager)
        {
            if(1 == state)
            {
                compassView.setBackground(AppUtils.getDrawableCompat(getResources(), R.drawable.gps_blue_ripple, null));
            }
            else
            {
                compassView.setBackground(AppUtils.getDrawableCompat(getResources(), R.drawable.gps_compass_ripple, null));
            }
        }
        return true;
    }

    /**
     * Pin drawable for the given category id
     *
     * @param category category id
     * @return drawable resource id
     */
    private int pinResourceFor(int category)
    {
        int drawable;
        // This default is returned when the category is missing from categoryMap and the fallback
        // by name also throws.
        drawable = isSmallPin ? R.drawable.pin_small_ca_others : R.drawable.pin_ca_others;
        try
        {
            String thumbnail = categoryMap.get(Integer.valueOf(category)).iconName;
            if(isSmallPin)
            {
                // An iconName x looks up the drawable "pin_small_x", or "pin_x" for full-size
                // pins. getIdentifier returns 0 when no drawable has that name.
                drawable = getResources().getIdentifier("pin_small_" + thumbnail, "drawable", getPackageName());
            }
            else
            {
                drawable = getResources().getIdentifier("pin_" + thumbnail, "drawable", getPackageName());
            }

            // No drawable with that name: use the pin for the category name
            if(0 == drawable)
            {
                drawable = categoryPinResource(categoryMap.get(category).name);
            }

        }
        catch(Exception e)
        {
            try
            {
                // Fall back to the pin for the category name
                drawable = categoryPinResource(categoryMap.get(category).name);

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            e.printStackTrace();

        }
        return drawable;
    }

    /**
     * Procedure to refresh map annotations
     */
    private void refreshAnnotations()
    {
        // Each annotation is deleted before it is added again, so the map does not hold
        // duplicates. The try is per item, so one failure does not stop the rest from being
        // redrawn.
        if(null != annotationList)
        {
            for(int i = 0; i < annotationList.size(); i++)
            {
                try
                {
                    mapView.deleteAnnotation(annotationList.get(i).getUniqueID());
                    mapView.addAnnotation(annotationList.get(i), SKAnimationSettings.ANIMATION_NONE);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        if(annotationsById != null)
        {
            for(Map.Entry<Integer, SKAnnotation> entry : annotationsById.entrySet())
            {
                try
                {
                    // This deletes by map key, so annotationsById must be keyed by each
                    // annotation's unique ID. Otherwise the old copy stays on the map and a second
                    // one is added.
                    mapView.deleteAnnotation(entry.getKey());
                    mapView.addAnnotation(entry.getValue(), SKAnimationSettings.ANIMATION_NONE);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }

            }
        }

        // The selected category pin is added without deleting it first.
        if(null != currentAnnotation)
        {
            mapView.addAnnotation(currentAnnotation, SKAnimationSettings.ANIMATION_NONE);
        }

        if(null != routeAnnotations)
        {
            for(int i = 0; i < routeAnnotations.size(); i++)
            {
                try
                {
                    mapView.deleteAnnotation(routeAnnotations.get(i).getUniqueID());
                    mapView.addAnnotation(routeAnnotations.get(i), SKAnimationSettings.ANIMATION_NONE);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }

            }
        }
        else
        {
            // The map recenters on the selected pin only when there is no route, so an existing
            // route view is not moved away.
            if(null != currentAnnotation)
            {
                onAnnotationSelected(currentAnnotation);

                mapView.animateToZoomLevel(16f);
                mapView.centerMapOnPositionSmooth(currentAnnotation.getLocation(), 100);
            }

        }

        // favoriteCoordinate is used once: it is shown, then set to null so the next refresh does
        // not add it again.
        if(null != favoriteCoordinate)
        {
            createPinView();
            // Both lists are created together so annotationCoordinates stays index-aligned with
            // annotationList. Each coordinate is stored as its toString form.
            if(null == annotationList)
            {
                annotationList = new ArrayList<>();
                annotationCoordinates = new ArrayList<>();
            }

            SKAnnotation annotation = createAnnotation(favoriteCoordinate);

            annotationCoordinates.add(favoriteCoordinate.toString());
            annotationList.add(annotation);

            mapView.centerMapOnPosition(favoriteCoordinate);
            mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_POP_OUT);
            favoriteCoordinate = null;
        }
    }
}
