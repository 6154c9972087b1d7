/*
 * Glob matching in a single pass that backtracks only to the most recent star.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

/**
 * 文件名匹配：规则中 * 匹配任意串，? 匹配单个字符；规则为空或 * 时全部匹配
 */
public class Matcher {

    public static boolean isMatch(String fileName, String rule) {
        if (StringUtils.isEmpty(rule)) {
            return true;
        }
        // s and p walk the name and the rule; star remembers the last * seen and mark how far the
        // name had got when * was tried, so a mismatch resumes with that * taking one more
        // character.
        int s = 0, p = 0, star = -1, mark = 0;
        while (s < fileName.length()) {
            if (p < rule.length() && (rule.charAt(p) == '?' || rule.charAt(p) == fileName.charAt(s))) {
                s++;
                p++;
            } else if (p < rule.length() && rule.charAt(p) == '*') {
                star = p++;
                mark = s;
            } else if (star != -1) {
                p = star + 1;
                s = ++mark;
            } else {
                return false;
            }
        }
        // Leftover stars match the empty string, e.g. "ab" matches "ab**".
        while (p < rule.length() && rule.charAt(p) == '*') {
            p++;
        }
        return p == rule.length();
    }
}
