// The backend replacement for the app's server (written from the app's calls, ref/api.md):
// my mistakes and their redo, the score ranking and the weak knowledge points (E29-E33), all computed from
// the saved answers.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.AccountApi.refusal;
import static backend.Exams.PAPER_TYPES;
import static backend.Exams.SEP;
import static backend.Exams.isRight;
import static backend.Exams.number;
import static backend.Store.arr;
import static backend.Store.obj;
import static backend.Store.str;

public class MistakeApi {

	/** The error levels MyMistakesCF opens, in list order. */
	static final String[] LEVELS = { "不应该错", "必须掌握", "继续努力" };
	/** The test types MyMistakesCF opens that the store's answers can have, in list order. */
	static final String[] TYPES = { "同步练习", "模拟试卷", "冲刺试卷", "全国模考" };
	/** How many points a weak-point tab lists. */
	static final int WEAK_POINTS = 5;

	public static void register(Server s) {
		s.route("/MyErrorInterface/geterrorlist.do", MistakeApi::errorList);
		s.route("/MyErrorInterface/goexam.do", MistakeApi::goExam);
		s.route("/MyErrorInterface/save.do", MistakeApi::save);
		s.route("/phone_my_ranking/list.do", MistakeApi::ranking);
		s.route("/phoneweakknolodge/queryWeakKnolodge.do", MistakeApi::weakPoints);
	}

	// ---- my mistakes ----

	/** {"status","msg","data":[{"type":header,"type_data":[{"type_name","number","test_id" (ids joined ",")}]}]}. */
	static Object errorList(Req r) {
		JsonObject user = r.user("userUID");
		JsonObject refused = refusal(r.store, user, "myFalseExam");
		if (refused != null) {
			return refused;
		}
		Map<String, Set<String>> mistakes = mistakes(r.store, str(user, "user_id"));
		JsonArray levels = new JsonArray();
		for (String level : LEVELS) {
			levels.add(row(level, mistakeQuestions(r.store, mistakes, level, "")));
		}
		JsonArray types = new JsonArray();
		for (String type : TYPES) {
			types.add(row(type, mistakeQuestions(r.store, mistakes, "", type)));
		}
		JsonArray data = new JsonArray();
		data.add(obj("type", "错题等级", "type_data", levels));
		data.add(obj("type", "考试类型", "type_data", types));
		return obj("status", "1", "msg", "", "data", data);
	}

	private static JsonObject row(String name, List<JsonObject> questions) {
		List<String> ids = new ArrayList<>();
		for (JsonObject q : questions) {
			ids.add(str(q, "test_id"));
		}
		return obj("type_name", name, "number", String.valueOf(ids.size()), "test_id", String.join(",", ids));
	}

	/** The mistakes of one level or (when level is "") of one test type, in store order; data in the format of api.md 1.4. */
	static Object goExam(Req r) {
		JsonObject user = r.user("userUID");
		JsonObject refused = refusal(r.store, user, "myFalseExam");
		if (refused != null) {
			return refused;
		}
		String level = r.param("errorlevel");
		String type = r.param("exam_type");
		if (level.isEmpty() && type.isEmpty()) {
			return obj("status", "0", "msg", "请选择错题类别");
		}
		List<JsonObject> questions = mistakeQuestions(r.store, mistakes(r.store, str(user, "user_id")), level, type);
		if (questions.isEmpty()) {
			return obj("status", "0", "msg", "没有错题");
		}
		List<String> ids = new ArrayList<>();
		List<String> rights = new ArrayList<>();
		JsonArray tests = new JsonArray();
		for (JsonObject q : questions) {
			ids.add(str(q, "test_id"));
			rights.add(str(q, "true_answer"));
			tests.add(Exams.row(q, tests.size() + 1));
		}
		return obj("status", "1", "data", obj("title_set", String.join(SEP, ids),
				"answer_right_set", String.join(SEP, rights), "test_data", tests));
	}

	/** Saves the redo as an answers entry of source "mistakes"; a right answer takes the question out of the mistakes. */
	static Object save(Req r) {
		JsonObject user = r.user("userUID");
		JsonObject refused = refusal(r.store, user, "myFalseExam");
		if (refused != null) {
			return refused;
		}
		String[] ids = r.param("test_ids").split(SEP, -1);
		String[] given = r.param("answer_real_set").split(SEP, -1);
		JsonArray testIds = new JsonArray();
		JsonArray answers = new JsonArray();
		int right = 0;
		for (int i = 0; i < ids.length; i++) {
			JsonObject q = r.store.find("questions", "test_id", ids[i].trim());
			if (q == null) {
				continue;
			}
			String a = i < given.length ? given[i].trim() : "";
			testIds.add(str(q, "test_id"));
			answers.add(a);
			if (isRight(q, a)) {
				right++;
			}
		}
		if (testIds.size() == 0) {
			return obj("status", "0", "msg", "没有可保存的题目");
		}
		r.store.add("answers", obj("answer_id", r.store.nextId("answers", "answer_id"), "user_id", str(user, "user_id"),
				"source", "mistakes", "exam_type", "", "paper_id", "", "km_id", "", "section_id", "",
				"test_ids", testIds, "answers", answers, "submitted", "1", "surplus_time", "",
				"score", String.valueOf(right), "time", Store.now()));
		return obj("status", "1", "msg", "保存成功");
	}

	/**
	 * The user's mistakes: test_id -> the test types it was answered wrong in since its last right answer.
	 * Answers are taken in time order (the latest answer of a question decides); a paper counts once handed in.
	 */
	static Map<String, Set<String>> mistakes(Store store, String userId) {
		Map<String, Set<String>> out = new LinkedHashMap<>();
		for (JsonObject e : answered(store, userId)) {
			String type = testType(store, e);
			JsonArray ids = arr(e, "test_ids");
			JsonArray given = arr(e, "answers");
			for (int i = 0; i < ids.size() && i < given.size(); i++) {
				String id = ids.get(i).getAsString();
				JsonObject q = store.find("questions", "test_id", id);
				String a = given.get(i).getAsString().trim();
				if (q == null || a.isEmpty()) {
					continue;
				}
				if (isRight(q, a)) {
					out.remove(id);
				} else {
					Set<String> types = out.computeIfAbsent(id, k -> new LinkedHashSet<>());
					if (type != null) {
						types.add(type);
					}
				}
			}
		}
		return out;
	}

	/** The mistake questions of the level, or (level "") of the test type, in store order. */
	private static List<JsonObject> mistakeQuestions(Store store, Map<String, Set<String>> mistakes, String level, String type) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : store.list("questions")) {
			JsonObject q = e.getAsJsonObject();
			Set<String> types = mistakes.get(str(q, "test_id"));
			if (types != null && (level.isEmpty() ? types.contains(type) : str(q, "level").equals(level))) {
				out.add(q);
			}
		}
		return out;
	}

	// ---- ranking ----

	/** Per handed-in exam part of the user: {"exam_type","exam_name","score","class_rank","school_rank","subject"}. */
	static Object ranking(Req r) {
		JsonObject user = r.user("userUID");
		JsonObject refused = refusal(r.store, user, "scoresRank");
		if (refused != null) {
			return refused;
		}
		// user_id|paper_id|km_id -> the latest handed-in entry
		Map<String, JsonObject> latest = new HashMap<>();
		for (JsonElement e : r.store.list("answers")) {
			JsonObject a = e.getAsJsonObject();
			if (str(a, "source").equals("paper") && str(a, "submitted").equals("1")) {
				String key = str(a, "user_id") + "|" + str(a, "paper_id") + "|" + str(a, "km_id");
				JsonObject old = latest.get(key);
				if (old == null || str(a, "time").compareTo(str(old, "time")) >= 0) {
					latest.put(key, a);
				}
			}
		}
		String uid = str(user, "user_id");
		JsonArray data = new JsonArray();
		for (JsonElement pe : r.store.list("papers")) {
			JsonObject paper = pe.getAsJsonObject();
			for (JsonElement parte : arr(paper, "parts")) {
				JsonObject part = parte.getAsJsonObject();
				String exam = "|" + str(paper, "paper_id") + "|" + str(part, "km_id");
				JsonObject mine = latest.get(uid + exam);
				if (mine == null) {
					continue;
				}
				double score = score(r.store, mine, part);
				int classRank = 1;
				int schoolRank = 1;
				for (Map.Entry<String, JsonObject> other : latest.entrySet()) {
					if (!other.getKey().endsWith(exam) || score(r.store, other.getValue(), part) <= score) {
						continue;
					}
					JsonObject u = r.store.find("users", "user_id", str(other.getValue(), "user_id"));
					if (same(u, user, "class_id")) {
						classRank++;
					}
					if (same(u, user, "school_id")) {
						schoolRank++;
					}
				}
				JsonObject subject = r.store.find("subjects", "subject_id", str(part, "subject_id"));
				data.add(obj("exam_type", str(paper, "exam_type"), "exam_name", str(paper, "paper_name"),
						"score", number(score),
						"class_rank", str(user, "class_id").isEmpty() ? "-" : String.valueOf(classRank),
						"school_rank", str(user, "school_id").isEmpty() ? "-" : String.valueOf(schoolRank),
						"subject", str(subject, "subject_name")));
			}
		}
		return obj("status", "1", "msg", "", "data", data);
	}

	private static boolean same(JsonObject a, JsonObject b, String field) {
		return a != null && !str(b, field).isEmpty() && str(a, field).equals(str(b, field));
	}

	/** The entry's score; when it has none, its right answers times the part's score_each. */
	private static double score(Store store, JsonObject entry, JsonObject part) {
		try {
			return Double.parseDouble(str(entry, "score"));
		} catch (NumberFormatException ignored) {
		}
		double each = str(part, "score_each").isEmpty() ? 1 : Double.parseDouble(str(part, "score_each"));
		JsonArray ids = arr(entry, "test_ids");
		JsonArray given = arr(entry, "answers");
		int right = 0;
		for (int i = 0; i < ids.size() && i < given.size(); i++) {
			JsonObject q = store.find("questions", "test_id", ids.get(i).getAsString());
			if (q != null && isRight(q, given.get(i).getAsString())) {
				right++;
			}
		}
		return right * each;
	}

	// ---- weak knowledge points ----

	/** One tab per subject: {"type_name","type_data":[{"point","percentage" ("85%"),"advice"}]}, lowest correct rate first. */
	static Object weakPoints(Req r) {
		JsonObject user = r.user("userUID");
		JsonObject refused = refusal(r.store, user, "weakKnolodge");
		if (refused != null) {
			return refused;
		}
		List<JsonObject> entries = answered(r.store, str(user, "user_id"));
		JsonArray data = new JsonArray();
		for (JsonElement se : r.store.list("subjects")) {
			JsonObject subject = se.getAsJsonObject();
			// point_id -> {right, answered}
			Map<String, int[]> counts = new LinkedHashMap<>();
			for (JsonObject e : entries) {
				JsonArray ids = arr(e, "test_ids");
				JsonArray given = arr(e, "answers");
				for (int i = 0; i < ids.size() && i < given.size(); i++) {
					JsonObject q = r.store.find("questions", "test_id", ids.get(i).getAsString());
					String a = given.get(i).getAsString().trim();
					if (q == null || a.isEmpty() || !str(q, "subject_id").equals(str(subject, "subject_id"))) {
						continue;
					}
					int[] c = counts.computeIfAbsent(str(q, "point_id"), k -> new int[2]);
					c[0] += isRight(q, a) ? 1 : 0;
					c[1]++;
				}
			}
			List<Map.Entry<String, int[]>> points = new ArrayList<>(counts.entrySet());
			points.sort((x, y) -> Integer.compare(rate(x.getValue()), rate(y.getValue())));
			JsonArray rows = new JsonArray();
			for (Map.Entry<String, int[]> p : points.subList(0, Math.min(WEAK_POINTS, points.size()))) {
				JsonObject point = r.store.find("exampoints", "point_id", p.getKey());
				String name = point == null ? "" : str(point, "point_name");
				int rate = rate(p.getValue());
				rows.add(obj("point", name, "percentage", rate + "%", "advice", advice(name, rate, p.getValue())));
			}
			data.add(obj("type_name", str(subject, "subject_name"), "type_data", rows));
		}
		return obj("status", "1", "msg", "", "data", data);
	}

	/** Correct rate in whole percent. */
	private static int rate(int[] c) {
		return Math.round(100f * c[0] / c[1]);
	}

	private static String advice(String point, int rate, int[] c) {
		String done = "共答" + c[1] + "题，答对" + c[0] + "题。";
		if (rate < 60) {
			return done + "对“" + point + "”掌握薄弱，建议重新学习该考点的讲解和视频，再做同步练习巩固。";
		}
		if (rate < 80) {
			return done + "对“" + point + "”尚未完全掌握，建议复习要点并重做错题。";
		}
		return done + "对“" + point + "”掌握较好，保持练习即可。";
	}

	// ---- shared ----

	/** The user's answers entries that count, in time order: every practice and redo entry, and handed-in papers. */
	static List<JsonObject> answered(Store store, String userId) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject e : store.filter("answers", "user_id", userId)) {
			if (!str(e, "source").equals("paper") || str(e, "submitted").equals("1")) {
				out.add(e);
			}
		}
		out.sort((x, y) -> str(x, "time").compareTo(str(y, "time")));
		return out;
	}

	/** The test type name of an entry (同步练习 or the paper's type), or null for a mistakes redo. */
	private static String testType(Store store, JsonObject e) {
		String source = str(e, "source");
		if (source.equals("mistakes")) {
			return null;
		}
		if (!source.equals("paper")) {
			return "同步练习";
		}
		String examType = str(e, "exam_type");
		if (examType.isEmpty()) {
			examType = str(store.find("papers", "paper_id", str(e, "paper_id")), "exam_type");
		}
		return PAPER_TYPES.get(examType);
	}
}
