/*
 * One subject's entry in a paper: name, ID, state and score.
 */
package com.pellenex.medic.fm.testonline.modeltest;

public class SubjectData {
	public String subjectName;
	public String subjectID;
	public String state;
	public String score;
}
