package com.pellenex.medic.fm.main;

/**
 * One cell of a function grid: its title, icon, and whether the user may open it.
 */
public class GridItem {

	private String name;
	private int iconRes;
	private boolean exist;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIconRes() {
		return iconRes;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public boolean getExist() {
		return exist;
	}

	public void setExist(boolean exist) {
		this.exist = exist;
	}
}
