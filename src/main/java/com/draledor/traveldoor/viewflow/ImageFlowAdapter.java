package com.draledor.traveldoor.viewflow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The pages of a ViewFlow of images: one ImageView a drawable (a null drawable shows an empty
 * page).
 */
public class ImageFlowAdapter extends BaseAdapter {

	private final Context context;
	private final Drawable[] drawables;

	public ImageFlowAdapter(Context context, Drawable[] drawables) {
		this.context = context;
		this.drawables = drawables == null ? new Drawable[0] : drawables;
	}

	@Override
	public int getCount() {
		return drawables.length;
	}

	@Override
	public Object getItem(int position) {
		return drawables[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageDrawable(drawables[position]);
		return imageView;
	}
}
