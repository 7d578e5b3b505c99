/*
 * Keeps the current user's id, major id and a Resources bundle in one process-wide instance,
 * reached through getInstance. Whatever code sets these values shares them with every later
 * reader. Resources groups twelve String arrays, each with a plain getter and setter. Nothing in
 * this class fills them, so every field stays null until a setter runs.
 */
package com.pellenex.medic.fm.login;

public class AppUser {

	private String userUID;
	private String majorID;
	/**
	 * Null until setR is called, so callers of getR must handle null.
	 */
	private Resources r;

	/**
	 * Declared static, so a Resources object can be built on its own and then passed to setR.
	 */
	public static class Resources {
		/**
		 * The arrays are stored and returned by reference, so changing an array obtained from a
		 * getter changes what later callers see.
		 */
		private String[] testOnline, myFalseExam, scoresRank, weakKnolodge,
				video, myPlan, message, userInfo, index, examPoint, qaOnline, videoAnswer;

		public String[] getTestOnline() {
			return testOnline;
		}

		public void setTestOnline(String[] testOnline) {
			this.testOnline = testOnline;
		}

		public String[] getMyFalseExam() {
			return myFalseExam;
		}

		public void setMyFalseExam(String[] myFalseExam) {
			this.myFalseExam = myFalseExam;
		}

		public String[] getScoresRank() {
			return scoresRank;
		}

		public void setScoresRank(String[] scoresRank) {
			this.scoresRank = scoresRank;
		}

		public String[] getWeakKnolodge() {
			return weakKnolodge;
		}

		public void setWeakKnolodge(String[] weakKnolodge) {
			this.weakKnolodge = weakKnolodge;
		}

		public String[] getVideo() {
			return video;
		}

		public void setVideo(String[] video) {
			this.video = video;
		}

		public String[] getMyPlan() {
			return myPlan;
		}

		public void setMyPlan(String[] myPlan) {
			this.myPlan = myPlan;
		}

		public String[] getMessage() {
			return message;
		}

		public void setMessage(String[] message) {
			this.message = message;
		}

		public String[] getUserInfo() {
			return userInfo;
		}

		public void setUserInfo(String[] userInfo) {
			this.userInfo = userInfo;
		}

		public String[] getIndex() {
			return index;
		}

		public void setIndex(String[] index) {
			this.index = index;
		}

		public String[] getExamPoint() {
			return examPoint;
		}

		public void setExamPoint(String[] examPoint) {
			this.examPoint = examPoint;
		}

		public String[] getQaOnline() {
			return qaOnline;
		}

		public void setQaOnline(String[] qaOnline) {
			this.qaOnline = qaOnline;
		}

		public String[] getVideoAnswer() {
			return videoAnswer;
		}

		public void setVideoAnswer(String[] videoAnswer) {
			this.videoAnswer = videoAnswer;
		}

	}

	/**
	 * Private, so getInstance is the only way to get an AppUser.
	 */
	private AppUser() {

	}

	private static AppUser instance;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static AppUser getInstance() {
		if (instance == null)
			instance = new AppUser();
		return instance;
	}

	public String getMajorID() {
		return majorID;
	}

	public void setMajorID(String majorID) {
		this.majorID = majorID;
	}

	public String getUserUID() {
		return userUID;
	}

	public void setUserUID(String userUID) {
		this.userUID = userUID;
	}

	public Resources getR() {
		return r;
	}

	public void setR(Resources r) {
		this.r = r;
	}

}
