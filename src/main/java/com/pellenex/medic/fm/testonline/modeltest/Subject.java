/*
 * One subject tab: its display name and ID, from subjects.
 */
package com.pellenex.medic.fm.testonline.modeltest;

public class Subject {
	public boolean checked;
	public String subjcet;
	public String subjectID;
}
