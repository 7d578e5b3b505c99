// The backend replacement for the app's server (written from the app's calls, ref/api.md):
// the exam-point tree and detail, training and explanation video lists with their thumbnails, and the book list page
// (E36, E37, E39, E40, E62).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;

import static backend.AccountApi.majors;
import static backend.PracticeApi.phoneUrl;
import static backend.Store.obj;
import static backend.Store.str;

public class PointVideoApi {

	public static void register(Server s) {
		s.route("/phone_exampoint/exampoint_list.do", PointVideoApi::examPointList);
		s.route("/phone_exampoint/exam_point_dtl.do", PointVideoApi::examPointDetail);
		s.route("/phone_video/video_list.do", PointVideoApi::videoList);
		s.route("/answervideo/phonelist.do", PointVideoApi::answerVideoList);
		s.route("/upload/booklist/booklist.html", PointVideoApi::bookList);
		for (JsonElement e : s.store.list("videos")) {
			String thumb = str(e.getAsJsonObject(), "thumbnail_url");
			if (!thumb.isEmpty()) {
				s.route(thumb, r -> new Server.Text("image/bmp", THUMBNAIL));
			}
		}
	}

	/**
	 * A 1x1 solid BMP: Server.Text sends its body as UTF-8, so the image is made of bytes below 0x80 only
	 * (a PNG cannot be: its signature starts with 0x89).
	 */
	static final String THUMBNAIL = chars('B', 'M', 58, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0,
			1, 0, 24, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x7f, 0x70, 0x50, 0);

	private static String chars(int... bytes) {
		StringBuilder sb = new StringBuilder();
		for (int b : bytes) {
			sb.append((char) b);
		}
		return sb.toString();
	}

	/** Whether the chapter belongs to one of the majors; a video without a chapter belongs to all. */
	private static boolean inMajors(Store store, String chapterId, Set<String> majors) {
		return chapterId.isEmpty() || majors.contains(str(store.find("chapters", "chapter_id", chapterId), "major_id"));
	}

	// ---- exam points ----

	/** Chapters (object_type "5") of the majors bought with exam points, their sections ("6"), their points (leaves, "7"). */
	static Object examPointList(Req r) {
		JsonObject user = r.user("userUID");
		JsonObject refused = AccountApi.refusal(r.store, user, "examPoint");
		if (refused != null) {
			return refused;
		}
		Set<String> majors = majors(r.store, user, "examPoint", null);
		JsonArray data = new JsonArray();
		for (JsonElement ce : r.store.list("chapters")) {
			JsonObject c = ce.getAsJsonObject();
			if (!majors.contains(str(c, "major_id"))) {
				continue;
			}
			JsonArray sections = new JsonArray();
			for (JsonObject s : r.store.filter("sections", "chapter_id", str(c, "chapter_id"))) {
				JsonArray points = new JsonArray();
				for (JsonObject p : r.store.filter("exampoints", "section_id", str(s, "section_id"))) {
					points.add(obj("object_type", "7", "mode_id", str(p, "point_id"), "mode_name", str(p, "point_name"),
							"is_free", str(p, "is_free")));
				}
				sections.add(obj("object_type", "6", "mode_id", str(s, "section_id"), "mode_name", str(s, "section_name"),
						"childExamPoint", points));
			}
			data.add(obj("object_type", "5", "mode_id", str(c, "chapter_id"), "mode_name", str(c, "chapter_name"),
					"childExamPoint", sections));
		}
		return obj("status", "1", "msg", "", "data", data);
	}

	/** A free point of a major bought with exam points; any other is refused with the app's own purchase words. */
	static Object examPointDetail(Req r) {
		JsonObject user = r.user("userUID");
		JsonObject refused = AccountApi.refusal(r.store, user, "examPoint");
		if (refused != null) {
			return refused;
		}
		JsonObject p = r.store.find("exampoints", "point_id", r.param("examPoint"));
		JsonObject s = p == null ? null : r.store.find("sections", "section_id", str(p, "section_id"));
		if (s == null || !inMajors(r.store, str(s, "chapter_id"), majors(r.store, user, "examPoint", null))) {
			return obj("status", "0", "msg", "该考点不存在");
		}
		if (!str(p, "is_free").equals("y")) {
			return obj("status", "0", "msg", "想看更多讲解，请购买相关课程！");
		}
		return obj("status", "1", "data", obj("mode_name", str(p, "point_name"), "history_years", str(p, "history_years"),
				"ep_analysis", str(p, "ep_analysis")));
	}

	// ---- videos ----

	/** The training videos of the majors bought with them, one flat row each with its place in the tree and the user's progress. */
	static Object videoList(Req r) {
		JsonObject user = r.user("userUID");
		JsonObject refused = AccountApi.refusal(r.store, user, "video");
		if (refused != null) {
			return refused;
		}
		Set<String> majors = majors(r.store, user, "video", null);
		String uid = str(user, "user_id");
		JsonArray data = new JsonArray();
		for (JsonObject v : r.store.filter("videos", "kind", "train")) {
			String chapterId = str(v, "chapter_id");
			if (!inMajors(r.store, chapterId, majors)) {
				continue;
			}
			long played = 0;
			for (JsonObject play : r.store.filter("video_plays", "video_id", str(v, "video_id"))) {
				if (str(play, "user_id").equals(uid)) {
					played = play.get("play_time").getAsLong();
				}
			}
			JsonObject c = r.store.find("chapters", "chapter_id", chapterId);
			JsonObject s = r.store.find("sections", "section_id", str(v, "section_id"));
			JsonObject p = r.store.find("exampoints", "point_id", str(v, "point_id"));
			data.add(obj("chapter_name", str(c, "chapter_name"), "chapter_id", chapterId,
					"unit_name", str(s, "section_name"), "unit_id", str(v, "section_id"),
					"exam_point_name", str(p, "point_name"), "exam_point_id", str(v, "point_id"),
					"lecturer", str(v, "lecturer"), "video_name", str(v, "video_name"),
					"video_time", v.get("video_time").getAsLong(), "video_main_id", str(v, "video_id"),
					"phone_url", phoneUrl(r, v), "play_time", played));
		}
		return obj("status", "1", "msg", "", "data", data);
	}

	/** The explanation videos of the majors bought with them, one page of them (page_num from 1, page_size). */
	static Object answerVideoList(Req r) {
		JsonObject user = r.user("userUID");
		JsonObject refused = AccountApi.refusal(r.store, user, "videoAnswer");
		if (refused != null) {
			return refused;
		}
		Set<String> majors = majors(r.store, user, "videoAnswer", null);
		int size = r.param("page_size").matches("[1-9]\\d{0,8}") ? Integer.parseInt(r.param("page_size")) : Integer.MAX_VALUE;
		int page = r.param("page_num").matches("[1-9]\\d{0,8}") ? Integer.parseInt(r.param("page_num")) : 1;
		long skip = (long) (page - 1) * size;
		JsonArray data = new JsonArray();
		for (JsonObject v : r.store.filter("videos", "kind", "answer")) {
			if (!inMajors(r.store, str(v, "chapter_id"), majors) || skip-- > 0) {
				continue;
			}
			if (data.size() == size) {
				break;
			}
			data.add(obj("video_name", str(v, "video_name"), "phone_url", phoneUrl(r, v),
					"video_answer_desc", str(v, "video_answer_desc"),
					"thumbnail_url", r.server.baseUrl() + str(v, "thumbnail_url")));
		}
		return obj("status", "1", "msg", "", "data", data);
	}

	// ---- the book list page ----

	static Object bookList(Req r) {
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>图书介绍</title></head><body>\n<ul>\n");
		for (JsonElement e : r.store.list("courses")) {
			JsonObject c = e.getAsJsonObject();
			html.append("<li><h3>").append(esc(str(c, "course_name"))).append("</h3><p>").append(esc(str(c, "intro")))
					.append("</p><p>¥").append(esc(str(c, "price"))).append("</p></li>\n");
		}
		return new Server.Text("text/html; charset=utf-8", html.append("</ul>\n</body></html>\n").toString());
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
