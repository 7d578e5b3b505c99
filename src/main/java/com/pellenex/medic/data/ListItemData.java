/*
 * Holds one private title for a list item, with no accessors.
 */
package com.pellenex.medic.data;

public class ListItemData {
	private String title;
}
