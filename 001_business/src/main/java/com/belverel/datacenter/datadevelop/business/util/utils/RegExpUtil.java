/*
 * Thin wrappers over java.util.regex that compile the pattern on each call and either list every
 * match or test whether any match exists.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExpUtil {


    /**
     * 查找满足正则表达式的所有字符串
     */
    public static  List<String> find(String origin, String regExp){
        // An invalid regExp throws PatternSyntaxException.
        Pattern compile = Pattern.compile(regExp);
        Matcher matcher = compile.matcher(origin);
        List<String> strings = new ArrayList<>(  );
        // Each whole match is collected in order, and matches do not overlap; an empty list means
        // there was no match.
        while (matcher.find()){
            String group = matcher.group();
            strings.add(group);
        }
        return strings;
    }

    /**
    * 判断字符串是否含有该正则表达式
    */
    public static boolean isFound(String origin, String regExp){
        Pattern compile = Pattern.compile(regExp);
        Matcher matcher = compile.matcher(origin);
        // find succeeds when any substring matches, unlike matches, which needs the whole string
        // to match.
        return matcher.find();
    }

    /**
    * 判断字符串是否含有该正则表达式,忽略大小写
    */
    public static boolean isFoundIgnorecase(String origin, String regExp){
        // Same test as isFound, with letter case ignored in both the pattern and the text.
        Pattern compile = Pattern.compile(regExp,Pattern.CASE_INSENSITIVE);
        Matcher matcher = compile.matcher(origin);
        return matcher.find();
    }
}
