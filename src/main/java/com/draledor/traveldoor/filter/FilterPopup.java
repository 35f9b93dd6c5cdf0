/*
 * Shows a full-screen, dimmed popup that lists filter choices added with addItem and reports the
 * chosen TreeNode to a FilterListener. The constructor reads the screen size, inflates the layout
 * and places a tip arrow and content box below a search filter bar, based on level. show builds
 * the list adapter. For level 1, tapping an item that has children slides the list container left
 * by listWidth to reveal a second list of those children, with a back row that slides it back. A
 * selection, or a tap on the content view itself, dismisses the popup, and addItem must run at
 * least once before show.
 */
package com.draledor.traveldoor.filter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draledor.island.R;

import java.util.ArrayList;
import java.util.List;

public class FilterPopup {

	private View contentView;
	private Context context;
	
	/**
	 * Column index the popup hangs under; it sets the tip arrow's horizontal position, and only
	 * level 1 gets the two-pane sliding list.
	 */
	private int level;
	
	/**
	 * Widgets
	 */
	private LayoutInflater inflater;
	private ImageView tipIcon;
	private LinearLayout filterContent;
	private TextView backText;
	private RelativeLayout backLayout;
	private TextView titleText;
	private RelativeLayout listLayout;

	private ListView filterList;
	private ListView subFilterList;
	
	private DisplayMetrics metrics;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Width of each pane, set only when level is 1 and otherwise left at 0; the slide animation
	 * moves by exactly this amount.
	 */
	private int listWidth;
	
	private PopupWindow popup;
	private FilterListener listener;
	
	/**
	 * Top-level nodes in insertion order, filled by addItem and shown in the first list.
	 */
	private List<TreeNode> items;
	private FilterAdapter filterAdapter;
	
	/**
	 * Children of the opened top-level node while the second pane is shown; set back to null when
	 * the back row is tapped.
	 */
	private ArrayList<TreeNode> subItems;
	
	private String title;
	
	public FilterPopup(Context context, int level, String title) {
		this.context = context;
		this.level = level;
		this.title = title;
		
		metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		items = new ArrayList<TreeNode>();
		popup = new PopupWindow(context);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// bindViews reads title, level, metrics and screenWidth and calls popup.setContentView, so
		// it must run after those fields and the PopupWindow are assigned.
		bindViews(inflater.inflate(R.layout.popup_list, new RelativeLayout(context), false));
		
		// Clicks that child widgets don't consume reach the content view and close the popup.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
	}
	
	private void bindViews(View v) {
		contentView = (View) v;
		tipIcon = (ImageView) contentView.findViewById(R.id.search_filter_tip);
		filterContent = (LinearLayout) contentView.findViewById(R.id.filter_content_layout);
		backText = (TextView) contentView.findViewById(R.id.filter_back_text);
		backLayout = (RelativeLayout) contentView.findViewById(R.id.filter_back_layout);
		titleText = (TextView) contentView.findViewById(R.id.filter_title);
		listLayout = (RelativeLayout) contentView.findViewById(R.id.list_layout);
		filterList = (ListView) contentView.findViewById(R.id.filter_list);
		subFilterList = (ListView) contentView.findViewById(R.id.sub_cat_filter_list);
		
		backText.setText(title);
		titleText.setText(title);
		backLayout.setVisibility(View.INVISIBLE);
		
		// The screen is treated as three columns, each split in half, so the column centre for a
		// given level is eachWidth * (level*2+1). For example, with a 1080 px width eachWidth is
		// 180, and level 1 gives 540 minus 23dp as the tip's left edge.
		int eachWidth = (screenWidth / 3) / 2;
		int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, metrics);

		int leftMargin = (eachWidth * (level*2+1)) - margin;
		// getDimension returns pixels, so the tip sits below the navigation bar plus three
		// quarters of the filter bar height. For example, 48 + 40 * 0.75 gives 78 px.
		int topMargin = (int)(context.getResources().getDimension(R.dimen.navi_bar_height) + 
				context.getResources().getDimension(R.dimen.search_filter_height) / 4f * 3);
		ViewGroup.MarginLayoutParams tipParams = (ViewGroup.MarginLayoutParams)tipIcon.getLayoutParams();
		tipParams.leftMargin = leftMargin;
		tipParams.topMargin = topMargin;
		tipIcon.setLayoutParams(tipParams);
		
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)filterContent.getLayoutParams();
		// The content box starts 23dp below the top of the tip arrow.
		layoutParams.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, metrics) +
				topMargin;
		filterContent.setLayoutParams(layoutParams);
		
		// Each pane is the screen width minus 20dp, and the container is twice that width, so the
		// two lists sit side by side with the second off-screen until the container is translated.
		if (level == 1) {
			listWidth = screenWidth - (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
			RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(listWidth, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
			
			filterList.setLayoutParams(listParams);
			
			ViewGroup.LayoutParams subListParams = subFilterList.getLayoutParams();
			subListParams.width = listWidth;
			subFilterList.setLayoutParams(subListParams);
			
			LinearLayout.LayoutParams listLayoutParams = new LinearLayout.LayoutParams(
					listWidth * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
			listLayout.setLayoutParams(listLayoutParams);
		}
		
		popup.setContentView(contentView);
	}
	
	/**
	 * Returns the new node so the caller can keep it. children may be null, in which case a level
	 * 1 tap falls through to the last branch and selects the node itself.
	 */
	public TreeNode addItem(int nodeId, String nodeName, Boolean isSelected, ArrayList<TreeNode> children) {
		TreeNode treeNode = new TreeNode();
		treeNode.setNodeId(nodeId);
		treeNode.setName(nodeName);
		treeNode.setSelected(isSelected);
		treeNode.setChildren(children);
		items.add(treeNode);
		return treeNode;
	}
	
	/**
	 * Each call builds a fresh adapter over items and re-attaches the listeners, so nodes added
	 * after an earlier show appear on the next one.
	 */
	public void show(View parent) {
		if (items.size() == 0) {
			throw new IllegalStateException("No filter at this moment.");
		}
		
		popup.setHeight(screenHeight);
		popup.setWidth(screenWidth);
		popup.setTouchable(true);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setAnimationStyle(android.R.style.Animation_Activity);
		// Alpha 0x80 out of 0xFF gives a black overlay at about 50% opacity behind the lists.
		popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#80000000")));
		
		filterAdapter = new FilterAdapter(context, items);
		filterList.setAdapter(filterAdapter);
		filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens the second pane only when level is 1, the tapped node has children and the
				// pane isn't already open.
				if (level == 1 && items.get(position).getChildren() != null && 
						subOpened == false) {
					final TreeNode topItem = items.get(position);
					subItems = topItem.getChildren();
					subOpened = true;
					
					FilterAdapter subAdapter = new FilterAdapter(context, subItems);
					subFilterList.setAdapter(subAdapter);
					// Slides the container left by one pane width over 200 ms, bringing the second
					// list into view.
					ObjectAnimator.ofFloat(listLayout, "translationX", -listWidth).setDuration(200).start();
					subFilterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							if (listener != null) {
								listener.onFilterSelected(subItems.get(position));
							}
							popup.dismiss();
						}
					});
					
					subAdapter.notifyDataSetChanged();
					
					titleText.setText(topItem.getName());
					backLayout.setVisibility(View.VISIBLE);
					backLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Undoes the opening steps: restores the title, hides the back row,
							// slides the container back to 0 and clears subItems and subOpened so
							// another top-level tap can open a pane.
							titleText.setText(title);
							backLayout.setVisibility(View.INVISIBLE);
							ObjectAnimator.ofFloat(listLayout, "translationX", 0).setDuration(200).start();
							filterAdapter.notifyDataSetChanged();
							subItems = null;
							subOpened = false;
						}
					});
				} else if (level == 1 && subItems != null) {
					if (listener != null) {
						listener.onFilterSelected(subItems.get(position));
					}
					popup.dismiss();
				} else {
					if (listener != null) {
						listener.onFilterSelected(items.get(position));
					}
					popup.dismiss();
				}
			}
		});
		
		// The content fills the popup, which show sized to the full screen above.
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Centred over the window of parent with no offset.
		popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}
	
	public void setListener(FilterListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Wraps the list it is given, so it renders items or subItems directly. The resource id 0 is
	 * never used because getView inflates its own row layout.
	 */
	private class FilterAdapter extends ArrayAdapter<TreeNode> {
		
		public FilterAdapter(Context context, List<TreeNode> nodes) {
			super(context, 0, nodes);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a ViewHolder only for new rows; recycled rows reuse the one stored in their
			// tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.simple_text_item, parent, false);
				ViewHolder vh = new ViewHolder();
				vh.label = (TextView) convertView.findViewById(R.id.simple_textview);
				vh.icon = (ImageView) convertView.findViewById(R.id.simple_check_img);
				convertView.setTag(vh);
			}
			
            ViewHolder holder = (ViewHolder) convertView.getTag();
            
            TreeNode item = getItem(position);

            holder.label.setText(item.getName());
            // Hides the check first so a recycled row doesn't keep a check from an earlier item; a
            // null selected value counts as unselected.
            holder.icon.setVisibility(View.INVISIBLE);
            if (item.getSelected() != null && item.getSelected()) {
            	holder.icon.setVisibility(View.VISIBLE);
            }
            
            return convertView;
		}
	}
	
	/**
	 * True while the second pane is open; it blocks another top-level tap from reopening it.
	 */
	private boolean subOpened = false;
	
	static class ViewHolder {
		TextView label;
		ImageView icon;
	}
	
	/**
	 * Called once per selection just before the popup dismisses, and never called if no listener
	 * is set.
	 */
	public static interface FilterListener {
		public void onFilterSelected(TreeNode selectedItem);
	}
}
