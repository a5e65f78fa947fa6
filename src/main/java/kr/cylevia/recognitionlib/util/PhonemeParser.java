/*
 * Breaks a string into lists of code points per char: a precomposed Hangul syllable becomes its
 * initial, medial and final conjoining jamo, and any other char becomes a one-element list. The
 * counters tally jamo by position and non-Hangul chars; the constructor zeros them once, so
 * further parse calls add to them. getSequentialHitCount compares two parsed texts syllable by
 * syllable.
 */
package kr.cylevia.recognitionlib.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhonemeParser {
    public static final String logTag = "PhonemeParser";
    public List<List<Integer>> phonemes;
    /**
     * koreans counts jamo, not syllables, so it is the sum of uppers, middles and lowers.
     */
    public int koreans, uppers, middles, lowers, others;

    public PhonemeParser(String text) {
        koreans = uppers = middles = lowers = others = 0;
        phonemes = new ArrayList<>();
        parse(text);
    }

    public final void parse(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '\uAC00' && c <= '\uD7A4') {
                // decompose a Hangul syllable into initial, medial and final jamo
                c = (char) (c - '\uAC00');
                // Example: for '한' (U+D55C) the offset is 10588, so lower is 4, middle is 378 % 21
                // = 0 and upper is 18. These map to 4370, 4449 and 4523 in the conjoining jamo
                // block.
                int lower = c % 28;
                int middle = ((c - lower) / 28) % 21;
                int upper = ((c - lower) / 28) / 21;

                upper = 4352 + upper;
                middle = 4449 + middle;
                lower = 4519 + lower;

                List<Integer> phoneme = new ArrayList<>();
                // With the offsets above, only the final slot can equal 4519 (final index 0), so
                // '가' yields two entries and is not counted in lowers.
                if (upper != 4519) {
                    phoneme.add(upper);
                    koreans++;
                    uppers++;
                }
                if (middle != 4519) {
                    phoneme.add(middle);
                    koreans++;
                    middles++;
                }
                if (lower != 4519) {
                    phoneme.add(lower);
                    koreans++;
                    lowers++;
                }

                if (!phoneme.isEmpty())
                    phonemes.add(phoneme);
            } else {
                // Iteration is per char, so a character outside the BMP adds two one-element
                // entries, one per surrogate.
                phonemes.add(Collections.singletonList((int)c));
                others++;
            }
        }
    }

    /**
     * Compares syllables pairwise from the start and stops at the end of either text, at a list
     * shorter than 2 or at the first differing jamo. The result counts the syllable that stopped
     * the scan, so a first-syllable mismatch gives 1.
     */
    public int getSequentialHitCount(PhonemeParser pp) {
        List<List<Integer>> targetPhonemes = pp.getPhonemes();

        int phonemeIndex;
        boolean tempResult = true;
        StringBuilder sb = new StringBuilder("동일 음소 연속 개수 : ");

        for (phonemeIndex = 0; phonemeIndex < phonemes.size() && phonemeIndex < targetPhonemes.size() && tempResult; phonemeIndex++) {
            List<Integer> rp = phonemes.get(phonemeIndex);
            List<Integer> tp = targetPhonemes.get(phonemeIndex);

            if (rp.size() < 2 || tp.size() < 2) {
                tempResult = false;
                continue;
            }

            tempResult = true;
            // Only the shorter list is compared, so '가' against '각' counts as fully matching
            // because the extra final jamo is ignored.
            int length = Math.min(rp.size(), tp.size());
            for (int i = 0; i < length && tempResult; i++) {
                char c1 = (char) (int) rp.get(i);
                char c2 = (char) (int) tp.get(i);

                tempResult = c1 == c2;

                if (tempResult)
                    sb.append(MessageFormat.format("\n[{0}/{1},{2}] 동일함", phonemeIndex, i, c1));
            }
        }

        // The trace is logged only when at least two syllables were scanned.
        if (phonemeIndex >= 2)
            DebugUtil.v(logTag, sb.toString());

        // When every compared syllable matches, this equals the shorter text's syllable count; an
        // empty text gives 0.
        return phonemeIndex;
    }

    public int getKoreans() {
        return koreans;
    }

    public int getLowers() {
        return lowers;
    }

    public int getMiddles() {
        return middles;
    }

    public int getOthers() {
        return others;
    }

    public List<List<Integer>> getPhonemes() {
        return phonemes;
    }

    /**
     * Mixes jamo and chars: "한a" gives 3 + 1 = 4.
     */
    public int getTotal() { return koreans + others; }

    public int getUppers() {
        return uppers;
    }
}
