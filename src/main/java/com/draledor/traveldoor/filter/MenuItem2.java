/*
 * Holds the id, title and optional icon of one PopupMenu entry; PopupMenu.addItem sets the id and
 * title, and the menu's adapter hides the icon view while the icon is null.
 */
package com.draledor.traveldoor.filter;

import android.graphics.drawable.Drawable;

public class MenuItem2 {

	private String title;
	private Drawable icon;
	private int itemId;

	public int getItemId() {
		return itemId;
	}
	
	public void setItemId(int id) {
		itemId = id;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

}
