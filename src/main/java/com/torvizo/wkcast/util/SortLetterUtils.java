/*
 * Picks an uppercase index letter for grouping names. It looks up the first character in
 * PinyinDictionary and takes the first letter of the first entry's pinyin. The result is an
 * uppercase A–Z letter, "#" when there is no entry or the letter is not Latin, or an empty string
 * for empty input.
 */
package com.torvizo.wkcast.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SortLetterUtils {

    /**
     * 根据name,获取name的首字母
     */
    public static String getSortLetter(String str) {
        //匹配单个英文字母的正则表达式
        Pattern pattern = Pattern.compile("[a-zA-Z]");
        String sortString;
        if (TextUtils.isEmpty(str) || str.length() <= 0) {
            return "";
        }
        String first = String.valueOf(str.charAt(0));
        StringBuilder result = new StringBuilder();
        ArrayList<PinyinDictionary.PinyinEntry> entries = PinyinDictionary.getInstance().lookup(first);
        if (entries == null || entries.size() < 1) {
            result.append("#");
        } else {
            // Only the first entry is used. If its pinyin is "zhang", the result is "Z".
            result.append(entries.get(0).pinyin);
        }
        sortString = result.toString();
        if (!TextUtils.isEmpty(sortString) && sortString.length() > 0) {
            char firstChar = sortString.charAt(0);
            String sortLetter = String.valueOf(firstChar).toUpperCase();
            //正则表达式判断首字母是否是英文字母
            Matcher matcher = pattern.matcher(sortLetter);
            if (matcher.matches()) {
                return sortLetter;
            }
            return "#";
        } else {
            // This branch is reached only when the first entry's pinyin is empty, and then an
            // empty string is returned.
            return sortString;
        }
    }
}
