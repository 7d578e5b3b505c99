package com.pellenex.medic.globle;

/**
 * Option labels of the question sheets, read by index: QUESTION_OPTIONS for most question types,
 * QUESTION_OPTIONS_NUM for 案例分析题. The sheets read both tables at the same index, so they
 * are the same length.
 */
public class Constant {

	public static final String[] QUESTION_OPTIONS = { "A", "B", "C", "D",
			"E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
			"R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	public static final String[] QUESTION_OPTIONS_NUM = { "1", "2", "3", "4",
			"5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16",
			"17", "18", "19", "20", "21", "22", "23", "24", "25", "26" };
}
