// The backend replacement for the app's server (written from the app's calls, ref/api.md):
// the Q&A board (E52-E57): the question lists, a question with its exam item and reply, votes, asking,
// and the chapter/unit tree. (/phone_qaOnline/getUserMajorList.do is AccountApi's.)
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static backend.Store.arr;
import static backend.Store.obj;
import static backend.Store.str;

public class QaApi {

	public static void register(Server s) {
		s.route("/phone_qaOnline/list.do", QaApi::list);
		s.route("/phone_qaOnline/toDetail.do", QaApi::detail);
		s.route("/phone_qaOnline/toVote.do", QaApi::vote);
		s.route("/phone_qaOnline/toSave.do", QaApi::save);
		s.route("/phone_qaOnline/getExamMajorList.do", QaApi::examMajors);
		s.route("/videodisplay/getTreeInfo.do", QaApi::tree);
	}

	/** One page of the user's questions (cond_obj "s") or the others' ("o"), newest first, filtered by the cond_* fields. */
	static Object list(Req r) {
		JsonObject user = r.user("userUID");
		if (user == null) {
			return obj("status", "0", "error_msg", "登录已过期，请重新登录");
		}
		String uid = str(user, "user_id");
		boolean mine = !r.param("cond_obj").equals("o");
		String major = r.param("cond_major");
		String chapter = r.param("cond_chapter");
		String begin = r.param("cond_beginDate");
		String end = r.param("cond_endDate");
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : r.store.list("qa")) {
			JsonObject q = e.getAsJsonObject();
			String day = str(q, "op_date").length() >= 10 ? str(q, "op_date").substring(0, 10) : str(q, "op_date");
			if (str(q, "user_id").equals(uid) == mine
					&& (major.isEmpty() || str(q, "major_id").equals(major))
					&& (chapter.isEmpty() || str(q, "chapter_id").equals(chapter))
					&& (begin.isEmpty() || day.compareTo(begin) >= 0)
					&& (end.isEmpty() || day.compareTo(end) <= 0)
					&& str(q, "qa_title").contains(r.param("cond_title"))
					&& str(q, "contents").contains(r.param("cond_contents"))) {
				found.add(q);
			}
		}
		found.sort(Comparator.comparing((JsonObject q) -> str(q, "op_date"))
				.thenComparing(q -> Long.parseLong(str(q, "qa_id"))).reversed());
		int size = number(r.param("page_size"), 10);
		int from = (number(r.param("page_num"), 1) - 1) * size;
		JsonArray data = new JsonArray();
		for (int i = Math.max(from, 0); i < found.size() && i < from + size; i++) {
			JsonObject q = found.get(i);
			data.add(obj("qa_id", str(q, "qa_id"), "qa_title", str(q, "qa_title"), "op_date", str(q, "op_date"),
					"statusDesc", str(q, "status").equals("a") ? "已解答" : "待解答"));
		}
		return obj("status", "1", "data", data);
	}

	/** The question, its exam item (questions by exam_dtl_id = test_id), the reply, and the votes. */
	static Object detail(Req r) {
		JsonObject user = r.user("user_id");
		if (user == null) {
			return obj("status", "0", "error_msg", "登录已过期，请重新登录");
		}
		JsonObject q = r.store.find("qa", "qa_id", r.param("qa_id"));
		if (q == null) {
			return obj("status", "0", "error_msg", "该提问不存在");
		}
		JsonObject item = str(q, "exam_dtl_id").isEmpty() ? null : r.store.find("questions", "test_id", str(q, "exam_dtl_id"));
		JsonArray options = arr(item, "options");
		String[] abc = new String[5];
		for (int i = 0; i < abc.length; i++) {
			abc[i] = i < options.size() ? options.get(i).getAsString() : "";
		}
		JsonObject data = obj("qa_id", str(q, "qa_id"), "qa_title", str(q, "qa_title"), "op_date", str(q, "op_date"),
				"chapterName", str(r.store.find("chapters", "chapter_id", str(q, "chapter_id")), "chapter_name"),
				"unitsName", str(r.store.find("sections", "section_id", str(q, "section_id")), "section_name"),
				"contents", str(q, "contents"), "reply_contents", str(q, "reply_contents"), "status", str(q, "status"),
				"com_stem", str(item, "common_title"), "stem", str(item, "topic"),
				"a", abc[0], "b", abc[1], "c", abc[2], "d", abc[3], "e", abc[4],
				"answer", str(item, "true_answer").replace(Exams.MULTI, ""), "analysis", str(item, "analysis"));
		JsonObject out = votes(r.store, q, str(user, "user_id"));
		out.add("data", data);
		return out;
	}

	/** Sets the session user's vote on the question to isVote ("1" voted, "0" not). */
	static Object vote(Req r) {
		JsonObject user = r.sessionUser();
		if (user == null) {
			return obj("status", "0", "error_msg", "登录已过期，请重新登录");
		}
		JsonObject q = r.store.find("qa", "qa_id", r.param("qa_id"));
		if (q == null) {
			return obj("status", "0", "error_msg", "该提问不存在");
		}
		String uid = str(user, "user_id");
		JsonObject mine = null;
		for (JsonObject v : r.store.filter("votes", "qa_id", str(q, "qa_id"))) {
			if (str(v, "user_id").equals(uid)) {
				mine = v;
			}
		}
		if (r.param("isVote").equals("1") && mine == null) {
			r.store.add("votes", obj("qa_id", str(q, "qa_id"), "user_id", uid));
		} else if (r.param("isVote").equals("0") && mine != null) {
			r.store.list("votes").remove(mine);
		}
		return votes(r.store, q, uid);
	}

	/** {status "1", isUpvoted, vote_count} of the question for the user. */
	private static JsonObject votes(Store store, JsonObject q, String uid) {
		List<JsonObject> all = store.filter("votes", "qa_id", str(q, "qa_id"));
		boolean voted = false;
		for (JsonObject v : all) {
			voted |= str(v, "user_id").equals(uid);
		}
		return obj("status", "1", "isUpvoted", voted ? "1" : "0", "vote_count", String.valueOf(all.size()));
	}

	/**
	 * Saves the session user's question. The major must be one of the user's bound cards; a question tied to
	 * an exam item (exam_dtl_id) takes that item's chapter and unit when none is sent. majorm_name is not read:
	 * major_id names the major.
	 */
	static Object save(Req r) {
		JsonObject user = r.sessionUser();
		if (user == null) {
			return obj("status", "0", "msg", "登录已过期，请重新登录");
		}
		String uid = str(user, "user_id");
		String major = r.param("major_id");
		if (major.isEmpty() || !AccountApi.majors(r.store, user).contains(major)) {
			return obj("status", "0", "msg", "您还没有开通该专业");
		}
		if (r.param("qa_title").trim().isEmpty() || r.param("contents").trim().isEmpty()) {
			return obj("status", "0", "msg", "请填写提问标题和内容");
		}
		String chapter = r.param("chapter");
		String section = r.param("units");
		JsonObject item = r.store.find("questions", "test_id", r.param("exam_dtl_id"));
		if (r.param("exam_dtl_id").isEmpty()) {
			item = null;
		} else if (item == null) {
			return obj("status", "0", "msg", "该试题不存在");
		}
		if (item != null && chapter.isEmpty()) {
			chapter = str(item, "chapter_id");
			section = str(item, "section_id");
		}
		r.store.add("qa", obj("qa_id", r.store.nextId("qa", "qa_id"), "user_id", uid, "major_id", major,
				"chapter_id", chapter, "section_id", section, "exam_dtl_id", item == null ? "" : str(item, "test_id"),
				"qa_title", r.param("qa_title"), "contents", r.param("contents"),
				"op_date", Store.now(), "status", "q",
				"reply_contents", "", "reply_user_id", ""));
		return obj("status", "1", "msg", "提问成功");
	}

	/** The major of the exam item's chapter. */
	static Object examMajors(Req r) {
		JsonObject item = r.store.find("questions", "test_id", r.param("exam_dtl_id"));
		JsonObject chapter = item == null ? null : r.store.find("chapters", "chapter_id", str(item, "chapter_id"));
		JsonObject major = chapter == null ? null : r.store.find("majors", "major_id", str(chapter, "major_id"));
		if (major == null) {
			return obj("status", "0", "msg", "未找到该试题的专业");
		}
		JsonArray data = new JsonArray();
		data.add(obj("major_id", str(major, "major_id"), "major_name", str(major, "major_name")));
		return obj("status", "1", "data", data);
	}

	/** A bare array [{mode_id, mode_name}]: the major's chapters (object_type "5") or the chapter's units ("6"). */
	static Object tree(Req r) {
		JsonArray out = new JsonArray();
		String mode = r.param("mode_id");
		if (r.param("object_type").equals("5")) {
			for (JsonObject c : r.store.filter("chapters", "major_id", mode)) {
				out.add(obj("mode_id", str(c, "chapter_id"), "mode_name", str(c, "chapter_name")));
			}
		} else if (r.param("object_type").equals("6")) {
			for (JsonObject s : r.store.filter("sections", "chapter_id", mode)) {
				out.add(obj("mode_id", str(s, "section_id"), "mode_name", str(s, "section_name")));
			}
		}
		return out;
	}

	private static int number(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}
}
