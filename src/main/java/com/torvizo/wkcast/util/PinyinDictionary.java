package com.torvizo.wkcast.util;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/** Readings of a character in pinyin (Latin letters), from the framework's ICU transliterator. */
public class PinyinDictionary {
    private static PinyinDictionary instance;
    private final Transliterator transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");

    public static synchronized PinyinDictionary getInstance() {
        if (instance == null) instance = new PinyinDictionary();
        return instance;
    }

    /** One entry for a character that has a reading (a Latin letter reads as itself); none for a blank. */
    public ArrayList<PinyinEntry> lookup(String oneChar) {
        ArrayList<PinyinEntry> entries = new ArrayList<>();
        String pinyin = transliterator.transliterate(oneChar).trim();
        if (!pinyin.isEmpty()) entries.add(new PinyinEntry(pinyin));
        return entries;
    }

    public static class PinyinEntry {
        public final String pinyin;

        PinyinEntry(String pinyin) {
            this.pinyin = pinyin;
        }
    }
}
