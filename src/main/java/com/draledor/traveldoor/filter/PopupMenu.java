/*
 * Shows titled entries, each with an optional icon, as a grid inside a PopupWindow, placed above a
 * given view or centred on the activity. The constructor reads the screen size, picks a bottom
 * margin and inflates the grid layout. addItem fills the shared items list, and show, which needs
 * at least one item, sizes the window from that list, attaches MenuAdapter and places the window.
 * A tap passes its item to the selection listener and closes the window, and each dismissal is
 * forwarded to the dismiss listener.
 */
package com.draledor.traveldoor.filter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draledor.island.R;

import java.util.ArrayList;
import java.util.List;

public class PopupMenu {

	/**
	 * Space in dp kept free below the menu when its height is capped; it is 270 on tablets.
	 */
	private int bottomMargin 					= 190;
	private int screenHeight 					= 0;
	private int screenWidth 					= 0;
	private View contentView 					= null;
	private Context context 					= null;
	private DisplayMetrics metrics 				= null;
	private GridView gridView 					= null;
	private LayoutInflater inflater 			= null;
	private List<MenuItem2> items 			= null;
	private PopupWindow popupWindow 			= null;

	private PopupWindow.OnDismissListener dismissListener = null;
	private OnItemSelectedListener itemClickListener = null;

	public PopupMenu(Context context){
		this.context 	  	= context;
		this.metrics 	  	= new DisplayMetrics();

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(this.metrics);

		this.screenWidth  = this.metrics.widthPixels;
		this.screenHeight = this.metrics.heightPixels;

		if(context.getResources().getBoolean(R.bool.isTablet)){
			bottomMargin = 270;
		}

		this.items 					= new ArrayList<MenuItem2>();
		this.popupWindow			= new PopupWindow(this.context);

		// The wrapper reads the field at each dismissal, so setOnDismissListener works whether it
		// is called before or after show.
		this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss(){
				if(dismissListener != null){
					dismissListener.onDismiss();
				}
			}
		});

		this.inflater 				= (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.bindContentView(this.inflater.inflate(R.layout.popup_grid,new RelativeLayout(this.context), false));
	}

	/**
	 * Width is 300dp, or 115dp with one column for a single item, capped at the screen width.
	 * Height assumes three items per row at 100dp each plus 25px, capped at the screen height
	 * minus the bottom margin. For example, 7 items at density 2 give ceil(7/3)=3 rows and
	 * 600+25=625px; with a 1920px screen and a 190dp margin the cap is 1920-380=1540, so the
	 * height is 625.
	 */
	private void applyLayout(){
		int defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, this.metrics);

		if(this.items.size() == 1){
			defaultWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 115, this.metrics);
			this.gridView.setNumColumns(1);
		}

		int widthResult = defaultWidth > this.screenWidth ? this.screenWidth :  defaultWidth;
		this.popupWindow.setWidth(widthResult);

		int bottomMarginInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.bottomMargin, this.metrics);
		int menuRowNo 		 = (int) Math.ceil(this.items.size() / 3.0);
		int menuHeight 	 	 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, menuRowNo * 100, this.metrics) + 25;
		int heightResult 	 = this.screenHeight - bottomMarginInPx;

		if(heightResult > menuHeight){
			this.popupWindow.setHeight(menuHeight);
		}else{
			this.popupWindow.setHeight(this.screenHeight - bottomMarginInPx);
		}

		this.popupWindow.setTouchable(true);
		this.popupWindow.setFocusable(true);
		this.popupWindow.setOutsideTouchable(true);
		this.popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		this.popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.panel_background));
	}

	private void bindContentView(View view){
		this.contentView = view;
		this.gridView	 = (GridView) this.contentView.findViewById(R.id.gridview);
		this.popupWindow.setContentView(this.contentView);
	}

	public MenuItem2 addItem(int id, String title){
		MenuItem2 item = new MenuItem2();

		item.setItemId(id);
		item.setTitle(title);

		this.items.add(item);

		return item;
	}

	int xOffset;

	public void show(View anchor){
		if(this.items.size() == 0){
			throw new IllegalStateException("PopupMenu #add was not called with a menu item to display.");
		}

		// 18dp converted to pixels, used as the gap from the right edge when the menu is anchored.
		this.xOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, this.context.getResources().getDisplayMetrics());
		this.applyLayout();

		MenuAdapter menuItemAdapter = new MenuAdapter(this.context, this.items);
		this.gridView.setAdapter(menuItemAdapter);
		this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id){
				if(itemClickListener != null){
					// position indexes items directly, because the adapter was built on that same
					// list.
					itemClickListener.onItemSelected(items.get(position));
				}

				popupWindow.dismiss();
			}
		});

		// Without an anchor, the context must be an Activity, or this cast throws
		// ClassCastException.
		if(anchor == null){
			View centerView = ((Activity)this.context).getWindow().getDecorView();
			this.popupWindow.showAtLocation(centerView, Gravity.CENTER, 0, 0);
		}else{
			int[] anchorPos = new int[2];

			anchor.getLocationOnScreen(anchorPos);
			contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

			int rightAligned = this.xOffset;
			// The window's top is placed one window height above the anchor's top on screen, so
			// its bottom edge meets the anchor; an anchor top of 1500 and a height of 625 give y =
			// 875.
			int bottomFace 	 = (anchorPos[1] - this.popupWindow.getHeight());

			// With Gravity.RIGHT, rightAligned is an offset in from the right screen edge, not
			// from the anchor.
			this.popupWindow.showAtLocation(anchor, Gravity.TOP|Gravity.RIGHT, rightAligned, bottomFace);
		}
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener){
		this.dismissListener = listener;
	}

	public void setOnItemClickListener(OnItemSelectedListener listener){
		this.itemClickListener = listener;
	}

	public interface OnItemSelectedListener{
		public void onItemSelected(MenuItem2 item);
	}

	/**
	 * Reuses recycled cells through ViewHolder tags, so findViewById runs only once per inflated
	 * cell.
	 */
	private class MenuAdapter extends ArrayAdapter<MenuItem2>{
		public MenuAdapter(Context context, List<MenuItem2> items){
			super(context, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;

			if(convertView == null){
				convertView 	 = inflater.inflate(R.layout.category_grid_item, parent, false);
				holder 		 	 = new ViewHolder();
				holder.icon 	 = (ImageView)convertView.findViewById(R.id.icon);
				holder.titleText = (TextView)convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}

			MenuItem2 item = getItem(position);

			// Both branches set visibility, because a recycled cell may still carry the state of
			// the item it showed before.
			if(item.getIcon() != null){
				holder.icon.setImageDrawable(item.getIcon());
				holder.icon.setVisibility(View.VISIBLE);
			}else{
				holder.icon.setVisibility(View.GONE);
			}

			holder.titleText.setText(item.getTitle());
			holder.titleText.setTextColor(Color.parseColor("#000000"));

			return convertView;
		}
	}

	static class ViewHolder{
		ImageView icon;
		TextView titleText;
	}
}
