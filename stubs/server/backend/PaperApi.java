// The backend replacement for the app's server (written from the app's calls, ref/api.md):
// mock, sprint, national and prediction papers: the list, a paper part's questions, saving and handing in (E26-E28).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static backend.AccountApi.majors;
import static backend.Exams.PAPER_TYPES;
import static backend.Exams.SEP;
import static backend.Exams.labels;
import static backend.Exams.number;
import static backend.Store.arr;
import static backend.Store.contains;
import static backend.Store.obj;
import static backend.Store.str;

/**
 * A paper part (one subject of a paper, its km_id) is one attempt record in "answers" (source "paper") per user.
 * The list's state of a part: "1" not started (no record), "0" saved but not handed in, "2" handed in.
 */
public class PaperApi {

	/** Exam types handed in once only (ModelFragment offers no redo for them). */
	static final List<String> ONE_ATTEMPT = Arrays.asList("3");

	public static void register(Server s) {
		s.route("/phonetest/simulation_test_list.do", PaperApi::list);
		s.route("/phonetest/simulation_test_toExam.do", PaperApi::toExam);
		s.route("/phonetest/simulation_test_save.do", PaperApi::save);
	}

	static Object list(Req r) {
		JsonObject user = r.user("userUID");
		String type = r.param("exam_type");
		if (user == null) {
			return obj("status", "0", "msg", "登录已过期，请重新登录");
		}
		if (!hasFeature(r.store, user, type)) {
			return obj("status", "0", "msg", "您还没有开通此项功能");
		}
		JsonArray data = new JsonArray();
		List<String> subjectIds = new ArrayList<>();
		Set<String> majors = majors(r.store, user, "testOnline", PAPER_TYPES.get(type));
		for (JsonObject paper : r.store.filter("papers", "exam_type", type)) {
			if (!majors.contains(str(paper, "major_id"))) {
				continue;
			}
			JsonArray subjectData = new JsonArray();
			for (JsonElement e : arr(paper, "parts")) {
				JsonObject part = e.getAsJsonObject();
				JsonObject rec = record(r.store, user, str(part, "km_id"));
				String state = rec == null ? "1" : str(rec, "submitted").equals("1") ? "2" : "0";
				subjectData.add(obj("subjectName", subjectName(r.store, str(part, "subject_id")),
						"subjectID", str(part, "subject_id"), "state", state,
						"score", state.equals("2") ? str(rec, "score") : "0"));
				if (!subjectIds.contains(str(part, "subject_id"))) {
					subjectIds.add(str(part, "subject_id"));
				}
			}
			JsonObject major = r.store.find("majors", "major_id", str(paper, "major_id"));
			data.add(obj("pageName", str(paper, "paper_name"), "pageID", str(paper, "paper_id"),
					"majorName", str(major, "major_name"), "majorId", str(paper, "major_id"), "subjectData", subjectData));
		}
		if (data.size() == 0) {
			return obj("status", "0", "msg", str(r.store.settings(), "noTestWarning"));
		}
		JsonArray subjects = new JsonArray();
		for (JsonElement e : r.store.list("subjects")) {
			String id = str(e.getAsJsonObject(), "subject_id");
			if (subjectIds.contains(id)) {
				subjects.add(obj("subjcetName", subjectName(r.store, id), "subjectID", id));
			}
		}
		return obj("status", "1", "data", data, "subjects", subjects);
	}

	/** isSubmit "1" starts the part again (blank answers, full time); "0" continues or shows the saved attempt. */
	static Object toExam(Req r) {
		JsonObject user = r.user("userUID");
		JsonObject paper = r.store.find("papers", "paper_id", r.param("pageID"));
		JsonObject part = null;
		for (JsonElement e : arr(paper, "parts")) {
			if (str(e.getAsJsonObject(), "subject_id").equals(r.param("subjectID"))) {
				part = e.getAsJsonObject();
			}
		}
		String refusal = refusal(r.store, user, paper, part);
		if (refusal != null) {
			return obj("status", "0", "msg", refusal);
		}
		JsonObject rec = record(r.store, user, str(part, "km_id"));
		boolean again = r.param("isSubmit").equals("1");
		if (again && rec != null && str(rec, "submitted").equals("1") && ONE_ATTEMPT.contains(str(paper, "exam_type"))) {
			return obj("status", "0", "msg", "此试卷仅限做一次，您已交卷");
		}
		boolean saved = rec != null && !again;
		JsonArray ids = arr(part, "test_ids");
		JsonArray testData = new JsonArray();
		List<String> titles = new ArrayList<>();
		List<String> rights = new ArrayList<>();
		List<String> reals = new ArrayList<>();
		List<String> scores = new ArrayList<>();
		for (int i = 0; i < ids.size(); i++) {
			JsonObject q = r.store.find("questions", "test_id", ids.get(i).getAsString());
			String label = saved && i < arr(rec, "answers").size() ? arr(rec, "answers").get(i).getAsString() : "";
			titles.add(str(q, "test_id"));
			rights.add(str(q, "true_answer"));
			reals.add(label.isEmpty() ? " " : label);
			scores.add(str(part, "score_each"));
			testData.add(Exams.row(q, i + 1));
		}
		return obj("status", "1", "data", obj("title_set", String.join(SEP, titles),
				"answer_right_set", String.join(SEP, rights), "answer_real_set", String.join(SEP, reals),
				"pageID", str(paper, "paper_id"), "subjectID", str(part, "subject_id"), "km_id", str(part, "km_id"),
				"surplusTime", saved ? str(rec, "surplus_time") : str(part, "total_time"),
				"totalTime", str(part, "total_time"), "score_set", String.join(SEP, scores), "test_data", testData));
	}

	/** param: {userUID, km_id, title_set, surplusTime, score_set, isSubmit, answer_real_set, answer_right_set}. */
	static Object save(Req r) {
		JsonObject p = r.json("param");
		if (p == null) {
			return obj("status", "0", "msg", "参数错误");
		}
		JsonObject user = r.user(p);
		JsonObject paper = null;
		JsonObject part = null;
		for (JsonElement pe : r.store.list("papers")) {
			for (JsonElement e : arr(pe.getAsJsonObject(), "parts")) {
				if (str(e.getAsJsonObject(), "km_id").equals(str(p, "km_id"))) {
					paper = pe.getAsJsonObject();
					part = e.getAsJsonObject();
				}
			}
		}
		String refusal = refusal(r.store, user, paper, part);
		if (refusal != null) {
			return obj("status", "0", "msg", refusal);
		}
		JsonArray ids = arr(part, "test_ids");
		List<String> titles = new ArrayList<>();
		for (JsonElement e : ids) {
			titles.add(e.getAsString());
		}
		if (!String.join(SEP, titles).equals(str(p, "title_set"))) {
			return obj("status", "0", "msg", "试题与试卷不符");
		}
		JsonObject rec = record(r.store, user, str(part, "km_id"));
		if (rec != null && str(rec, "submitted").equals("1") && ONE_ATTEMPT.contains(str(paper, "exam_type"))) {
			return obj("status", "0", "msg", "此试卷仅限做一次，您已交卷");
		}
		String[] given = str(p, "answer_real_set").split(SEP, -1);
		JsonArray answers = new JsonArray();
		int right = 0;
		for (int i = 0; i < ids.size(); i++) {
			String label = i < given.length ? given[i].trim() : "";
			answers.add(label);
			JsonObject q = r.store.find("questions", "test_id", ids.get(i).getAsString());
			if (!label.isEmpty() && labels(label).equals(labels(str(q, "true_answer")))) {
				right++;
			}
		}
		boolean handIn = str(p, "isSubmit").equals("1");
		int total = Integer.parseInt(str(part, "total_time"));
		int left;
		try {
			left = Math.max(0, Math.min(total, Integer.parseInt(str(p, "surplusTime"))));
		} catch (NumberFormatException e) {
			left = total;
		}
		if (rec == null) {
			rec = r.store.add("answers", obj("answer_id", r.store.nextId("answers", "answer_id"), "user_id", str(user, "user_id"),
					"source", "paper", "exam_type", str(paper, "exam_type"), "paper_id", str(paper, "paper_id"),
					"km_id", str(part, "km_id"), "section_id", ""));
		}
		rec.add("test_ids", ids.deepCopy());
		rec.add("answers", answers);
		rec.addProperty("submitted", handIn ? "1" : "0");
		rec.addProperty("surplus_time", String.valueOf(left));
		rec.addProperty("score", handIn ? number(right * Double.parseDouble(str(part, "score_each"))) : "0");
		rec.addProperty("time", Store.now());
		return obj("status", "1", "msg", handIn ? "交卷成功" : "保存成功");
	}

	// ---- shared ----

	/** Why the user may not open the paper part, or null when they may. */
	private static String refusal(Store store, JsonObject user, JsonObject paper, JsonObject part) {
		if (user == null) {
			return "登录已过期，请重新登录";
		}
		if (paper == null || part == null) {
			return "未找到该试卷";
		}
		String name = PAPER_TYPES.get(str(paper, "exam_type"));
		if (name == null || !majors(store, user, "testOnline", name).contains(str(paper, "major_id"))) {
			return "您还没有开通此项功能";
		}
		return null;
	}

	/** Whether the user's bound cards grant the testOnline feature of the exam type. */
	private static boolean hasFeature(Store store, JsonObject user, String examType) {
		String name = PAPER_TYPES.get(examType);
		return name != null && contains(AccountApi.resources(store, str(user, "user_id")).getAsJsonArray("testOnline"), name);
	}

	private static JsonObject record(Store store, JsonObject user, String kmId) {
		for (JsonObject a : store.filter("answers", "user_id", str(user, "user_id"))) {
			if (str(a, "source").equals("paper") && str(a, "km_id").equals(kmId)) {
				return a;
			}
		}
		return null;
	}

	private static String subjectName(Store store, String subjectId) {
		return str(store.find("subjects", "subject_id", subjectId), "subject_name");
	}
}
