/*
 * One paper from the server list, together with its per-subject entries.
 */
package com.pellenex.medic.fm.testonline.modeltest;

import java.util.List;

public class ModelFragmentData {
	public String pageName;
	public String pageID;
	public String majorID;
	public String majorName;
	public List<SubjectData> list;
}
