// The backend replacement for the app's server (written from the app's calls, ref/api.md):
// what the question areas (practice, papers, mistakes, Q&A) share: the separators, a question's test_data row
// and the answer labels.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static backend.Store.arr;
import static backend.Store.obj;
import static backend.Store.str;

class Exams {

	/** The separator of title_set, answer_real_set, answer_right_set, score_set and option_set (ref/api.md 1.4). */
	static final String SEP = ",;,";
	/** The separator of the labels of a multiple answer. */
	static final String MULTI = ";;";
	/** Paper exam_type -> its test type name, which is also the testOnline resource that opens it. */
	static final Map<String, String> PAPER_TYPES = new HashMap<>();
	static {
		PAPER_TYPES.put("1", "模拟试卷");
		PAPER_TYPES.put("2", "冲刺试卷");
		PAPER_TYPES.put("3", "全国模考");
		PAPER_TYPES.put("7", "预测试卷");
	}

	/** One test_data row of the question, number num (from 1); option_set labels its options "A. .." ("1. .." for 案例分析题). */
	static JsonObject row(JsonObject q, int num) {
		boolean numbered = str(q, "test_type").equals("案例分析题");
		List<String> options = new ArrayList<>();
		JsonArray opts = arr(q, "options");
		for (int k = 0; k < opts.size(); k++) {
			options.add((numbered ? String.valueOf(k + 1) : String.valueOf((char) ('A' + k))) + ". " + opts.get(k).getAsString());
		}
		return obj("test_id", str(q, "test_id"), "test_num", String.valueOf(num), "test_type", str(q, "test_type"),
				"common_title", str(q, "common_title"), "topic", str(q, "topic"), "option_set", String.join(SEP, options),
				"true_answer", str(q, "true_answer"), "analysis", str(q, "analysis"), "exam_dtl_id", str(q, "test_id"));
	}

	/** The labels of an answer ("A;;C"): trimmed, upper-cased, blanks dropped, sorted; a repeated label stays. */
	private static List<String> labelList(String answer) {
		List<String> out = new ArrayList<>();
		for (String l : answer.split(MULTI)) {
			if (!l.trim().isEmpty()) {
				out.add(l.trim().toUpperCase());
			}
		}
		Collections.sort(out);
		return out;
	}

	/** The labels joined by ";;" ("C;;A" gives "A;;C", ";;C" gives "C"), the form a practice answer is kept and graded in. */
	static String normalize(String answer) {
		return String.join(MULTI, labelList(answer));
	}

	/** The labels of an answer as a set: "A;;C", ";;C;;A" and "C;;A" are the same answer. */
	static Set<String> labels(String answer) {
		return new TreeSet<>(labelList(answer));
	}

	/** Whether the answer's labels ("A", "A;;C") are exactly the question's true ones, in any order. */
	static boolean isRight(JsonObject q, String answer) {
		return labels(answer).size() > 0 && labels(answer).equals(labels(str(q, "true_answer")));
	}

	/** A score: whole numbers without ".0". */
	static String number(double d) {
		return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
	}
}
