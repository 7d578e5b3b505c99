/*
 * A serializable holder for one question. Its identifiers, type, shared stem, topic, option text,
 * correct answer, analysis and video link are all kept as plain strings with plain getters and
 * setters. Nothing here parses or checks a value, so any format inside option_set or true_answer
 * is decided by the code that fills and reads it.
 */
package com.pellenex.medic.fm.testonline.data;

import java.io.Serializable;

/**
 * 题目基类
 */
public class QEntity implements Serializable {
    /**
     * The fixed version id lets instances inside a serialized AllQEntity list round-trip; a
     * changed id makes the old serialized data fail with InvalidClassException.
     */
    private static final long serialVersionUID = 8593080707246673450L;
    private String test_id;
    /**
     * The question number is a String like the other fields, so sorting by it is textual unless
     * the caller converts it: "10" sorts before "9".
     */
    private String test_num;
    private String test_type;
    private String common_title;
    private String topic;
    private String option_set;
    private String true_answer;
    private String analysis;
    private String exam_dtl_id;
    private String video_url;

    public String getTest_id() {
        return test_id;
    }

    public void setTest_id(String test_id) {
        this.test_id = test_id;
    }

    public String getTest_num() {
        return test_num;
    }

    public void setTest_num(String test_num) {
        this.test_num = test_num;
    }

    public String getTest_type() {
        return test_type;
    }

    public void setTest_type(String test_type) {
        this.test_type = test_type;
    }

    public String getCommon_title() {
        return common_title;
    }

    public void setCommon_title(String common_title) {
        this.common_title = common_title;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getOption_set() {
        return option_set;
    }

    public void setOption_set(String option_set) {
        this.option_set = option_set;
    }

    public String getTrue_answer() {
        return true_answer;
    }

    public void setTrue_answer(String true_answer) {
        this.true_answer = true_answer;
    }

    public String getAnalysis() {
        return analysis;
    }

    public void setAnalysis(String analysis) {
        this.analysis = analysis;
    }

    public String getExam_dtl_id() {
        return exam_dtl_id;
    }

    public void setExam_dtl_id(String exam_dtl_id) {
        this.exam_dtl_id = exam_dtl_id;
    }

    public String getVideo_url() {
        return video_url;
    }

    public void setVideo_url(String video_url) {
        this.video_url = video_url;
    }


}
