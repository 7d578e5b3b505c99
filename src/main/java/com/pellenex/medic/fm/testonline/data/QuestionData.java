package com.pellenex.medic.fm.testonline.data;

import java.util.List;

/**
 * 通用题目
 *
 */

public class QuestionData {
    /**
     * 公共题干
     */
    public String title;
    /**
     * 题目选项
     */
    public List<String> choiceQuestionList;
    /**
     * 解析
     */
    public String anlysis;

    /**
     * 单选,多选
     */
    public boolean isSingleOption = true;
}
