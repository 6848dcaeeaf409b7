/*
 * Compiled regular expressions for testing URLs, by default ones ending in static-resource
 * suffixes such as .css, .js or image types. setPatterns compiles a separator-delimited list once
 * into EXCEPT_REGEXPS. The match methods then test a URL against each program in order, returning
 * true on the first hit and false for an empty list.
 */
package com.dallanex.sso.client;

import java.util.StringTokenizer;

import org.apache.regexp.RE;
import org.apache.regexp.RECompiler;
import org.apache.regexp.REProgram;
import org.apache.regexp.RESyntaxException;

/**
 * 主要是url匹配处理功能，根据正则表达式，进行一系列的变换判断 正则管理类
 */


public class UrlPatternProcessor {

	private REProgram EXCEPT_REGEXPS[]; // 正则集合

	public static final String PATTERN_SEPARATOR = "%%";

	public UrlPatternProcessor() {

		setPatterns(STYLE_EXP);
	}

	/**
	 * 
	 * 以%%号分隔的正则
	 * 
	 * @param patterns
	 */
	public UrlPatternProcessor(String patterns) {

		setPatterns(patterns);
	}

	public void setPatterns(String patterns) {

		// StringTokenizer treats each character of the separator as a delimiter and skips empty
		// tokens, so a single '%' also splits; STYLE_EXP contains none and compiles as one
		// alternation.
		StringTokenizer st = new StringTokenizer(patterns, PATTERN_SEPARATOR);
		int size = st.countTokens();
		EXCEPT_REGEXPS = new REProgram[size];
		RECompiler recompiler = new RECompiler();
		int index = 0;
		while (st.hasMoreTokens()) {
			String spattern = st.nextToken();

			try {
				// 编译正则表达式
				REProgram pattern = recompiler.compile(spattern);
				EXCEPT_REGEXPS[index] = pattern;
				index++;
			} catch (RESyntaxException e) {
				// A syntax error aborts setPatterns with a new RESyntaxException carrying the
				// original error text.
				throw new RESyntaxException(new StringBuilder(
						"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02bd\ufffd\ufde8\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdpattern :").append(e.toString())
						.toString());
			}

		}
	}

	/**
	 * 是否在正则匹配中（忽略大小写）
	 * 
	 * @param url
	 * @return
	 */
	public boolean match(String url) {
		boolean matched = false;
		for (int i = 0; i < EXCEPT_REGEXPS.length; i++) {
			if (new RE(EXCEPT_REGEXPS[i], RE.MATCH_CASEINDEPENDENT).match(url)) {
				matched = true;
				break;
			}
		}
		return matched;

	}

	/**
	 * 是否在正则匹配中
	 * 
	 * @param url
	 * @param type
	 * @return
	 */
	public boolean match(String url, int type) {
		boolean matched = false;
		for (int i = 0; i < EXCEPT_REGEXPS.length; i++) {
			if (new RE(EXCEPT_REGEXPS[i], type).match(url)) {
				matched = true;
				break;
			}
		}
		return matched;

	}

	public static final String STYLE_EXP = "\\.css$|\\.js$|\\.jpg$|\\.gif$|\\.png$|\\.gzjs$|\\.gzcss";
}
