// The backend replacement for the app's server (written from the app's calls, ref/api.md):
// chapter practice, the two QR scans (random questions of an exam point, the video exercise), saving practice answers,
// the keep-alive, an exam point's videos, and the video server (VIEWGOOD) this server stands in for (J12-J14, E20-E25, E38, E41, E42).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.AccountApi.majors;
import static backend.Exams.SEP;
import static backend.Exams.normalize;
import static backend.Store.arr;
import static backend.Store.obj;
import static backend.Store.str;

public class PracticeApi {

	static final String FILE_LIST = "/VIEWGOOD/Admin/FlashView/Get_FileList_Adi.aspx";
	/** The play page a video's phone_url names (PointVideoApi's phone_url names it too); it answers the stream. */
	static final String PLAY = "/VIEWGOOD/Admin/FlashView/Play.aspx";
	/** The stream placeholder: an MP4 header box (ftyp) and nothing more; every byte is below 0x80. */
	static final String MP4 = "\0\0\0\u0014ftypisom\0\0\u0002\0isom";

	private static final SecureRandom RANDOM = new SecureRandom();

	public static void register(Server s) {
		// What each user was last handed under a title_set: {source, section_id}; the save call carries neither.
		Map<String, String[]> opened = new HashMap<>();
		s.route("/phonetest/synch_prac_list.do", PracticeApi::list);
		s.route("/phonetest/synch_prac_toExam.do", r -> toExam(r, opened));
		s.route("/phonetest/WSQrCode2.do", r -> qrCode(r, opened));
		s.route("/phone_videoExam/VideoExamQrCode.do", r -> videoExam(r, opened));
		s.route("/phonetest/synch_prac_save.do", r -> save(r, opened));
		s.route("/phone_keep/keep.do", r -> r.user("userUID") == null
				? obj("status", "0", "msg", "登录已过期，请重新登录") : obj("status", "1"));
		s.route("/phone_video/exam_point_video_list.do", PracticeApi::pointVideos);
		s.route("/videointerface/PlayCodeGet.do", PracticeApi::playCode);
		s.route("/switchInfoPhone/getVideoLink.do", r -> obj("error_code", "1", "videoLink", r.server.baseUrl()));
		s.route(FILE_LIST, PracticeApi::fileList);
		s.route(PLAY, r -> r.store.find("videos", "file_id", r.param("FileID")) == null
				? new Server.Text("text/plain; charset=utf-8", "文件不存在") : new Server.Text("video/mp4", MP4));
		for (JsonElement e : s.store.list("videos")) {
			String stream = stream(e.getAsJsonObject());
			if (!stream.isEmpty()) {
				s.route("/" + stream + ",Method=Play_Start", r -> new Server.Text("video/mp4", MP4));
			}
		}
	}

	// ---- chapter practice (ChapterTestActivity, QuestionActivity) ----

	/** Units (chapters) and their sections that hold questions, of the majors the user's cards open 同步练习 for. */
	static Object list(Req r) {
		JsonObject user = r.user("userUID");
		if (user == null) {
			return obj("status", "0", "msg", "登录已过期，请重新登录");
		}
		Set<String> majors = majors(r.store, user, "testOnline", "同步练习");
		JsonArray data = new JsonArray();
		for (JsonElement c : r.store.list("chapters")) {
			JsonObject chapter = c.getAsJsonObject();
			if (!majors.contains(str(chapter, "major_id"))) {
				continue;
			}
			JsonArray sections = new JsonArray();
			for (JsonObject section : r.store.filter("sections", "chapter_id", str(chapter, "chapter_id"))) {
				if (!r.store.filter("questions", "section_id", str(section, "section_id")).isEmpty()) {
					sections.add(obj("sectionID", str(section, "section_id"), "sectionName", str(section, "section_name")));
				}
			}
			if (sections.size() > 0) {
				data.add(obj("unitID", str(chapter, "chapter_id"), "unitName", str(chapter, "chapter_name"),
						"sectionData", sections));
			}
		}
		return obj("status", "1", "msg", "", "data", data);
	}

	static Object toExam(Req r, Map<String, String[]> opened) {
		JsonObject user = r.user("userUID");
		if (user == null) {
			return obj("status", "0", "msg", "登录已过期，请重新登录");
		}
		JsonObject section = r.store.find("sections", "section_id", r.param("sectionID"));
		List<JsonObject> qs = r.store.filter("questions", "section_id", r.param("sectionID"));
		if (section == null || qs.isEmpty()) {
			return obj("status", "0", "msg", "该节暂无试题");
		}
		if (!majors(r.store, user, "testOnline", "同步练习").contains(majorOfSection(r.store, str(section, "section_id")))) {
			return obj("status", "0", "msg", "请先开通课程");
		}
		return obj("status", "1", "data", exam(r, user, qs, "practice", str(section, "section_id"), opened, false));
	}

	// ---- QR scans ----

	/** The questions of the exam point named by the code; is_save "1" when a card of the user opens its major. */
	static Object qrCode(Req r, Map<String, String[]> opened) {
		JsonObject user = r.user("userUID");
		if (user == null) {
			return obj("status", "0", "msg", "登录已过期，请重新登录");
		}
		JsonObject point = r.store.find("exampoints", "point_id", r.param("QrCode"));
		List<JsonObject> qs = r.store.filter("questions", "point_id", r.param("QrCode"));
		if (point == null || qs.isEmpty()) {
			return obj("status", "2", "msg", "未找到符合条件的试题！");
		}
		boolean paid = majors(r.store, user).contains(majorOfSection(r.store, str(point, "section_id")));
		if (!paid && !str(point, "is_free").equals("y")) {
			return obj("status", "0", "msg", "请先开通课程");
		}
		return obj("status", "1", "is_save", paid ? "1" : "0",
				"data", exam(r, user, qs, "qr", str(point, "section_id"), opened, false));
	}

	/** The questions that have a video, of the majors the user's cards open (the app sends no code). */
	static Object videoExam(Req r, Map<String, String[]> opened) {
		JsonObject user = r.user("userUID");
		if (user == null) {
			return obj("status", "0", "msg", "登录已过期，请重新登录");
		}
		Set<String> majors = majors(r.store, user);
		List<JsonObject> qs = new ArrayList<>();
		for (JsonElement e : r.store.list("questions")) {
			JsonObject q = e.getAsJsonObject();
			JsonObject video = r.store.find("videos", "video_id", str(q, "video_id"));
			if (!str(q, "video_id").isEmpty() && video != null && !stream(video).isEmpty()
					&& majors.contains(majorOfSection(r.store, str(q, "section_id")))) {
				qs.add(q);
			}
		}
		if (qs.isEmpty()) {
			return obj("status", "2", "msg", "未找到符合条件的试题！");
		}
		return obj("status", "1", "is_save", "1", "data", exam(r, user, qs, "video", "", opened, true));
	}

	// ---- saving (QuestionActivity, VideoTestActivity) ----

	/** Grades the answers against the store and keeps them: one answers record per user, source and test_ids. */
	static Object save(Req r, Map<String, String[]> opened) {
		JsonObject p = r.json("param");
		if (p == null) {
			return obj("status", "0", "msg", "参数错误");
		}
		JsonObject user = r.user(p);
		if (user == null) {
			return obj("status", "0", "msg", "登录已过期，请重新登录");
		}
		String uid = str(user, "user_id");
		String titles = str(p, "title_set");
		String[] ids = titles.split(SEP, -1);
		String[] given = str(p, "answer_real_set").split(SEP, -1);
		JsonObject first = r.store.find("questions", "test_id", ids[0]);
		String[] how = opened.getOrDefault(uid + "\n" + titles, new String[] { "practice", str(first, "section_id") });
		Set<String> majors = majors(r.store, user, how[0].equals("practice") ? "testOnline" : null, "同步练习");
		JsonArray testIds = new JsonArray();
		JsonArray answers = new JsonArray();
		int score = 0;
		for (int i = 0; i < ids.length; i++) {
			JsonObject q = r.store.find("questions", "test_id", ids[i]);
			if (q == null || !majors.contains(majorOfSection(r.store, str(q, "section_id")))) {
				return obj("status", "0", "msg", "试题不存在或课程未开通");
			}
			String a = i < given.length ? normalize(given[i]) : "";
			if (!a.isEmpty() && a.equals(normalize(str(q, "true_answer")))) {
				score++;
			}
			testIds.add(ids[i]);
			answers.add(a);
		}
		JsonObject rec = null;
		for (JsonObject a : r.store.filter("answers", "user_id", uid)) {
			if (str(a, "source").equals(how[0]) && arr(a, "test_ids").equals(testIds)) {
				rec = a;
			}
		}
		if (rec == null) {
			rec = r.store.add("answers", obj("answer_id", r.store.nextId("answers", "answer_id"), "user_id", uid,
					"source", how[0], "exam_type", "", "paper_id", "", "km_id", "", "section_id", how[1]));
		}
		rec.add("test_ids", testIds);
		rec.add("answers", answers);
		rec.addProperty("submitted", p.has("isSubmit") ? str(p, "isSubmit") : "0");
		rec.addProperty("surplus_time", "");
		rec.addProperty("score", String.valueOf(score));
		rec.addProperty("time", Store.now());
		return obj("status", "1", "msg", "保存成功");
	}

	// ---- an exam point's videos (ExamPointVideoList) ----

	static Object pointVideos(Req r) {
		String pid = r.param("examPoint");
		if (pid.isEmpty() || r.store.find("exampoints", "point_id", pid) == null) {
			return obj("status", "0", "msg", "未找到该考点");
		}
		JsonArray data = new JsonArray();
		for (JsonObject v : r.store.filter("videos", "point_id", pid)) {
			long ms = v.has("video_time") ? v.get("video_time").getAsLong() : 0;
			data.add(obj("lecturer", str(v, "lecturer"), "video_main_id", str(v, "video_id"),
					"video_name", str(v, "video_name"), "video_time", String.format("%d:%02d", ms / 60000, ms / 1000 % 60),
					"phone_url", phoneUrl(r, v)));
		}
		return obj("status", "1", "msg", "", "data", data);
	}

	/** A play code and the minutes the user has watched, for a video a card of the session user opens. */
	static Object playCode(Req r) {
		JsonObject user = r.sessionUser();
		if (user == null) {
			return obj("status", "0", "msg", "登录已过期，请重新登录");
		}
		JsonObject video = r.store.find("videos", "video_id", r.param("video_main_id"));
		if (video == null) {
			return obj("status", "0", "msg", "视频不存在");
		}
		String major = str(r.store.find("chapters", "chapter_id", str(video, "chapter_id")), "major_id");
		Set<String> open = majors(r.store, user, "video", null);
		if (major.isEmpty() ? open.isEmpty() : !open.contains(major)) {
			return obj("status", "0", "msg", "您还没有开通该视频课程");
		}
		long watched = 0;
		for (JsonObject play : r.store.filter("video_plays", "user_id", str(user, "user_id"))) {
			if (str(play, "video_id").equals(str(video, "video_id"))) {
				watched = play.get("play_time").getAsLong();
			}
		}
		return obj("status", "1", "playcode", String.format("%016x", RANDOM.nextLong()), "play_time", watched / 60000);
	}

	// ---- the video server (VIEWGOOD) ----

	/** The video's file list, in the shape util.SaxHelper reads; an unknown FileList gives an empty list. */
	static Object fileList(Req r) {
		JsonObject video = r.store.find("videos", "file_id", r.param("FileList"));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<NewDataSet>\n");
		for (JsonElement e : arr(video, "files")) {
			JsonObject f = e.getAsJsonObject();
			sb.append("  <App_Data><Name>").append(xml(str(f, "Name"))).append("</Name><Value>")
					.append(xml(str(f, "Value"))).append("</Value></App_Data>\n");
		}
		return new Server.Text("text/xml; charset=utf-8", sb.append("</NewDataSet>\n").toString());
	}

	// ---- shared ----

	/** {title_set, answer_real_set (the user's last saved answers of this source, " " none), answer_right_set, test_data}. */
	private static JsonObject exam(Req r, JsonObject user, List<JsonObject> qs, String source, String sectionId,
			Map<String, String[]> opened, boolean video) {
		List<String> titles = new ArrayList<>();
		List<String> real = new ArrayList<>();
		List<String> right = new ArrayList<>();
		JsonArray testData = new JsonArray();
		for (int i = 0; i < qs.size(); i++) {
			JsonObject q = qs.get(i);
			String id = str(q, "test_id");
			String saved = saved(r.store, str(user, "user_id"), source, id);
			titles.add(id);
			real.add(saved.isEmpty() ? " " : saved);
			right.add(str(q, "true_answer"));
			JsonObject row = Exams.row(q, i + 1);
			if (video) {
				row.addProperty("video_url", phoneUrl(r, r.store.find("videos", "video_id", str(q, "video_id"))));
			}
			testData.add(row);
		}
		String titleSet = String.join(SEP, titles);
		opened.put(str(user, "user_id") + "\n" + titleSet, new String[] { source, sectionId });
		return obj("title_set", titleSet, "answer_real_set", String.join(SEP, real),
				"answer_right_set", String.join(SEP, right), "test_data", testData);
	}

	/** The user's last saved answer to the question under this source; "" none. */
	private static String saved(Store store, String uid, String source, String testId) {
		String out = "";
		for (JsonObject a : store.filter("answers", "user_id", uid)) {
			JsonArray ids = arr(a, "test_ids");
			JsonArray answers = arr(a, "answers");
			for (int i = 0; i < ids.size() && i < answers.size(); i++) {
				if (str(a, "source").equals(source) && ids.get(i).getAsString().equals(testId)) {
					out = answers.get(i).getAsString();
				}
			}
		}
		return out;
	}

	private static String majorOfSection(Store store, String sectionId) {
		JsonObject section = store.find("sections", "section_id", sectionId);
		return str(store.find("chapters", "chapter_id", str(section, "chapter_id")), "major_id");
	}

	/** The video's Stream_MajorFile_URL in its file list; "" none. */
	static String stream(JsonObject video) {
		for (JsonElement e : arr(video, "files")) {
			if (str(e.getAsJsonObject(), "Name").equals("Stream_MajorFile_URL")) {
				return str(e.getAsJsonObject(), "Value");
			}
		}
		return "";
	}

	/** The video's play page on this server (the video server), with the FileID the players look up. */
	static String phoneUrl(Req r, JsonObject video) {
		return r.server.baseUrl() + PLAY + "?FileID=" + str(video, "file_id");
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
