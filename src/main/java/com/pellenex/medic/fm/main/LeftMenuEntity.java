package com.pellenex.medic.fm.main;

/**
 * One row of the left menu: its title and icon.
 */
public class LeftMenuEntity {

	private String name;
	private int iconRes;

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
}
