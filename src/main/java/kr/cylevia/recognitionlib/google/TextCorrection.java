/*
 * Orders recognized text fragments, each a Word with a four-corner box, into reading lines along
 * an estimated writing direction. getTextDirection takes the angle between the centres of the end
 * words of the longest line of the group text. Each Word then gets an aligned box from
 * alignToDirection, and sortSyllables walks the words in input order, asking getSiteRelation how
 * far each lies from words already placed, and attaches it to a WordLine or opens a new one.
 * getSiteRelation and isSameHeight scale measured widths and heights by per-character ratio tables
 * from CharWidth and HeightInformation, so a gap is judged against what a space or a normal
 * character of that size would span. Region holds the corner geometry for aligning, merging and
 * ordering boxes by line intercepts, and the sorting methods read getAlignedRegion, which stays
 * null until alignToDirection or the parcel constructor fills it.
 */
package kr.cylevia.recognitionlib.google;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.google.api.services.vision.v1.model.Vertex;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.IntersectionMatrix;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.cylevia.recognitionlib.util.DebugUtil;
import kr.cylevia.recognitionlib.util.PhonemeParser;

/**
 * All members and every nested type are static, so callers use these helpers without an instance.
 */
public class TextCorrection  {

    // pattern
    public final static Pattern NUMBER_PATTERN = Pattern.compile("[0-9]+");
    /**
     * Covers the precomposed Hangul syllable block; callers call find() and then require the match
     * to equal the whole text, so a string qualifies only if every character is such a syllable.
     */
    public final static Pattern HANGUL_PATTERN = Pattern.compile("[가-힣]+");

    // tag
    public static final String TAG = "TextCorrection";

    static public String getTag() {
        return TAG;
    }

    static public Pattern getHangulPattern() {
        return HANGUL_PATTERN;
    }

    static public Pattern getNumberPattern() {
        return NUMBER_PATTERN;
    }


    /**
     * Ordered from closest to farthest apart. getSiteRelation picks one for a pair of words, and
     * sortSyllables acts only on adjacent, spaced and near, treating far and far_off alike.
     */
    public enum SiteRelation {
        adjacent, // 공백 너비 이내의 거리
        spaced, // 일반 글자 너비 이내의 거리

        near, // 일반 글자 너비 3배 이내의 거리
        far, // 그보다 먼 거리
        far_off, // 방향이 맞지 않아 거리로 판정하지 않은 글자
    }

    /**
     * Where a glyph sits vertically within a normal line height. getSiteRelation compares it only
     * when both words are extra_tiny, so that marks at different positions, such as a quote
     * (upper) and a comma (lower), can still be measured.
     */
    public enum HeightPosition {
        normal, upper, middle, lower
    }

    /**
     * The ordinal indexes HeightInformation.heightRatios, so the constants and that array must
     * stay in the same order.
     */
    public enum HeightType {
        tall, normal, medium, small, tiny, extra_tiny
    }

    /**
     * The ordinal indexes CharWidth.widthRatios, so the constants and that array must stay in the
     * same order.
     */
    public enum WidthType {
        wide, normal, medium, space, narrow, extra_narrow, extra_narrow2
    }
    /**
     * Classifies a text by the height its glyphs are expected to have compared with a normal
     * character, and by where that height sits. The result comes from the text alone, computed
     * once in the constructor; the box is never consulted.
     */
    public static class HeightInformation {

        public static Pattern bracketPattern = Pattern.compile("[|(){}\\[\\]]+");
        public static Pattern upperCasePattern = Pattern.compile("[A-Z]+");
        public static Pattern colonPattern = Pattern.compile("[:;]+");
        public static Pattern xHeightPattern = Pattern.compile("[acemnorsuvwxz]+");
        public static Pattern caretPattern = Pattern.compile("\\^+");
        public static Pattern operatorPattern = Pattern.compile("[*=+]+");
        public static Pattern quotePattern = Pattern.compile("[\"\'`]+");
        public static Pattern dashPattern = Pattern.compile("\\-+");
        public static Pattern punctuationPattern = Pattern.compile("[,._]+");

        /**
         * Expected glyph height as a fraction of a normal character. isSameHeight divides by
         * these, so no entry may be zero; e.g. 'x' (small, 0.55) next to 'H' (normal, 1) is
         * expected to be 55% as tall.
         */
        public static final double[] heightRatios = new double[]{
                1.2 /*tall*/, 1 /*normal*/, 0.8 /*medium*/, 0.55 /*small*/, 0.35 /*tiny*/, 0.15 /*extra_tiny*/
        };

        public HeightType heightType;
        public HeightPosition heightPosition;

        public final void setHeight(HeightType heightType, HeightPosition heightPosition) {
            this.heightType = heightType;
            this.heightPosition = heightPosition;
        }

        public double getHeightRatio() {
            return heightRatios[heightType.ordinal()];
        }

        /**
         * Tests the patterns in a fixed order and keeps the first whose match covers the whole
         * text. Text that mixes classes, such as 'Ab' or 'a1', and the empty string match nothing
         * and end with normal height at the normal position.
         */
        public HeightInformation(String text) {
            Matcher matcher;

            // 일반 글자
            // 키가 큰 글자
            matcher = bracketPattern.matcher(text);
            // find() followed by equals(text) accepts only when the first run found spans the
            // whole string: '((' passes, while 'a(' fails because the run found is '(' alone.
            if (matcher.find() && matcher.group().equals(text)) {
                setHeight(HeightType.tall, HeightPosition.normal);
                return;
            }

            // 한글 음절
            matcher = getHangulPattern().matcher(text);
            if (matcher.find() && matcher.group().equals(text)) {
                // Only the first entry returned by the parser is examined; a size of two leads to
                // normal height, any other size marks the syllable tall.
                List<Integer> phonemes = new PhonemeParser(text).getPhonemes().get(0);
                if (phonemes.size() == 2) {
                    char middle = (char) phonemes.get(1).intValue();
                    heightPosition = HeightPosition.normal;
                    // 중성이 ㅗ, ㅛ, ㅜ, ㅠ, ㅡ 인지 확인한다.
                    if (middle == '\u1169' || middle == '\u116d'
                            || middle == '\u116e' || middle == '\u1172' || middle == '\u1173') {
                        heightType = HeightType.normal;
                    } else {
                        heightType = HeightType.normal;
                    }
                } else {
                    heightType = HeightType.tall;
                    heightPosition = HeightPosition.normal;
                }
                return;
            }

            // 대문자
            matcher = upperCasePattern.matcher(text);
            if (matcher.find() && matcher.group().equals(text)) {
                setHeight(HeightType.normal, HeightPosition.normal);
                return;
            }

            // 숫자
            matcher= getNumberPattern().matcher(text);
            if (matcher.find()  && matcher.group().equals(text)) {
                setHeight(HeightType.medium, HeightPosition.normal);
                return;
            }

            // 짧은 글자
            // 콜론
            matcher = colonPattern.matcher(text);
            if (matcher.find()  && matcher.group().equals(text)) {
                setHeight(HeightType.small, HeightPosition.middle);
                return;
            }

            // x높이 글자
            matcher = xHeightPattern.matcher(text);
            if (matcher.find()  && matcher.group().equals(text)) {
                setHeight(HeightType.small, HeightPosition.lower);
                return;
            }

            // ^
            matcher = caretPattern.matcher(text);
            if (matcher.find()  && matcher.group().equals(text)) {
                setHeight(HeightType.tiny, HeightPosition.upper);
                return;
            }

            // operator
            matcher = operatorPattern.matcher(text);
            if (matcher.find()  && matcher.group().equals(text)) {
                setHeight(HeightType.tiny, HeightPosition.middle);
                return;
            }

            // quote
            matcher = quotePattern.matcher(text);
            if (matcher.find()  && matcher.group().equals(text)) {
                setHeight(HeightType.extra_tiny, HeightPosition.upper);
                return;
            }

            // dash
            matcher = dashPattern.matcher(text);
            if (matcher.find()  && matcher.group().equals(text)) {
                setHeight(HeightType.extra_tiny, HeightPosition.middle);
                return;
            }

            // punctuation
            matcher = punctuationPattern.matcher(text);
            if (matcher.find()  && matcher.group().equals(text)) {
                setHeight(HeightType.extra_tiny, HeightPosition.lower);
                return;
            }

            setHeight(HeightType.normal, HeightPosition.normal);
        }
    }

    /**
     * Classifies a text by its expected advance width relative to the widest glyphs, using the
     * same whole-match rule as HeightInformation; the first matching class in the constructor's
     * order wins.
     */
    public static class CharWidth {

        // 대문자 글자
        public static Pattern wideLetterPattern = Pattern.compile("[A-HJ-SU-XZ]+");

        public static Pattern digitPattern = Pattern.compile("[02-9TY]+");

        /**
         * Every lowercase letter except i, j and l; j is treated as a symbol, and i and l as
         * narrow marks.
         */
        public static Pattern lowercasePattern = Pattern.compile("[abcdefghkmnopqrstuvwxyz]+");

        public static Pattern symbolPattern = Pattern.compile("[j^*()\\-_+=<>/~]+");

        public static Pattern narrowSymbolPattern = Pattern.compile("[Iil1!|\":;`,]+");

        public static Pattern punctuationPattern = Pattern.compile("['.]+");

        /**
         * Advance width as a fraction of a wide glyph, indexed by WidthType ordinal.
         * getSiteRelation divides a measured width by one of these to estimate what a normal
         * character or a space of the same size would span, so no entry may be zero.
         */
        public static final double[] widthRatios = new double[]{
                1 /*wide*/, 0.8 /*normal*/, 0.533 /*medium*/, 0.37/*space*/,  0.33 /*narrow*/, 0.2 /*extra_narrow*/, 0.08/*extra_narrow2*/
        };

        /**
         * Looks up a class directly, as getSiteRelation does for normal (0.8) and space (0.37)
         * when no text is involved.
         */
        public static double widthOf(WidthType widthType) {
            return widthRatios[widthType.ordinal()];
        }

        public WidthType widthType;

        public double getWidthRatio() {
            return widthRatios[widthType.ordinal()];
        }

        /**
         * Hangul syllables and most capitals are wide, the remaining digits and capitals normal,
         * lowercase medium, symbols narrow, thin marks extra_narrow, and the apostrophe and full
         * stop extra_narrow2. Mixed or unlisted text and the empty string end as normal.
         */
        public CharWidth(String text) {
            Matcher matcher;

            // 일반 글자
            // 넓은 글자
            matcher = getHangulPattern().matcher(text);
            if (matcher.find() && matcher.group().equals(text)) {
                widthType = WidthType.wide;
                return;
            }
            matcher = wideLetterPattern.matcher(text);
            if (matcher.find() && matcher.group().equals(text)) {
                widthType = WidthType.wide;
                return;
            }

            // 일반
            matcher = digitPattern.matcher(text);
            if (matcher.find() && matcher.group().equals(text)) {
                widthType = WidthType.normal;
                return;
            }

            // 알파벳
            matcher = lowercasePattern.matcher(text);
            if (matcher.find() && matcher.group().equals(text)) {
                widthType = WidthType.medium;
                return;
            }

            // 특수 문자
            matcher = symbolPattern.matcher(text);
            if (matcher.find() && matcher.group().equals(text)) {
                widthType = WidthType.narrow;
                return;
            }

            // 얇은 글자
            matcher = narrowSymbolPattern.matcher(text);
            if (matcher.find() && matcher.group().equals(text)) {
                widthType = WidthType.extra_narrow;
                return;
            }
            matcher = punctuationPattern.matcher(text);
            if (matcher.find() && matcher.group().equals(text)) {
                widthType = WidthType.extra_narrow2;
                return;
            }

            widthType = WidthType.normal;
        }
    }

    /**
     * Result of getCrossAreaInformation. The field defaults, which the no-argument constructor
     * keeps, describe two equal shapes: relation same and both ratios 1.
     */
    public static class CrossAreaInformation {
        public CrossAreaRelation areaRelation = CrossAreaRelation.same;
        public CrossingRatioRelation ratioRelation = CrossingRatioRelation.same;
        public double ratioToOther = 1.0;
        public double ratioToThis = 1.0;

        public CrossAreaInformation(CrossAreaRelation areaRelation, CrossingRatioRelation ratioRelation, double ratioToThis, double ratioToOther) {
            this.areaRelation = areaRelation;
            this.ratioRelation = ratioRelation;
            this.ratioToThis = ratioToThis;
            this.ratioToOther = ratioToOther;
        }

        public CrossAreaInformation() {
        }
    }

    public enum CrossAreaRelation {
        same, include, intersect
    }

    /**
     * How the first word's polygon compares in size with the second's; taken from containment when
     * one holds the other, and from the two areas otherwise.
     */
    public enum CrossingRatioRelation {
        biggerThanTarget,
        same,
        smallerThanTarget
    }

    /**
     * Groups words into lines and returns them flattened line by line. Each word joins the line
     * holding an adjacent word of continuous height, else the best-scoring candidate line, else a
     * new line inserted by intercept order. Afterwards each line is sorted along the direction,
     * lines with nested intercept spans are reordered, and neighbouring nested lines whose ends
     * are adjacent are merged. Every word needs an aligned region.
     */
    static public ArrayList<Word> sortSyllables(ArrayList<Word> words, TextDirection direction) {
        // Null, empty or single-word input is returned as the same object, without a copy.
        if (words == null || words.isEmpty() || words.size() == 1) {
            return words;
        }
        ArrayList<WordLine> lines = new ArrayList<>();
        for (int i = 0; i < words.size(); i++) {
            final Word curr = words.get(i);
            // 위치에 따라 적정한 라인을 찾는다.
            WordLine targetLine = null;
            // Scores for candidate lines, rebuilt for each word, so a score only sums matches
            // between this word and words already placed. Keys are compared by identity, since
            // WordLine does not override equals or hashCode.
            Map<WordLine, Integer> correlatedLines = new HashMap<>();
            // Scans lines from the newest and each line's words from its end, stopping at the
            // first hit; when two lines hold such a hit, the later line wins because it is reached
            // first.
            for (int t = lines.size() - 1; t >= 0 && targetLine == null; t--) {
                WordLine line = lines.get(t);
                for (int sylIndex = line.words.size() - 1; sylIndex >= 0 && targetLine == null; sylIndex--) {
                    Word test = line.words.get(sylIndex);
                    final SiteInformation currTestSiteInformation = getSiteRelation(curr, test, direction);
                    switch (currTestSiteInformation.relation) {
                        case adjacent: {
                            // An adjacent word settles the line at once only when isSameHeight
                            // held for the pair; otherwise it adds nothing to any score.
                            if (currTestSiteInformation.isSequentialHeight()) {
                                DebugUtil.v(TAG, MessageFormat.format("라인 적중 [{0},{1}] >> [({2},{3}),{4}]",
                                        i, curr.getText(), sylIndex, test.getText(), line.getText()));
                                targetLine = line;
                            } else {
                                DebugUtil.v(TAG, MessageFormat.format("인접 거리 [{0},{1}] >> [({2},{3}),{4}], 불연속]",
                                        i, curr.getText(), sylIndex, test.getText(), line.getText()));
                            }
                            break;
                        }
                        case spaced: {
                            // Each same-height word at space distance adds 4 to its line's score,
                            // so a line with two such words reaches 8.
                            if (isSameHeight(test, curr)) {
                                int score = correlatedLines.containsKey(line) ? correlatedLines.get(line) : 0;
                                score += 4;
                                correlatedLines.put(line, score);
                                DebugUtil.v(TAG, MessageFormat.format("공백 거리 후보 라인[score:{0}] [{1},{2}] >> [({3},{4}),{5}]",
                                        score, i, curr.getText(), sylIndex, test.getText(), line.getText()));
                            } else {
                                DebugUtil.v(TAG, MessageFormat.format("공백 거리 [{0},{1}] >> [({2},{3}),{4}], 비연속",
                                        i, curr.getText(), sylIndex, test.getText(), line.getText()));
                            }
                            break;
                        }
                        case near: {
                            // A same-height word at near distance adds 2 to the stored score, half
                            // of what a spaced word gives.
                            if (isSameHeight(test, curr)) {
                                int score = correlatedLines.containsKey(line) ? correlatedLines.get(line) : 0;
                                correlatedLines.put(line, score + 2);
                                score += 4;
                                DebugUtil.v(TAG, MessageFormat.format("근접 거리 후보 라인[score:{0}] [{1},{2}] >> [({3},{4}),{5}]",
                                        score, i, curr.getText(), sylIndex, test.getText(), line.getText()));
                            } else {
                                DebugUtil.v(TAG, MessageFormat.format("근접 거리 [{0},{1}] >> [({2},{3}),{4}], 비연속",
                                        i, curr.getText(), sylIndex, test.getText(), line.getText()));
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
            }

            if (targetLine != null) {
                DebugUtil.v(TAG, MessageFormat.format("적중 라인에 추가 [{0}] + ({1},{2})", targetLine.getText(), i, curr.getText()));
                targetLine.addWord(curr, direction);
            } else if (!correlatedLines.isEmpty()) {
                // Keeps the highest score; since only a strictly greater score replaces the
                // choice, ties go to whichever entry the HashMap yields first, which need not
                // follow line order. Example: scores 4 and 6 choose the line scoring 6.
                WordLine selectedLine = correlatedLines.entrySet().iterator().next().getKey();
                int maxScore = correlatedLines.entrySet().iterator().next().getValue();
                for (Map.Entry<WordLine, Integer> entry : correlatedLines.entrySet()) {
                    int score = entry.getValue();
                    if (score > maxScore) {
                        selectedLine = entry.getKey();
                        maxScore = entry.getValue();
                    }
                }
                DebugUtil.v(TAG, MessageFormat.format("후보 라인에 추가 [{0}] + ({1},{2})", selectedLine.getText(), i, curr.getText()));
                selectedLine.addWord(curr, direction);
            } else {
                // 새로운 라인을 추가한다.
                if (lines.isEmpty()) {
                    DebugUtil.v(TAG, MessageFormat.format("새 라인 추가 [({0},{1})]", i, curr.getText()));
                    lines.add(new WordLine(curr, direction));
                } else {
                    // Y값에 따라 적절한 위치에 삽입한다.
                    Region currReg = curr.getAlignedRegion().alignTo(direction);
                    boolean inserted = false;
                    // Lines stay ordered by compareByXIntercept: the new line goes before the
                    // first line that compares -1, or on equal intercepts before that line if the
                    // word is taller and after it otherwise. A result of 1 moves on, and a word
                    // past every line is appended.
                    for (int t = 0; t < lines.size() && !inserted; t++) {
                        // 글 쓰기 방향으로 향하는 선이 y축 절편과 만나는 위치에 있는 음절을 기준으로 정렬
                        WordLine testLine = lines.get(t);
                        // Throws ArithmeticException when the angle is 360 or more.
                        int compare = currReg.compareByXIntercept(testLine.region, direction.angle);
                        switch (compare) {
                            case 1: {
                                // 현재보다 크므로, 다음 라인과 비교한다.
                                break;
                            }
                            case -1: {
                                // 현재보다 작으므로, 현재 위치에 넣어주어야 한다.
                                lines.add(t, new WordLine(curr, direction));
                                inserted = true;
                                break;
                            }
                            case 0: { // 값이 같은 경우
                                // 높이로 판정
                                if (curr.getAlignedRegion().height() > testLine.region.height()) {
                                    // 더 큰 라인이 위에 있어야 한다.
                                    lines.add(t, new WordLine(curr, direction));
                                    inserted = true;
                                } else {
                                    lines.add(t + 1, new WordLine(curr, direction));
                                    inserted = true;
                                }
                                break;
                            }
                        }
                    }
                    if (!inserted) {
                        lines.add(new WordLine(curr, direction));
                    }
                }
            }
        }

        if (DebugUtil.isDebuggable()) {
            StringBuilder sb = new StringBuilder();
            sb.append("보정된 텍스트 라인 : {\n");
            for (int i = 0; i < lines.size(); i++) {
                WordLine line = lines.get(i);
                for (int j = 0; j < line.words.size(); j++) {
                    sb.append(line.words.get(j).getText());
                }
                sb.append("\n");
            }
            sb.append("}");

            DebugUtil.v(TAG, sb.toString());
        }

        // 라인 안의 글자들을 정렬한다.
        Comparator<Pair<Region, Word>> comparator = new Comparator<Pair<Region, Word>>() {
            @Override
            public int compare(Pair<Region, Word> regionWordPair, Pair<Region, Word> regionWordPair2) {
                // Orders words by the x where the line through each aligned box's first and third
                // corners meets y = 0; compareByYIntercept throws for angles outside [0, 360).
                return regionWordPair.first.compareByYIntercept(regionWordPair2.first, direction.angle);
            }
        };
        // Each line's words are realigned with alignTo, sorted and written back into the same
        // list, so the WordLine objects and the order of lines are untouched here. The line
        // regions are not recomputed.
        for (int i = 0; i < lines.size(); i++) {
            WordLine line = lines.get(i);
            List<Pair<Region, Word>> regionWordPairs = new ArrayList<>();
            for (Word word : line.words) {
                Region reg = word.getAlignedRegion().alignTo(direction);
                regionWordPairs.add(new Pair<>(reg, word));
            }
            Collections.sort(regionWordPairs, comparator);
            line.words.clear();
            for (int j = 0; j < regionWordPairs.size(); j++) {
                Word word = regionWordPairs.get(j).second;
                line.words.add(word);
            }
        }

        // Y축 선 기준으로 정렬한다.
        for (int indexFirst = 0; indexFirst < lines.size(); indexFirst++) {
            // Selection-style pass: whenever two lines' intercept spans nest and the later line
            // has the smaller intercept along its first-to-third-corner line, they swap, and
            // lineFirst follows the swap so later checks use the new occupant.
            WordLine lineFirst = lines.get(indexFirst);
            for (int indexSecond = indexFirst + 1; indexSecond < lines.size(); indexSecond++) {
                WordLine lineSecond = lines.get(indexSecond);
                if (isVerticallyOverlapping(lineFirst, lineSecond, direction.angle)) {
                    // 글자 쓰기 선과 Y축이 만나는 위치를 기준으로 정렬한다.
                    if (lineSecond.region.compareByYIntercept(lineFirst.region, direction.angle) < 0) {
                        lines.set(indexFirst, lineSecond);
                        lines.set(indexSecond, lineFirst);
                        lineFirst = lineSecond;
                    }
                }
            }
        }

        // 인접 라인들을 확인해서 커버되는 영역에 상관없이 인접한 라인을 합친다. >>> 이때 공백 거리 사이의 것을 합치는 실수를 할 수 있다.
        for (int j = 1; j < lines.size(); j++) {
            // Merges neighbouring lines whose spans nest when an end of one is adjacent to an end
            // of the other. The survivor takes index j, the entry at j - 1 is removed, and j--
            // makes the next pass compare the survivor with its new right-hand neighbour.
            WordLine prevLine = lines.get(j - 1);
            WordLine currLine = lines.get(j);
            if (isVerticallyOverlapping(prevLine, currLine, direction.angle)) {
                // Every WordLine starts with one word and only grows, so head and tail exist; for
                // a one-word line they are the same word.
                Word prevLineHead = prevLine.words.get(0);
                Word prevLineTail = prevLine.words.get(prevLine.words.size() - 1);
                Word currLineHead = currLine.words.get(0);
                Word currLineTail = currLine.words.get(currLine.words.size() - 1);

                // Adjacency here needs the pair to lie close to the writing direction:
                // getSiteRelation keeps relation far_off when both angle tests exceed 10 degrees,
                // however small the gap, and above 5 degrees it also needs matching heights.
                SiteInformation headToTailDistance = getSiteRelation(prevLineTail, currLineHead, direction);
                SiteInformation tailToHeadDistance = getSiteRelation(currLineTail, prevLineHead, direction);

                // 인접한 글자라면 해당 라인은 이어진 라인이다.
                if (headToTailDistance.getRelation() == SiteRelation.adjacent
                        || tailToHeadDistance.getRelation() == SiteRelation.adjacent) {
                    // Tail-to-head wins when both directions are adjacent: prev keeps its words
                    // first and curr's follow.
                    if (headToTailDistance.getRelation() == SiteRelation.adjacent) {
                        prevLine.merge(currLine, direction);
                        lines.set(j, prevLine);
                        lines.remove(j - 1);
                    } else {
                        currLine.merge(prevLine, direction);
                        lines.set(j, currLine);
                        lines.remove(j - 1);
                    }

                    j--; // currLine(lines[j]) >>> lines[j-1] 으로 당겨진다.
                }
            }
        }

        // A new list is returned and the input list is left as it was. The log text here is built
        // on every call, unlike the guarded dump above.
        ArrayList<Word> resultWords = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("수직 영역 포함 라인 연결후 :\n");
        for (int i = 0; i < lines.size(); i++) {
            resultWords.addAll(lines.get(i).words);
            sb.append(lines.get(i).getText());
            sb.append("\n");
        }
        DebugUtil.v(TAG, sb.toString());

        return resultWords;
    }

    /**
     * Predicts the shorter word's height from the taller word's measured height and both classes'
     * ratios, and accepts a 5% deviation. Example: 'H' (normal, 1.0) 40 tall against 'a' (small,
     * 0.55): expected 0.55 * 40 / 1.0 = 22, so 'a' passes at any height from 20.9 to 23.1.
     */
    static public boolean isSameHeight(Word sylA, Word sylB) {
        final HeightInformation infoA = new HeightInformation(sylA.getText());
        final HeightInformation infoB = new HeightInformation(sylB.getText());
        final double heightA = sylA.getAlignedRegion().height();
        final double heightB = sylB.getAlignedRegion().height();

        // Equal measured heights pass whatever the two classes are, e.g. 'H' and ',' both 30 tall.
        if (heightA == heightB) {
            return true;
        }

        double hrA = infoA.getHeightRatio();
        double hrB = infoB.getHeightRatio();

        if (heightA > heightB) { // A의 글자의 높이가 더 높은 경우
            // 기준 높이 heightA / A 문자의 높이비(hrA)를 B 문자의 높이비(hrB)로 곱해주어서 비교한다.
            double expectedHeightB = hrB * heightA / hrA;
            double diffB = Math.abs(expectedHeightB - heightB);
            if (diffB <= expectedHeightB * 0.05) return true;
            else return false;
        } else {
            double expectedHeightA = hrA * heightB / hrB;
            double diffA = Math.abs(expectedHeightA - heightA);
            if (diffA <= expectedHeightA * 0.05) return true;
            else return false;
        }
    }

    /**
     * Relates the two words' polygons with JTS: null when they are disjoint or overlap without
     * area, same for equal shapes, include when one contains the other, and intersect otherwise,
     * with the overlap divided by each area.
     */
    static public CrossAreaInformation getCrossAreaInformation(Word sylA, Word sylB) {
        final Polygon polygonA = sylA.getPolygon();
        final Polygon polygonB = sylB.getPolygon();

        final double areaA = polygonA.getArea();
        final double areaB = polygonB.getArea();

        final IntersectionMatrix matrix = polygonA.relate(polygonB);
        // Shapes that only touch pass this test and then return null below, because their
        // intersection has dimension below 2.
        if (!matrix.isIntersects()) {
            return null;
        }
        // Topological equality counts as same even when the two corner lists start at different
        // points.
        if (matrix.isEquals(polygonA.getDimension(), polygonB.getDimension())) {
            return new CrossAreaInformation();
        } else if (matrix.isContains()) {
            return new CrossAreaInformation(CrossAreaRelation.include,
                    CrossingRatioRelation.biggerThanTarget, 1, areaB / areaA);
        } else if (matrix.isWithin()) {
            return new CrossAreaInformation(CrossAreaRelation.include,
                    CrossingRatioRelation.smallerThanTarget, areaA / areaB, 1);
        } else {
            // Partial overlap: the intersection is computed only here, after the cheaper relate
            // tests.
            final Geometry intersection = polygonA.intersection(polygonB);
            final int dimension = intersection.getDimension();

            if (dimension != 2) {
                // 넓이가 없는 중복이 있을 수 있다.
                return null;
            }
            final double intersected = intersection.getArea();

            // Equal areas share one ratio; otherwise each ratio is overlap over that word's area,
            // e.g. areas 100 and 50 with overlap 20 give biggerThanTarget, 0.2 and 0.4.
            if (areaA == areaB) {
                final double ratio = intersected / areaA;
                return new CrossAreaInformation(CrossAreaRelation.intersect, CrossingRatioRelation.same, ratio, ratio);
            } else {
                return new CrossAreaInformation(CrossAreaRelation.intersect,
                        (areaA > areaB ? CrossingRatioRelation.biggerThanTarget : CrossingRatioRelation.smallerThanTarget),
                        intersected / areaA, intersected / areaB);
            }

        }
    }

    /**
     * Classifies how far postSyl lies from preSyl along the writing direction. It compares the
     * direction's angle with the angles from centre to centre and from third corner to third
     * corner, folded into [0, 180), then bins the polygon gap against a space width and a normal
     * width estimated from each word's measured width and CharWidth ratio. The angle tests decide
     * which bins are allowed and which field of the result receives them.
     */
    static public SiteInformation getSiteRelation(Word preSyl, Word postSyl, TextDirection direction) {
        final Region regionA = preSyl.getAlignedRegion();
        final Region regionB = postSyl.getAlignedRegion();
        final TextDirection dirCntToCnt = calculateDirection(regionA.center, regionB.center);
        final TextDirection dirThrdToThrd = calculateDirection(regionA.thirdCorner, regionB.thirdCorner);

        // Folding by 180 treats opposite vectors alike, so a pair given in reverse reading order
        // still counts as on the line; e.g. direction 0 and a centre-to-centre angle of 180 differ
        // by 0.
        final double directionAngle = direction.angle % 180;
        final double cntToCntDirAngle = dirCntToCnt.angle % 180;
        final double thrdToThrdDirAngle = dirThrdToThrd.angle % 180;

        final double dirCntToCntDiff = Math.abs(directionAngle - cntToCntDirAngle);
        final double dirThrdToThrdDiff = Math.abs(directionAngle - thrdToThrdDirAngle);

        // Takes the shorter way round the half circle: a direction of 175 and a vector of 3 are
        // 172 apart but count as 8.
        final double dirCntToCntAngleDiff = Math.min(dirCntToCntDiff, 180 - dirCntToCntDiff % 180);
        final double dirThrdToThrdAngleDiff = Math.min(dirThrdToThrdDiff, 180 - dirThrdToThrdDiff);

        // Recorded for every outcome, including the early far_off returns, so callers can test
        // height continuity apart from distance.
        final boolean sequentialHeight = isSameHeight(preSyl, postSyl);
        // Starts as far, which is the result when no distance bin below fits.
        SiteInformation siteInformation = new SiteInformation(SiteRelation.far, sequentialHeight);

        // 거리 판정시 fallback 되어야 하는 상황을 구분한다.
        boolean fallbackDistance = false;
        // Both tests above 10 degrees mean neither the centres nor the third corners follow the
        // direction. The result stays far_off unless exactly one word is extra_tiny, or both are
        // extra_tiny at different height positions, and in either case both angles are under 40.
        if (dirCntToCntAngleDiff > 10 && dirThrdToThrdAngleDiff > 10) {
            // 시작점과 도착점을 잇는 벡터와 진행 방향간에 너무 큰 각도 차이를 가지고 있는 경우
            final HeightInformation aInfo = new HeightInformation(preSyl.getText());
            final HeightInformation bInfo = new HeightInformation(postSyl.getText());
            siteInformation = new SiteInformation(SiteRelation.far_off, sequentialHeight);
            final boolean aExtraTiny = aInfo.heightType == HeightType.extra_tiny;
            if (aExtraTiny != (bInfo.heightType == HeightType.extra_tiny)) {
                // 한쪽만 매우 작은 높이 문자인 경우는 각도 차이가 40 미만일 때만 사용한다.
                if (!(dirCntToCntAngleDiff < 40) || !(dirThrdToThrdAngleDiff < 40)) {
                    return siteInformation;
                }
                fallbackDistance = true;
                DebugUtil.v(TAG, MessageFormat.format("매우 작은 높이 문자 포함 {0}::{1}", preSyl.getText(), postSyl.getText()));
            } else {
                // 둘 다 매우 작은 높이 문자이고 높이 위치가 다르며 각도 차이가 40 미만일 때만 사용한다.
                if (!aExtraTiny || aInfo.heightPosition == bInfo.heightPosition
                        || !(dirCntToCntAngleDiff < 40) || !(dirThrdToThrdAngleDiff < 40)) {
                    return siteInformation;
                }
                fallbackDistance = true;
                DebugUtil.v(TAG, MessageFormat.format("매우 작은 높이 문자 상중하 포함 {0}::{1}", preSyl.getText(), postSyl.getText()));
            }
        }

        // The pair is put in reading order before measuring; the gap and both width estimates
        // below come out the same for either order, since each estimate takes the smaller of the
        // two words' values.
        final Word[] rearrangedSyllables = orderWords(preSyl, postSyl, direction);
        final Word rearrangedPrevSyllable = rearrangedSyllables[0];
        final Word rearrangedNextSyllable = rearrangedSyllables[1];
        final Geometry rearrangedPrevWordRegion = rearrangedPrevSyllable.getPolygon();
        final Polygon rearrangedNextWordRegion = rearrangedNextSyllable.getPolygon();

        final CharWidth prev = new CharWidth(rearrangedPrevSyllable.getText());
        final CharWidth next = new CharWidth(rearrangedNextSyllable.getText());

        final double prevWidth = rearrangedPrevSyllable.getAlignedRegion().width();
        final double nextWidth = rearrangedNextSyllable.getAlignedRegion().width();

        // A normal character is 0.8 of a wide one; a measured width divided by the word's own
        // ratio and multiplied by this gives the width of a normal character of that size.
        final double arbitaryCharacterSize = CharWidth.widthOf(WidthType.normal);

        // 각 글자의 너비를 글자 종류별 너비 비율로 환산한 기준 너비 중 작은 값을 사용한다.
        final double arbitaryNormalNextToPrevWidth = Math.min(prevWidth * arbitaryCharacterSize / prev.getWidthRatio(),
                nextWidth * arbitaryCharacterSize / next.getWidthRatio());
        // Example: prev 'H' 40 wide (wide, 1.0) and next 'a' 16 wide (medium, 0.533): normal width
        // = min(40 * 0.8 / 1, 16 * 0.8 / 0.533) = min(32, 24.0) = 24.0, and space width = min(40 *
        // 0.37, 16 * 0.37 / 0.533) = min(14.8, 11.1) = 11.1.
        final double arbitarySpaceNextToPrevWidth = Math.min(prevWidth * CharWidth.widthOf(WidthType.space) / prev.getWidthRatio(),
                CharWidth.widthOf(WidthType.space) * nextWidth / next.getWidthRatio());

        // Gap between the two words' polygons; zero when they touch or overlap, which always bins
        // as adjacent.
        final double prevToNext = rearrangedPrevWordRegion.distance(rearrangedNextWordRegion);

        // 각도가 너무 큰 글자는 거리를 정성하기 위한 자료로 사용하지 않는다.
        if (fallbackDistance) {
            // In the steep-angle fallback the bin goes only into ignoreAngle and relation stays
            // far_off. With the widths of the example above, a gap of 15 is spaced, 60 is near
            // because it is within 3 * 24.0 = 72, and 80 stays far_off.
            SiteRelation siteRelation = SiteRelation.far_off;
            if (prevToNext <= arbitarySpaceNextToPrevWidth) {
                siteRelation = SiteRelation.adjacent;
            } else if (prevToNext > arbitarySpaceNextToPrevWidth && prevToNext <= arbitaryNormalNextToPrevWidth) {
                siteRelation = SiteRelation.spaced;
            } else if (prevToNext > arbitaryNormalNextToPrevWidth && prevToNext <= arbitaryNormalNextToPrevWidth*3) {
                siteRelation = SiteRelation.near;
            }
            siteInformation.setIgnoreAngle(siteRelation);
            siteInformation.setDistance(prevToNext);
            return siteInformation;
        }

        // 진행 방향과 조금이라도 각도 차이가 있으면 글자 높이가 이어지는 경우에만 인접 정도를 사용한다.
        if (dirCntToCntAngleDiff > 5 || dirThrdToThrdAngleDiff > 5) {
            // Here at least one angle test exceeds 5 degrees without both exceeding 10: only
            // adjacent or spaced can result, relation keeps the bin only when heights match, and
            // ignoreHeight keeps it regardless; near is never produced on this path.
            SiteRelation siteRelation = SiteRelation.far_off;
            if (prevToNext <= arbitarySpaceNextToPrevWidth) {
                siteRelation = SiteRelation.adjacent;
            } else if (prevToNext > arbitarySpaceNextToPrevWidth && prevToNext <= arbitaryNormalNextToPrevWidth) {
                siteRelation = SiteRelation.spaced;
            }
            siteInformation.setRelation(
                    siteInformation.isSequentialHeight() ? siteRelation : SiteRelation.far_off);
            siteInformation.setIgnoreHeight(siteRelation);
            siteInformation.setDistance(prevToNext);
            return siteInformation;
        }

        // Both angle tests within 5 degrees: full binning, and anything beyond three normal widths
        // stays far.
        if (prevToNext <= arbitarySpaceNextToPrevWidth) {
            siteInformation.setRelation(SiteRelation.adjacent);
        } else if (prevToNext > arbitarySpaceNextToPrevWidth && prevToNext <= arbitaryNormalNextToPrevWidth) {
            siteInformation.setRelation(SiteRelation.spaced);
        } else if (prevToNext > arbitaryNormalNextToPrevWidth && prevToNext <= arbitaryNormalNextToPrevWidth*3) {
            siteInformation.setRelation(SiteRelation.near);
        }
        siteInformation.setDistance(prevToNext);

        return siteInformation;
    }


    // 가장 긴 줄의 양 끝 글자를 이용해서 글의 방향을 가늠해 본다.
    static public TextDirection getTextDirection(String groupText, ArrayList<Word> words) {

        // Picks the longest line of groupText by trimmed length and uses its character offsets,
        // newline characters counted, directly as indexes into words. The direction runs between
        // the centres of the first and last words with a raw region on that line, moving inward
        // past words without one. Returns null for empty text or words, a line outside the range
        // of words, or too few usable words.
        if (TextUtils.isEmpty(groupText)) {
            return null;
        }
        if (words.isEmpty()) {
            return null;
        }

        int offset = 0;
        String longestText = "";
        int longestTextOffset = -1;

        do {
            final int newlineOffset = groupText.indexOf('\n', offset);
            final String testLine = newlineOffset == -1 ? groupText.substring(offset) : groupText.substring(offset, newlineOffset);

            // The +1 steps over the newline; on the last line it runs past the end, which stops
            // the loop.
            final int lineTextLen = testLine.length() + 1;

            final String trimed = testLine.trim();
            if (!trimed.isEmpty()) {
                // Only a strictly longer trimmed line replaces the choice, so the first of equally
                // long lines wins.
                if (trimed.length() > longestText.length()) {
                    if (!testLine.equals(trimed)) {
                        // Counting leading spaces moves the offset to the first visible character:
                        // '  abc' starting at offset 10 records offset 12 and text 'abc'.
                        int prefixSpace = 0;
                        for (; prefixSpace < testLine.length(); prefixSpace++) {
                            char c = testLine.charAt(prefixSpace);
                            if (c != ' ')
                                break;
                        }
                        longestTextOffset = prefixSpace + offset;
                        // 앞에 있는 공백을 제거하고 총 글자수를 계산해서 넣어준다.
                        longestText = trimed;
                    } else {
                        longestTextOffset = offset;
                        longestText = testLine;
                    }
                }
            }

            offset += lineTextLen;
        } while (offset < groupText.length());

        if (longestText.isEmpty()) {
            return null;
        }

        // Index range of the chosen line in words: 'abcdefgh' at offset 12 covers 12 to 19.
        int targetFirst = longestTextOffset;
        int targetEnd = longestTextOffset + longestText.length() - 1;

        if (targetFirst < 0 || targetEnd >= words.size())
            return null;

        Word wA = words.get(targetFirst);
        Word wB = words.get(targetEnd);
        // Steps inward past null words and words without a raw region, giving up once the ends
        // come within four indexes; with 12 and 19, targetFirst may rise to 14, and reaching 15 >=
        // 19 - 4 returns null.
        for (; wA == null || !wA.hasRegion(); wA = words.get(targetFirst)) {
            if (++targetFirst >= targetEnd - 4) {
                return null;
            }

        }
        // The same walk from the tail, bounded by targetFirst + 4.
        for (; wB == null || !wB.hasRegion(); wB = words.get(targetEnd)) {
            if (--targetEnd <= targetFirst + 4) {
                return null;
            }
        }

        // 끝의 4개를 제외한다.
        if ((targetEnd -= 4) <= targetFirst)
            return null;

        // wA and wB were fetched before the subtraction above, so it acts only as a span check:
        // the two indexes must be more than four apart. In the example 19 - 4 = 15 > 12 passes.
        Region rA = wA.getRegion();
        Region rB = wB.getRegion();

        // 적어도 두 지점을 지나는 선을 이용해서 해당 줄이 정렬된 글의 방향을 구한다.
        TextDirection direction = calculateDirection(rA.center, rB.center);
        // Raw regions are used here, so no alignment is needed first; startX and endX keep the x
        // of the two centres, which calculateDirection leaves at 0.
        direction.startX = rA.center.x;
        direction.endX = rB.center.x;
        return direction;
    }

    // 두 음절의 중심점 사이를 지나는 선의 기울기와 각도를 계산한다.
    static public TextDirection calculateDirection(Coordinate centerOfPreSyllable, Coordinate centerOfPostSyllable) {
        // Returns the angle of the vector from the first point to the second in degrees within [0,
        // 360), and its slope, null for a vertical pair. Example: (0,0) to (10,10) gives alpha 1
        // and angle 45; (0,0) to (0,-5) gives alpha null and angle 270.
        final double xDiff = centerOfPostSyllable.x - centerOfPreSyllable.x;
        final double yDiff = centerOfPostSyllable.y - centerOfPreSyllable.y;

        // 선의 기울기 >>> y축 변화량을 x축 변화량으로 나눈 값이다.
        Double alpha = null;
        if (xDiff != 0) {
            alpha = yDiff / xDiff;
            // A tiny but non-zero xDiff can still overflow the slope to infinity; that case is
            // treated like a vertical pair.
            if (alpha.isInfinite()) {
                alpha = null;
            }
        }

        // 선의 각도 >>> 두 점의 위치에 따라서 각도가 달라진다.
        double angle = Math.atan2(yDiff, xDiff) * 180 / Math.PI;
        if (angle < 0) {
            angle += 360;
        }

        // 기울기는 무한대인데 각도가 90, 270 아닌 경우 보정 필요
        if (alpha == null && angle != 90 && angle != 270) {
            // Snaps to 90 or 270 whenever the slope is null: identical points (yDiff 0) end at
            // 270, and an overflowed slope lands on the exact vertical angle, so callers comparing
            // with 90 or 270 take their vertical branches.
            if (yDiff > 0) {
                angle = 90;
            } else {
                angle = 270;
            }
        }

        return new TextDirection(alpha, angle, 0, 0);
    }

    // 낱글자가 입력된 순서와 실제 위치 관계로 비교헀을 때 다른 경우가 발생할 수 있는데 이를 감지하여서 순서를 재배치 한다.
    static public Word[] orderWords(Word sylA, Word sylB, TextDirection direction) {
        // Returns the pair in reading order as a new two-element array. Exact vertical angles
        // order by y, exact horizontal ones by x, and any other angle by which side of the
        // perpendicular through the midpoint word A's centre falls on.
        boolean isTop = false;
        if (direction.angle == 90 || direction.angle == 270) {
            // 수직 방향으로 진행하는 글자
            isTop = direction.angle == 270;
            return orderByY(sylA, sylB, isTop);
        }

        if (direction.angle == 0 || direction.angle == 180) {
            // 수평 방향으로 진행하는 글자
            isTop = direction.angle == 0;
            // Angle 0 puts the smaller x first, 180 the larger.
            return orderByX(sylA, sylB, isTop);
        }

        // 방향에 수직하는 직선을 기준으로 순서를 정한다.
        isTop = direction.angle > 0 && direction.angle < 180;
        // isTop holds for angles strictly between 0 and 180. alpha is unboxed here;
        // calculateDirection leaves it null only at 90 or 270, which return above.
        return orderByPerpendicular(sylA, sylB, isTop, direction.alpha);
    }

    /**
     * Since the midpoint lies halfway, A.x < midPoint.x is the same as A.x < B.x; equal x takes
     * the else branch and puts B first.
     */
    static public Word[] orderByX(Word wordA, Word wordB, boolean isLeftTop) {
        Region rgA = wordA.getAlignedRegion();
        Region rgB = wordB.getAlignedRegion();

        // 두 글자의 중점을 지나고 글자 방향과 수직인 선을 긋는다.
        Coordinate pointA = rgA.center;
        Coordinate pointB = rgB.center;

        Coordinate midPoint = new Coordinate((pointA.x + pointB.x) / 2, (pointA.y + pointB.y) / 2);

        // 가로 글을 쓰고 있는 상태이다.
        if (isLeftTop) {
            // 좌 >> 우로 글을 쓰고 있다.
            if (pointA.x < midPoint.x) // A가 더 왼쪽에 있다면 A >> B 순이다.
                return new Word[]{wordA, wordB};
            else
                return new Word[]{wordB, wordA};
        } else {
            // 우 >> 좌로 글을 쓰고 있다.
            if (pointA.x > midPoint.x) // A가 더 오른쪽에 있다면 A >> B 순이다.
                return new Word[]{wordA, wordB};
            else
                return new Word[]{wordB, wordA};
        }
    }

    /**
     * With isDown, A comes first when its centre y is larger than B's, otherwise when it is
     * smaller; equal y puts B first in both branches. orderWords passes isDown for angle 270.
     */
    static public Word[] orderByY(Word wordA, Word wordB, boolean isDown) {
        Region rgA = wordA.getAlignedRegion();
        Region rgB = wordB.getAlignedRegion();

        // 두 글자의 중점을 지나고 글자 방향과 수직인 선을 긋는다.
        Coordinate pointA = rgA.center;
        Coordinate pointB = rgB.center;

        Coordinate midPoint = new Coordinate((pointA.x + pointB.x) / 2, (pointA.y + pointB.y) / 2);

        // 세로 글을 쓰고 있는 상태이다.
        if (isDown) {
            // 위 >> 아래 로 글을 쓰고 있다.
            if (pointA.y > midPoint.y) // A가 더 위에 있다면 A >> B 순이다.
                return new Word[]{wordA, wordB};
            else
                return new Word[]{wordB, wordA};
        } else {
            // 아래 >> 위 로 글을 쓰고 있다.
            if (pointA.y < midPoint.y) // A가 더 아래에 있다면 A >> B 순이다.
                return new Word[]{wordA, wordB};
            else
                return new Word[]{wordB, wordA};
        }
    }

    /**
     * Builds the line through the midpoint perpendicular to slope alpha and checks which side A's
     * centre lies on. Example: alpha 1, A (0,0), B (10,10): midpoint (5,5), perpendicular y = -x +
     * 10, and A gives 0 < 10, so with isTop A comes first. Slope 0 would make perAlpha infinite;
     * calculateDirection gives slope 0 only at 0 or 180, which orderWords sends to orderByX.
     */
    static public Word[] orderByPerpendicular(Word wordA, Word wordB, boolean isTop, double alpha) {
        Region rgA = wordA.getAlignedRegion();
        Region rgB = wordB.getAlignedRegion();

        // 두 글자의 중점을 지나고 글자 방향과 수직인 선을 긋는다.
        Coordinate pointA = rgA.center;
        Coordinate pointB = rgB.center;

        Coordinate midPoint = new Coordinate((pointA.x + pointB.x) / 2, (pointA.y + pointB.y) / 2);
        final double perAlpha = -1 / alpha;
        final double perYIntercept = midPoint.y - perAlpha * midPoint.x;

        if (isTop) {
            if (pointA.y < perAlpha * pointA.x + perYIntercept)
                return new Word[]{wordA, wordB};
            else
                return new Word[]{wordB, wordA};
        } else {
            if (pointA.y > perAlpha * pointA.x + perYIntercept)
                return new Word[]{wordA, wordB};
            else
                return new Word[]{wordB, wordA};
        }
    }

    /**
     * Result of getSiteRelation. relation is the bin callers act on; ignoreAngle holds the bin
     * found in the steep-angle fallback while relation stays far_off, ignoreHeight holds the bin
     * found for slightly tilted pairs regardless of height, and distance is the polygon gap. These
     * three stay null on the early far_off returns and on paths that do not set them.
     */
    public static class SiteInformation {

        public SiteRelation relation;
        public SiteRelation ignoreAngle = null;
        public SiteRelation ignoreHeight = null;
        public Double distance = null;
        public boolean sequentialHeight;

        public SiteInformation(SiteRelation relation, boolean sequential) {
            this.relation = relation;

            this.sequentialHeight = sequential;
        }

        public void setDistance(Double distance) {
            this.distance = distance;
        }

        public void setIgnoreAngle(SiteRelation relation) {
            this.ignoreAngle = relation;
        }

        public void setIgnoreHeight(SiteRelation relation) {
            this.ignoreHeight = relation;
        }

        public void setRelation(SiteRelation relation) {
            this.relation = relation;
        }

        public Double getDistance() {
            return distance;
        }

        public SiteRelation getIgnoreAngle() {
            return ignoreAngle;
        }

        public SiteRelation getIgnoreHeight() {
            return ignoreHeight;
        }

        public SiteRelation getRelation() {
            return relation;
        }

        public boolean isSequentialHeight() {
            return sequentialHeight;
        }
    }

    /**
     * Returns true only when one line's intercept span lies entirely inside the other's; spans
     * that only partly overlap give false. Each span runs from the line's intercept to that
     * intercept plus its height, laid on x = 0 so that JTS can relate them as segments. For
     * example, [0,10] and [2,8] give true, and [0,10] and [5,15] give false. Identical spans give
     * true, since JTS contains holds for equal geometries. Callers pass direction.angle.
     */
    public static boolean isVerticallyOverlapping(
            WordLine textLine,
            WordLine testTextLine,
            double angle) { // 두 라인의 절편 구간이 서로 포함 관계인지로 판단한다.

        // Each intercept comes from the line through the region's first and second corners, or
        // their mean x when the two share an x.
        double textlineYIntercept = textLine.region.getXIntercept(angle);
        double testTextlineYIntercept = testTextLine.region.getXIntercept(angle);
        double textlineTopYIntercept = textlineYIntercept + textLine.region.height();
        double testTextlineTopYIntercept = testTextlineYIntercept + testTextLine.region.height();

        final GeometryFactory geometryFactory = new GeometryFactory();
        LineString yIntercept = (new LineString(
                new CoordinateArraySequence(
                        new Coordinate[]{
                                new Coordinate(0, textlineYIntercept),
                                new Coordinate(0, textlineTopYIntercept)
                        }
                ),
                geometryFactory));
        LineString testYIntercept = (new LineString(
                new CoordinateArraySequence(
                        new Coordinate[]{
                                new Coordinate(0, testTextlineYIntercept),
                                new Coordinate(0, testTextlineTopYIntercept)
                        }
                ),
                geometryFactory));

        final IntersectionMatrix matrix = yIntercept.relate(testYIntercept);

        return (matrix.isContains() || matrix.isWithin());
    }

    /**
     * A line under construction: words in the order added until sortSyllables sorts them, and a
     * region rebuilt by Region.mergeWith each time a word or another line is added.
     */
    public static class WordLine {
        public ArrayList<Word> words;
        public Region region;

        public WordLine(Word s,TextDirection direction) {
            words = new ArrayList<>();
            // The first word's aligned region is copied and aligned again, so the line holds its
            // own Coordinate objects and later merges leave the word's corners untouched.
            this.region = new Region(s.getAlignedRegion(), direction);
            words.add(s);
        }

        /**
         * Appends the other line's words after this line's. In sortSyllables this runs after the
         * per-line sort, so the merged order is this line followed by the other.
         */
        public void merge(WordLine line, TextDirection direction) {
            this.region = this.region.mergeWith(line.region, direction);
            words.addAll(line.words);
        }

        public void addWord(Word s, TextDirection direction) {
            this.region = this.region.mergeWith(s.getAlignedRegion(), direction);
            words.add(s);
        }

        public final String getText() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < words.size(); i++) {
                Word word = words.get(i);
                sb.append(word.getText());
            }
            return sb.toString();
        }
    }

    /**
     * alpha is the slope, null for vertical directions, and angle is in degrees. Only alpha,
     * behind a presence byte, and angle are parceled, so startX and endX come back as 0.
     */
    static public class TextDirection implements Parcelable {
        // 기본적으로 x, y 좌표평면으로 계산할 수 있는 모든 영역을 기준으로 하기 때문에
        // 기울기가 무한대인 수직선에 대한 처리가 필요하다.
        public Double alpha;
        public double angle;

        /**
         * In this class only getTextDirection sets them.
         */
        public double startX, endX;

        public TextDirection(Parcel in) {
            // Reads in writeToParcel's order: presence byte, alpha if present, then angle.
            if (in.readByte() == 0) {
                alpha = null;
            } else {
                alpha = in.readDouble();
            }
            angle = in.readDouble();
        }

        public TextDirection(Double alpha, double angle, double startX, double endX) {
            this.alpha = alpha;
            this.angle = angle;
            this.startX = startX;
            this.endX = endX;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (alpha == null) {
                dest.writeByte((byte) (0));
            } else {
                dest.writeByte((byte) (1));
                dest.writeDouble(alpha);
            }
            dest.writeDouble(angle);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<TextDirection> CREATOR = new Creator<TextDirection>() {
            @Override
            public TextDirection createFromParcel(Parcel in) {
                return new TextDirection(in);
            }

            @Override
            public TextDirection[] newArray(int size) {
                return new TextDirection[size];
            }
        };
    }

    /**
     * A recognized piece of text with two boxes: region, from the four vertices given to the
     * constructor, and alignedRegion, set by alignToDirection or restored from a parcel. polygon
     * is built from region, or from alignedRegion when unparceled, and stays null when the
     * vertices are rejected.
     */
    public static class Word implements Parcelable {
        public Region alignedRegion = null;
        public Region region = null;
        public Polygon polygon;
        public String text;

        public Word(String text, List<Vertex> vertices) {
            this.text = text;
            // toRegion returns null for a rejected vertex list, and polygon then stays null as
            // well; hasRegion() reports this.
            region = this.toRegion(vertices);
            if (region != null) {
                polygon = toPolygon(region);
            }
        }

        /**
         * Walks the corners first, second, fourth, third so the ring follows the perimeter, given
         * first and second on one edge and first and third on the same side; the ring is closed by
         * repeating the first corner.
         */
        public static Polygon toPolygon(Region reg) {
            GeometryFactory factory = new GeometryFactory();
            LinearRing ring = new LinearRing(
                    new CoordinateArraySequence(
                            new Coordinate[]{
                                    reg.firstCorner, reg.secondCorner,
                                    reg.fourthCorner, reg.thirdCorner,
                                    reg.firstCorner
                            }
                    ),
                    factory
            );
            return new Polygon(ring, null, factory);
        }

        // 글자 쓰기 방향에 따라서 또다른 선으로 region 을 나누어 정렬하는 형태로 동작
        public final void splitBySlantedLine(double alpha, boolean isTop, double yIntercept) {
            // Splits the raw corners by the line y = alpha * x + yIntercept, points on it counting
            // as below, expects two on each side, sorts each pair by x and assigns them to
            // alignedRegion's corners according to isTop. A split other than two and two logs and
            // leaves alignedRegion unchanged, so it may stay null.
            List<Coordinate> upperList = new ArrayList<>();
            List<Coordinate> lowerList = new ArrayList<>();

            // 순서나 정렬 방향에 관계 없이 나뉘는 영역별로 좌표를 나누어서 분류하고 정렬한다.
            if (region.firstCorner.y > alpha * region.firstCorner.x + yIntercept) {
                upperList.add(region.firstCorner);
            } else {
                lowerList.add(region.firstCorner);
            }
            if (region.secondCorner.y > alpha * region.secondCorner.x + yIntercept) {
                upperList.add(region.secondCorner);
            } else {
                lowerList.add(region.secondCorner);
            }
            if (region.thirdCorner.y > alpha * region.thirdCorner.x + yIntercept) {
                upperList.add(region.thirdCorner);
            } else {
                lowerList.add(region.thirdCorner);
            }
            if (region.fourthCorner.y > alpha * region.fourthCorner.x + yIntercept) {
                upperList.add(region.fourthCorner);
            } else {
                lowerList.add(region.fourthCorner);
            }

            if (upperList.size() != 2 || lowerList.size() != 2) {
                DebugUtil.e(TAG, MessageFormat.format("TextRecognition : 텍스트 방향에 따른 좌표 정렬 실패! up[{0}], down[{1}]",
                        lowerList.size(), upperList.size()));
                return;
            }

            Comparator<Coordinate> sorter = new Comparator<Coordinate>() {
                @Override
                public int compare(Coordinate coordinateA, Coordinate coordinateB) {
                    return coordinateA.x == coordinateB.x ? 0 : coordinateA.x < coordinateB.x ? -1 : 1;
                }
            };
            Collections.sort(upperList, sorter);
            Collections.sort(lowerList, sorter);

            // Example: raw corners (0,0),(10,0),(0,20),(10,20) split by y = 10 put the y-20 pair
            // above; isTop false gives first (0,0), second (10,0), third (0,20), fourth (10,20),
            // and isTop true gives first (10,20), second (0,20), third (10,0), fourth (0,0).
            if (isTop) {
                this.alignedRegion = new Region(
                        upperList.get(upperList.size() - 1),
                        upperList.get(0),
                        lowerList.get(lowerList.size() - 1),
                        lowerList.get(0)
                );
            } else {
                this.alignedRegion = new Region(
                        lowerList.get(0),
                        lowerList.get(lowerList.size() - 1),
                        upperList.get(0),
                        upperList.get(upperList.size() - 1)
                );
            }
        }

        /**
         * Splits the raw corners by the line x = xIntercept, points on it counting as right,
         * expects two on each side and sorts each pair by y. isTop makes first and second the left
         * pair from larger to smaller y and third and fourth the right pair likewise; otherwise
         * first and second are the right pair from smaller to larger y and third and fourth the
         * left pair. Any other split logs and leaves alignedRegion unchanged.
         */
        public final void splitByVerticalLine(boolean isTop, double xIntercept) {
            List<Coordinate> leftList = new ArrayList<>();
            List<Coordinate> rightList = new ArrayList<>();

            // 순서나 정렬 방향에 관계 없이 나뉘는 영역별로 좌표를 나누어서 분류하고 정렬한다.
            if (region.firstCorner.x < xIntercept) {
                leftList.add(region.firstCorner);
            } else {
                rightList.add(region.firstCorner);
            }
            if (region.secondCorner.x < xIntercept) {
                leftList.add(region.secondCorner);
            } else {
                rightList.add(region.secondCorner);
            }
            if (region.thirdCorner.x < xIntercept) {
                leftList.add(region.thirdCorner);
            } else {
                rightList.add(region.thirdCorner);
            }
            if (region.fourthCorner.x < xIntercept) {
                leftList.add(region.fourthCorner);
            } else {
                rightList.add(region.fourthCorner);
            }

            if (leftList.size() != 2 || rightList.size() != 2) {
                DebugUtil.e(TAG, MessageFormat.format("TextRecognition : 텍스트 방향에 따른 좌표 정렬 실패! left[{0}], right[{1}]",
                        leftList.size(), rightList.size()));
                return;
            }

            Comparator<Coordinate> sorter = new Comparator<Coordinate>() {
                @Override
                public int compare(Coordinate coordinateA, Coordinate coordinateB) {
                    return coordinateA.y == coordinateB.y ? 0 : coordinateA.y < coordinateB.y ? -1 : 1;
                }
            };
            Collections.sort(leftList, sorter);
            Collections.sort(rightList, sorter);

            if (isTop) {
                this.alignedRegion = new Region(
                        leftList.get(leftList.size() - 1),
                        leftList.get(0),
                        rightList.get(rightList.size() - 1),
                        rightList.get(0)
                );
            } else {
                this.alignedRegion = new Region(
                        rightList.get(0),
                        rightList.get(leftList.size() - 1),
                        leftList.get(0),
                        leftList.get(rightList.size() - 1)
                );
            }
        }

        /**
         * Accepts exactly four vertices with non-null coordinates, otherwise logs and returns
         * null. It sorts the caller's list in place by y then x, takes the two smallest-y vertices
         * as first and second and the rest as third and fourth, each pair left to right. Example:
         * (10,0),(0,1),(0,9),(10,10) give first (0,1), second (10,0), third (0,9), fourth (10,10).
         */
        public final Region toRegion(List<Vertex> vertices) {
            if (vertices == null) {
                DebugUtil.e(TAG, "TextRecognition : vertex list is null");
                return null;
            } else if (vertices.isEmpty() || vertices.size() != 4) {
                DebugUtil.e(TAG, MessageFormat.format("TextRecognition : invalid vertex list size[{0}]", vertices.size()));
                return null;
            } else {
                final StringBuilder sb = new StringBuilder();
                sb.append("{");
                boolean containsNull = false;
                for (Vertex v : vertices) {
                    sb.append(MessageFormat.format("({0},{1}),", v.getX(), v.getY()));
                    // A vertex missing either coordinate rejects the whole list; the log still
                    // lists all four vertices.
                    containsNull |= v.getX() == null || v.getY() == null;
                }
                if (containsNull) {
                    sb.append("}");
                    DebugUtil.w(TAG, MessageFormat.format("TextRecognition : vertex list contains null element\n[{0}]", sb.toString()));
                    return null;
                }
                Collections.sort(vertices, new Comparator<Vertex>() {
                    @Override
                    public int compare(Vertex v1, Vertex v2) {
                        if (!v1.getY().equals(v2.getY())) {
                            return v1.getY() - v2.getY();
                        }
                        return v1.getX().equals(v2.getX()) ? 0 : v1.getX() < v2.getX() ? -1 : 1;
                    }
                });

                Vertex p1 = vertices.get(0);
                Vertex p2 = vertices.get(1);
                Vertex p3 = vertices.get(2);
                Vertex p4 = vertices.get(3);

                if (p1.getX() >= p2.getX()) {
                    Vertex swap = p1;
                    p1 = p2;
                    p2 = swap;
                }
                if (p3.getX() >= p4.getX()) {
                    Vertex swap = p3;
                    p3 = p4;
                    p4 = swap;
                }
                return new Region(p1, p2, p3, p4);
            }
        }

        public final String getText() {
            return text;
        }

        public final Region getAlignedRegion() {
            return alignedRegion;
        }

        public final Region getRegion() {
            return region;
        }

        public Polygon getPolygon() {
            return polygon;
        }

        /**
         * True once an aligned region exists; hasRegion() checks the raw one instead.
         */
        public boolean isValidRegion() {
            return alignedRegion != null;
        }

        public boolean hasRegion() {
            return region != null;
        }

        /**
         * Vertical directions (90 or 270) split the raw corners by the vertical line through the
         * raw centre; any other angle splits them by the line with the direction's slope through
         * that centre, with isLeftTop for angles strictly between 90 and 270. Needs a raw region,
         * and off the vertical a non-null alpha.
         */
        public void alignToDirection(TextDirection direction) {
            if (direction.angle == 90 || direction.angle == 270) {
                // 수직 방향으로 진행하는 글자
                boolean isTop = direction.angle == 270;
                splitByVerticalLine(isTop, region.center.x);
            } else {
                // Intercept of the line with the direction's slope through the raw centre: centre
                // (5,10) with alpha 0.5 gives 10 - 2.5 = 7.5.
                double yIntercept = region.center.y - direction.alpha * region.center.x;
                boolean isLeftTop = direction.angle > 90 && direction.angle < 270;
                splitBySlantedLine(direction.alpha, isLeftTop, yIntercept);
            }
        }

        public void setText(String text) {
            this.text = text;
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the text and the aligned corners truncated to int, e.g. 12.7 becomes 12. Any
            // exception, such as a null alignedRegion, is caught and eight zeros are written
            // instead, so the reader always finds eight ints.
            dest.writeString(text);
            try {
                dest.writeIntArray(new int[]{(int) alignedRegion.firstCorner.x, (int) alignedRegion.firstCorner.y,
                        (int) alignedRegion.secondCorner.x, (int) alignedRegion.secondCorner.y,
                        (int) alignedRegion.thirdCorner.x, (int) alignedRegion.thirdCorner.y,
                        (int) alignedRegion.fourthCorner.x, (int) alignedRegion.fourthCorner.y
                });
            } catch (Exception e) {
                dest.writeIntArray(new int[]{0, 0, 0, 0, 0, 0, 0, 0});
            }
        }

        /**
         * Rebuilds alignedRegion and polygon from the eight ints; region stays null, so
         * hasRegion() is false, and alignToDirection, which needs region, is not usable on such a
         * word.
         */
        public Word(Parcel in) {
            text = in.readString();

            final int[] points = new int[8];
            in.readIntArray(points);
            this.alignedRegion = new Region(
                    points[0], points[1], points[2], points[3],
                    points[4], points[5], points[6], points[7]
            );
            polygon = toPolygon(alignedRegion);
        }

        public static final Creator<Word> CREATOR = new Creator<Word>() {
            @Override
            public Word createFromParcel(Parcel in) {
                return new Word(in);
            }

            @Override
            public Word[] newArray(int size) {
                return new Word[size];
            }
        };
    }

    /**
     * Four corners and their mean as center. Throughout, first and second form one edge and third
     * and fourth the opposite edge, with first and third on the same side, as toRegion builds them
     * and toPolygon walks them. center is set only by computeCenter in the constructors, so
     * assigning a corner field afterwards leaves it stale.
     */
    public static class Region {
        public Coordinate firstCorner;
        public Coordinate secondCorner;
        public Coordinate thirdCorner;
        public Coordinate fourthCorner;
        public Coordinate center;

        public Region(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
            firstCorner = new Coordinate(x1, y1);
            secondCorner = new Coordinate(x2, y2);
            thirdCorner = new Coordinate(x3, y3);
            fourthCorner = new Coordinate(x4, y4);
            computeCenter();
        }

        /**
         * Vertex coordinates are unboxed here, so a null coordinate would throw; toRegion rejects
         * such lists before reaching this.
         */
        public Region(Vertex v1, Vertex v2, Vertex v3, Vertex v4) {
            firstCorner = new Coordinate(v1.getX(), v1.getY());
            secondCorner = new Coordinate(v2.getX(), v2.getY());
            thirdCorner = new Coordinate(v3.getX(), v3.getY());
            fourthCorner = new Coordinate(v4.getX(), v4.getY());
            computeCenter();
        }

        public Region(Coordinate firstCorner, Coordinate secondCorner, Coordinate thirdCorner, Coordinate fourthCorner) {
            this.firstCorner = firstCorner;
            this.secondCorner = secondCorner;
            this.thirdCorner = thirdCorner;
            this.fourthCorner = fourthCorner;
            computeCenter();
        }

        /**
         * Copies the corners, aligns the copy, then adopts the aligned corners; the region passed
         * in is not changed.
         */
        public Region(Region region, TextDirection direction) {
            this.firstCorner = new Coordinate(region.firstCorner);
            this.secondCorner = new Coordinate(region.secondCorner);
            this.thirdCorner = new Coordinate(region.thirdCorner);
            this.fourthCorner = new Coordinate(region.fourthCorner);

            Region alignedReg = alignTo(direction);

            this.firstCorner = alignedReg.firstCorner;
            this.secondCorner = alignedReg.secondCorner;
            this.thirdCorner = alignedReg.thirdCorner;
            this.fourthCorner = alignedReg.fourthCorner;
            computeCenter();
        }

        /**
         * quarter is the 90-degree sector of the angle, 0 to 3 for [0, 360). Exact multiples of 90
         * give an axis-aligned box from the corner extremes, other angles project onto lines with
         * the direction's slope; 360 or more gives quarter 4 and null.
         */
        public Region alignTo(TextDirection direction) {
            int quarter = (int) (direction.angle / 90);
            Region region;

            if (direction.angle % 90 == 0)
                region = toAxisAligned(quarter);
            else
                region = projectToLine(quarter, direction.alpha);

            return region;
        }

        /**
         * Builds a box from corner extremes, with the extremes and corner roles set by the sector.
         * Example for quarter 0 with corners (0,1),(10,0),(0,9),(10,10): top min(1,0) = 0, bottom
         * max(9,10) = 10, left 0, right 10, giving (0,0),(10,0),(0,10),(10,10).
         */
        public final Region toAxisAligned(int quarter) {
            final Region region;

            switch (quarter) {
                case 0: {
                    double top = Math.min(firstCorner.y, secondCorner.y);
                    double bottom = Math.max(thirdCorner.y, fourthCorner.y);
                    double left = Math.min(firstCorner.x, thirdCorner.x);
                    double right = Math.max(secondCorner.x, fourthCorner.x);

                    region = new Region(
                            new Coordinate(left, top), new Coordinate(right, top),
                            new Coordinate(left, bottom), new Coordinate(right, bottom));
                    break;
                }
                // Sector 1: first and second share the larger x and third and fourth the smaller,
                // with first and third at the smaller y.
                case 1: { //1
                    double right = Math.max(firstCorner.x, secondCorner.x);
                    double left = Math.min(thirdCorner.x, fourthCorner.x);
                    double top = Math.min(thirdCorner.y, fourthCorner.y);
                    double bottom = Math.max(secondCorner.y, fourthCorner.y);

                    region = new Region(
                            new Coordinate(right, top), new Coordinate(right, bottom),
                            new Coordinate(left, top), new Coordinate(left, bottom));
                    break;
                }
                // Sector 2: top takes the larger y and left the larger x, so first sits at the
                // larger x and y and fourth at the smaller.
                case 2: { //2
                    double top = Math.max(firstCorner.y, secondCorner.y);
                    double bottom = Math.min(thirdCorner.y, fourthCorner.y);
                    double left = Math.max(firstCorner.x, thirdCorner.x);
                    double right = Math.min(secondCorner.x, fourthCorner.x);

                    region = new Region(
                            new Coordinate(left, top), new Coordinate(right, top),
                            new Coordinate(left, bottom), new Coordinate(right, bottom));
                    break;
                }
                // Sector 3: first and second share the smaller x and third and fourth the larger,
                // with first and third at the larger y.
                case 3: { //3
                    double left = Math.min(firstCorner.x, secondCorner.x);
                    double right = Math.max(thirdCorner.x, fourthCorner.x);
                    double top = Math.max(firstCorner.y, thirdCorner.y);
                    double bottom = Math.min(secondCorner.y, fourthCorner.y);

                    region = new Region(
                            new Coordinate(left, top), new Coordinate(left, bottom),
                            new Coordinate(right, top), new Coordinate(right, bottom));
                    break;
                }
                default:
                    return null;
            }
            return region;
        }

        /**
         * Rebuilds the box on lines parallel and perpendicular to the writing slope. Each corner
         * gives c = y - alpha * x for the writing line through it and d = y - perAlpha * x for the
         * perpendicular; the sector picks which extremes become xLeft, xRight, top and bottom, and
         * the four lines are intersected to form the new corners. alpha must be finite and
         * non-zero, which holds for a slope from calculateDirection at any angle alignTo sends
         * here.
         */
        public final Region projectToLine(int quarter, double alpha) {
            final double perAlpha = -1 / alpha;
            // xLeft, xRight : 글 방향 직선의 절편, top, bottom : 글 방향에 수직인 직선의 절편
            double xLeft, xRight;

            switch (quarter) {
                case 0:
                    xLeft = Math.min(firstCorner.y - firstCorner.x * alpha, secondCorner.y - secondCorner.x * alpha);
                    xRight = Math.max(thirdCorner.y - thirdCorner.x * alpha, fourthCorner.y - fourthCorner.x * alpha);
                    break;
                case 1:
                case 2:
                    xLeft = Math.max(firstCorner.y - firstCorner.x * alpha, secondCorner.y - secondCorner.x * alpha);
                    xRight = Math.min(thirdCorner.y - thirdCorner.x * alpha, fourthCorner.y - fourthCorner.x * alpha);
                    break;
                case 3:
                    xLeft = Math.min(firstCorner.y - firstCorner.x * alpha, secondCorner.y - secondCorner.x * alpha);
                    xRight = Math.max(thirdCorner.y - thirdCorner.x * alpha, fourthCorner.y - fourthCorner.x * alpha);
                    break;
                default:
                    return null;
            }

            double top = 0, bottom = 0;
            if (quarter == 0 || quarter == 3) {
                // -(d / perAlpha) is the x where a perpendicular line crosses y = 0. Sectors 0 and
                // 3 take the first/third line with the smaller such x as top and the second/fourth
                // line with the larger as bottom; sectors 1 and 2 take the reverse.
                if (-((firstCorner.y - firstCorner.x * perAlpha) / perAlpha) < -((thirdCorner.y - thirdCorner.x * perAlpha) / perAlpha)) {
                    top = (firstCorner.y - firstCorner.x * perAlpha);
                } else {
                    top = (thirdCorner.y - thirdCorner.x * perAlpha);
                }
                if (-((secondCorner.y - secondCorner.x * perAlpha) / perAlpha) > -((fourthCorner.y - fourthCorner.x * perAlpha) / perAlpha)) {
                    bottom = (secondCorner.y - secondCorner.x * perAlpha);
                } else {
                    bottom = (fourthCorner.y - fourthCorner.x * perAlpha);
                }
            } else {
                if (-((firstCorner.y - firstCorner.x * perAlpha) / perAlpha) > -((thirdCorner.y - thirdCorner.x * perAlpha) / perAlpha)) {
                    top = (firstCorner.y - firstCorner.x * perAlpha);
                } else {
                    top = (thirdCorner.y - thirdCorner.x * perAlpha);
                }
                if (-((secondCorner.y - secondCorner.x * perAlpha) / perAlpha) < -((fourthCorner.y - fourthCorner.x * perAlpha) / perAlpha)) {
                    bottom = (secondCorner.y - secondCorner.x * perAlpha);
                } else {
                    bottom = (fourthCorner.y - fourthCorner.x * perAlpha);
                }
            }

            // 두 방향의 직선들이 만나는 점들을 구하고 이들을 기준으로 Region 을 구한다.
            double firstX = (top - xLeft) / (alpha - perAlpha);
            // Solving alpha * x + xLeft = perAlpha * x + top gives x = (top - xLeft) / (alpha -
            // perAlpha), and y follows from the writing line. Example: alpha 1 (perAlpha -1),
            // xLeft 0, top 10 give x = 10 / 2 = 5 and y = 5.
            double firstY = (top - xLeft) * alpha / (alpha - perAlpha) + xLeft;
            double secondX = (bottom - xLeft) / (alpha - perAlpha);
            double secondY = (bottom - xLeft) * alpha / (alpha - perAlpha) + xLeft;
            double thirdX = (top - xRight) / (alpha - perAlpha);
            double thirdY = (top - xRight) * alpha / (alpha - perAlpha) + xRight;
            double fourthX = (bottom - xRight) / (alpha - perAlpha);
            double fourthY = (bottom - xRight) * alpha / (alpha - perAlpha) + xRight;

            return new Region(
                    new Coordinate(firstX, firstY),
                    new Coordinate(secondX, secondY),
                    new Coordinate(thirdX, thirdY),
                    new Coordinate(fourthX, fourthY));
        }

        /**
         * Same sector dispatch as alignTo, returning a new region spanning both boxes. It reads
         * both by the corner roles the aligned form gives them, so both should be aligned for the
         * same direction; 360 or more returns null.
         */
        public Region mergeWith(Region itRegion, TextDirection direction) {
            int quarter = (int) (direction.angle / 90);
            Region region;

            if (direction.angle % 90 == 0) {
                region = mergeAxisAligned(itRegion, quarter);
            } else {
                region = mergeProjected(itRegion, quarter, direction.alpha);
            }

            return region;
        }

        /**
         * Takes the outermost edge values of both boxes for the sector. Example for quarter 0:
         * boxes (0,0)-(10,10) and (12,2)-(20,12) give top 0, bottom 12, left 0, right 20.
         */
        public final Region mergeAxisAligned(Region itRegion, int quarter) {
            // Sorts largest first, so the first entry is the maximum; the natural order gives the
            // minimum.
            Comparator<Double> sorter = new Comparator<Double>() {

                @Override
                public int compare(Double a, Double b) {
                    return a.equals(b) ? 0 : a.doubleValue() < b.doubleValue() ? 1 : -1;
                }
            };
            final Region region;
            List<Double> tmps;
            double left, right, top, bottom;

            switch (quarter) {
                case 0: {
                    tmps = new ArrayList<>(Arrays.asList(firstCorner.y, secondCorner.y, itRegion.firstCorner.y, itRegion.secondCorner.y));
                    Collections.sort(tmps);
                    top = tmps.get(0);
                    tmps = new ArrayList<>(Arrays.asList(thirdCorner.y, fourthCorner.y, itRegion.thirdCorner.y, itRegion.fourthCorner.y));
                    Collections.sort(tmps, sorter);
                    bottom = tmps.get(0);
                    tmps = new ArrayList<>(Arrays.asList(firstCorner.x, thirdCorner.x, itRegion.firstCorner.x, itRegion.thirdCorner.x));
                    Collections.sort(tmps);
                    left = tmps.get(0);
                    tmps = new ArrayList<>(Arrays.asList(secondCorner.x, fourthCorner.x, itRegion.secondCorner.x, itRegion.fourthCorner.x));
                    Collections.sort(tmps, sorter);
                    right = tmps.get(0);
                    region = new Region(new Coordinate(left, top), new Coordinate(right, top),
                            new Coordinate(left, bottom), new Coordinate(right, bottom));
                    break;
                }
                case 1: {
                    tmps = new ArrayList<>(Arrays.asList(firstCorner.x, secondCorner.x, itRegion.firstCorner.x, itRegion.secondCorner.x));
                    Collections.sort(tmps, sorter);
                    right = tmps.get(0);
                    tmps = new ArrayList<>(Arrays.asList(thirdCorner.x, fourthCorner.x, itRegion.thirdCorner.x, itRegion.fourthCorner.x));
                    Collections.sort(tmps);
                    left = tmps.get(0);
                    tmps = new ArrayList<>(Arrays.asList(firstCorner.y, thirdCorner.y, itRegion.firstCorner.y, itRegion.thirdCorner.y));
                    Collections.sort(tmps);
                    top = tmps.get(0);
                    tmps = new ArrayList<>(Arrays.asList(secondCorner.y, fourthCorner.y, itRegion.secondCorner.y, itRegion.fourthCorner.y));
                    Collections.sort(tmps, sorter);
                    bottom = tmps.get(0);
                    region = new Region(new Coordinate(right, top), new Coordinate(right, bottom),
                            new Coordinate(left, top), new Coordinate(left, bottom));
                    break;
                }
                case 2: {
                    tmps = new ArrayList<>(Arrays.asList(firstCorner.y, secondCorner.y, itRegion.firstCorner.y, itRegion.secondCorner.y));
                    Collections.sort(tmps, sorter);
                    top = tmps.get(0);
                    tmps = new ArrayList<>(Arrays.asList(thirdCorner.y, fourthCorner.y, itRegion.thirdCorner.y, itRegion.fourthCorner.y));
                    Collections.sort(tmps);
                    bottom = tmps.get(0);
                    tmps = new ArrayList<>(Arrays.asList(firstCorner.x, thirdCorner.x, itRegion.firstCorner.x, itRegion.thirdCorner.x));
                    Collections.sort(tmps, sorter);
                    left = tmps.get(0);
                    tmps = new ArrayList<>(Arrays.asList(secondCorner.x, fourthCorner.x, itRegion.secondCorner.x, itRegion.fourthCorner.x));
                    Collections.sort(tmps);
                    right = tmps.get(0);
                    region = new Region(new Coordinate(left, top), new Coordinate(right, top),
                            new Coordinate(left, bottom), new Coordinate(right, bottom));
                    break;
                }
                case 3: {
                    tmps = new ArrayList<>(Arrays.asList(firstCorner.x, secondCorner.x, itRegion.firstCorner.x, itRegion.secondCorner.x));
                    Collections.sort(tmps);
                    left = tmps.get(0);
                    tmps = new ArrayList<>(Arrays.asList(thirdCorner.x, fourthCorner.x, itRegion.thirdCorner.x, itRegion.fourthCorner.x));
                    Collections.sort(tmps, sorter);
                    right = tmps.get(0);
                    tmps = new ArrayList<>(Arrays.asList(firstCorner.y, thirdCorner.y, itRegion.firstCorner.y, itRegion.thirdCorner.y));
                    Collections.sort(tmps, sorter);
                    top = tmps.get(0);
                    tmps = new ArrayList<>(Arrays.asList(secondCorner.y, fourthCorner.y, itRegion.secondCorner.y, itRegion.fourthCorner.y));
                    Collections.sort(tmps);
                    bottom = tmps.get(0);
                    region = new Region(new Coordinate(left, top), new Coordinate(left, bottom),
                            new Coordinate(right, top), new Coordinate(right, bottom));
                    break;
                }
                default:
                    return null;
            }
            return region;
        }

        /**
         * Merges in the same intercept form as projectToLine, taking the outer writing-line
         * intercepts of both boxes as xLeft and xRight and the outer perpendicular lines as top
         * and bottom. Each perpendicular intercept is paired with the x where its line crosses y =
         * 0, so the choice is made by that x while the intercept itself is kept. Sectors 1 and 2
         * pick the opposite extremes from 0 and 3.
         */
        public final Region mergeProjected(Region itRegion, int quarter, double alpha) {
            // Sorts largest first, as in mergeAxisAligned.
            Comparator<Double> doubleSorter = new Comparator<Double>() {
                @Override
                public int compare(Double a, Double b) {
                    return a.equals(b) ? 0 : a.doubleValue() < b.doubleValue() ? 1 : -1;
                }
            };
            // Ascending by the x-intercept held in second; Collections.sort is stable, so ties
            // keep list order, this region's corners before itRegion's.
            Comparator<Pair<Double, Double>> pairSorter = new Comparator<Pair<Double, Double>>() {

                @Override
                public int compare(Pair<Double, Double> a, Pair<Double, Double> b) {
                    return a.second.equals(b.second) ? 0 : a.second.doubleValue() < b.second.doubleValue() ? -1 : 1;
                }
            };

            final Region region;
            List<Double> tmps;
            List<Pair<Double, Double>> interceptPairs;

            // xLeft, xRight : 글 방향 직선의 절편, top, bottom : 글 방향에 수직인 직선의 절편
            double top = 0, bottom = 0;
            double xLeft, xRight;

            double perAlpha = -1 / alpha;

            switch (quarter) {
                case 0:
                    tmps = new ArrayList<>(Arrays.asList(firstCorner.y - firstCorner.x * alpha, secondCorner.y - secondCorner.x * alpha,
                            itRegion.firstCorner.y - itRegion.firstCorner.x * alpha, itRegion.secondCorner.y - itRegion.secondCorner.x * alpha));
                    Collections.sort(tmps);
                    xLeft = tmps.get(0);

                    tmps = new ArrayList<>(Arrays.asList(thirdCorner.y - thirdCorner.x * alpha, fourthCorner.y - fourthCorner.x * alpha,
                            itRegion.thirdCorner.y - itRegion.thirdCorner.x * alpha, itRegion.fourthCorner.y - itRegion.fourthCorner.x * alpha));
                    Collections.sort(tmps, doubleSorter);
                    xRight = tmps.get(0);

                    interceptPairs = new ArrayList<>(Arrays.asList(
                            new Pair<>(firstCorner.y - firstCorner.x * perAlpha, -((firstCorner.y - firstCorner.x * perAlpha) / perAlpha)),
                            new Pair<>(thirdCorner.y - thirdCorner.x * perAlpha, -((thirdCorner.y - thirdCorner.x * perAlpha) / perAlpha)),
                            new Pair<>(itRegion.firstCorner.y - itRegion.firstCorner.x * perAlpha, -((itRegion.firstCorner.y - itRegion.firstCorner.x * perAlpha) / perAlpha)),
                            new Pair<>(itRegion.thirdCorner.y - itRegion.thirdCorner.x * perAlpha, -((itRegion.thirdCorner.y - itRegion.thirdCorner.x * perAlpha) / perAlpha))));
                    Collections.sort(interceptPairs, pairSorter);
                    top = interceptPairs.get(0).first;

                    interceptPairs = new ArrayList<>(Arrays.asList(
                            new Pair<>(secondCorner.y - secondCorner.x * perAlpha, -((secondCorner.y - secondCorner.x * perAlpha) / perAlpha)),
                            new Pair<>(fourthCorner.y - fourthCorner.x * perAlpha, -((fourthCorner.y - fourthCorner.x * perAlpha) / perAlpha)),
                            new Pair<>(itRegion.secondCorner.y - itRegion.secondCorner.x * perAlpha, -((itRegion.secondCorner.y - itRegion.secondCorner.x * perAlpha) / perAlpha)),
                            new Pair<>(itRegion.fourthCorner.y - itRegion.fourthCorner.x * perAlpha, -((itRegion.fourthCorner.y - itRegion.fourthCorner.x * perAlpha) / perAlpha))));
                    Collections.sort(interceptPairs, pairSorter);
                    bottom = interceptPairs.get(interceptPairs.size() - 1).first;
                    break;
                case 1:
                case 2:
                    tmps = new ArrayList<>(Arrays.asList(firstCorner.y - firstCorner.x * alpha, secondCorner.y - secondCorner.x * alpha,
                            itRegion.firstCorner.y - itRegion.firstCorner.x * alpha, itRegion.secondCorner.y - itRegion.secondCorner.x * alpha));
                    Collections.sort(tmps, doubleSorter);
                    xLeft = tmps.get(0);

                    tmps = new ArrayList<>(Arrays.asList(thirdCorner.y - thirdCorner.x * alpha, fourthCorner.y - fourthCorner.x * alpha,
                            itRegion.thirdCorner.y - itRegion.thirdCorner.x * alpha, itRegion.fourthCorner.y - itRegion.fourthCorner.x * alpha));
                    Collections.sort(tmps);
                    xRight = tmps.get(0);

                    interceptPairs = new ArrayList<>(Arrays.asList(
                            new Pair<>(firstCorner.y - firstCorner.x * perAlpha, -((firstCorner.y - firstCorner.x * perAlpha) / perAlpha)),
                            new Pair<>(thirdCorner.y - thirdCorner.x * perAlpha, -((thirdCorner.y - thirdCorner.x * perAlpha) / perAlpha)),
                            new Pair<>(itRegion.firstCorner.y - itRegion.firstCorner.x * perAlpha, -((itRegion.firstCorner.y - itRegion.firstCorner.x * perAlpha) / perAlpha)),
                            new Pair<>(itRegion.thirdCorner.y - itRegion.thirdCorner.x * perAlpha, -((itRegion.thirdCorner.y - itRegion.thirdCorner.x * perAlpha) / perAlpha))));
                    Collections.sort(interceptPairs, pairSorter);
                    top = interceptPairs.get(interceptPairs.size() - 1).first;

                    interceptPairs = new ArrayList<>(Arrays.asList(
                            new Pair<>(secondCorner.y - secondCorner.x * perAlpha, -((secondCorner.y - secondCorner.x * perAlpha) / perAlpha)),
                            new Pair<>(fourthCorner.y - fourthCorner.x * perAlpha, -((fourthCorner.y - fourthCorner.x * perAlpha) / perAlpha)),
                            new Pair<>(itRegion.secondCorner.y - itRegion.secondCorner.x * perAlpha, -((itRegion.secondCorner.y - itRegion.secondCorner.x * perAlpha) / perAlpha)),
                            new Pair<>(itRegion.fourthCorner.y - itRegion.fourthCorner.x * perAlpha, -((itRegion.fourthCorner.y - itRegion.fourthCorner.x * perAlpha) / perAlpha))));
                    Collections.sort(interceptPairs, pairSorter);
                    bottom = interceptPairs.get(0).first;
                    break;
                case 3:
                    tmps = new ArrayList<>(Arrays.asList(firstCorner.y - firstCorner.x * alpha, secondCorner.y - secondCorner.x * alpha,
                            itRegion.firstCorner.y - itRegion.firstCorner.x * alpha, itRegion.secondCorner.y - itRegion.secondCorner.x * alpha));
                    Collections.sort(tmps);
                    xLeft = tmps.get(0);

                    tmps = new ArrayList<>(Arrays.asList(thirdCorner.y - thirdCorner.x * alpha, fourthCorner.y - fourthCorner.x * alpha,
                            itRegion.thirdCorner.y - itRegion.thirdCorner.x * alpha, itRegion.fourthCorner.y - itRegion.fourthCorner.x * alpha));
                    Collections.sort(tmps, doubleSorter);
                    xRight = tmps.get(0);

                    interceptPairs = new ArrayList<>(Arrays.asList(
                            new Pair<>(firstCorner.y - firstCorner.x * perAlpha, -((firstCorner.y - firstCorner.x * perAlpha) / perAlpha)),
                            new Pair<>(thirdCorner.y - thirdCorner.x * perAlpha, -((thirdCorner.y - thirdCorner.x * perAlpha) / perAlpha)),
                            new Pair<>(itRegion.firstCorner.y - itRegion.firstCorner.x * perAlpha, -((itRegion.firstCorner.y - itRegion.firstCorner.x * perAlpha) / perAlpha)),
                            new Pair<>(itRegion.thirdCorner.y - itRegion.thirdCorner.x * perAlpha, -((itRegion.thirdCorner.y - itRegion.thirdCorner.x * perAlpha) / perAlpha))));
                    Collections.sort(interceptPairs, pairSorter);
                    top = interceptPairs.get(0).first;

                    interceptPairs = new ArrayList<>(Arrays.asList(
                            new Pair<>(secondCorner.y - secondCorner.x * perAlpha, -((secondCorner.y - secondCorner.x * perAlpha) / perAlpha)),
                            new Pair<>(fourthCorner.y - fourthCorner.x * perAlpha, -((fourthCorner.y - fourthCorner.x * perAlpha) / perAlpha)),
                            new Pair<>(itRegion.secondCorner.y - itRegion.secondCorner.x * perAlpha, -((itRegion.secondCorner.y - itRegion.secondCorner.x * perAlpha) / perAlpha)),
                            new Pair<>(itRegion.fourthCorner.y - itRegion.fourthCorner.x * perAlpha, -((itRegion.fourthCorner.y - itRegion.fourthCorner.x * perAlpha) / perAlpha))));
                    Collections.sort(interceptPairs, pairSorter);
                    bottom = interceptPairs.get(interceptPairs.size() - 1).first;
                    break;
                default:
                    return null;
            }

            // 두 방향의 직선들이 만나는 점들을 구하고 이들을 기준으로 Region 을 구한다.
            double firstX = (top - xLeft) / (alpha - perAlpha);
            double firstY = (top - xLeft) * alpha / (alpha - perAlpha) + xLeft;
            double secondX = (bottom - xLeft) / (alpha - perAlpha);
            double secondY = (bottom - xLeft) * alpha / (alpha - perAlpha) + xLeft;
            double thirdX = (top - xRight) / (alpha - perAlpha);
            double thirdY = (top - xRight) * alpha / (alpha - perAlpha) + xRight;
            double fourthX = (bottom - xRight) / (alpha - perAlpha);
            double fourthY = (bottom - xRight) * alpha / (alpha - perAlpha) + xRight;

            region = new Region(
                    new Coordinate(firstX, firstY),
                    new Coordinate(secondX, secondY),
                    new Coordinate(thirdX, thirdY),
                    new Coordinate(fourthX, fourthY));

            return region;
        }

        // 중심점 구하기
        // 네 꼭짓점 좌표의 평균으로 구함
        public final void computeCenter() {
            double centerX;
            double centerY;

            centerX = (firstCorner.x + secondCorner.x + thirdCorner.x + fourthCorner.x) / 4.0;
            centerY = (firstCorner.y + secondCorner.y + thirdCorner.y + fourthCorner.y) / 4.0;

            this.center = new Coordinate(centerX, centerY);
        }

        // 양쪽 변의 중점 사이 거리로 가로 너비를 구한다.
        public double width() {
            // Example: corners (0,0),(10,0),(0,20),(10,20) give side midpoints (0,10) and (10,10),
            // so width 10.
            Coordinate centerA = new Coordinate((
                    firstCorner.x + thirdCorner.x) / 2,
                    (firstCorner.y + thirdCorner.y) / 2
            );
            Coordinate centerB = new Coordinate((
                    secondCorner.x + fourthCorner.x) / 2,
                    (secondCorner.y + fourthCorner.y) / 2
            );
            return centerA.distance(centerB);
        }

        // 위쪽 두 꼭짓점과 아래 변 사이 거리의 평균으로 세로 높이를 구한다.
        public double height() {
            // For the same box both top corners lie 20 from the line through (0,20) and (10,20),
            // so height 20.
            double distanceLeft = CGAlgorithms.distancePointLinePerpendicular(
                    firstCorner, thirdCorner, fourthCorner);
            double distanceRight = CGAlgorithms.distancePointLinePerpendicular(
                    secondCorner, thirdCorner, fourthCorner);
            return (distanceLeft + distanceRight) / 2.0;
        }

        public double getXIntercept(double angle) {
            if ((angle % 90) == 90) {
                return firstCorner.x;
            }

            // Takes the intercept at x = 0 of the line through the first and second corners; when
            // they share an x the slope stays null and their mean x is returned. Example: (10,7)
            // and (20,9) give slope 0.2 and intercept 7 - 2 = 5.
            Double xDiff = firstCorner.x - secondCorner.x;
            Double yDiff = firstCorner.y - secondCorner.y;
            Double xAlpha = null;
            if (xDiff != 0) {
                xAlpha = yDiff / xDiff;
                if (xAlpha.isInfinite()) {
                    xAlpha = null;
                }
            }
            if (xAlpha == null) {
                return (firstCorner.x + secondCorner.x) / 2.0;
            }

            return firstCorner.y - xAlpha * firstCorner.x;
        }

        public double getYIntercept(double angle) {
            if ((angle % 90) == 90) {
                return firstCorner.y;
            }
            // Takes the x where the line through the first and third corners meets y = 0; when
            // they share a y the mean y is returned. Example: (12,10) and (14,20) give 0.2 x per
            // unit of y and 12 - 2 = 10.
            Double xDiff = firstCorner.x - thirdCorner.x;
            Double yDiff = firstCorner.y - thirdCorner.y;
            Double yAlpha = null;
            if (yDiff != 0) {
                yAlpha = xDiff / yDiff;
                if (yAlpha.isInfinite()) {
                    yAlpha = null;
                }
            }
            if (yAlpha == null) {
                return (firstCorner.y + thirdCorner.y) / 2.0;
            }
            return firstCorner.x - yAlpha * firstCorner.y;
        }

        /**
         * 글 방향 직선의 절편 비교를 통해서 Region 간의 배치 관계를 확인한다.
         *
         * @param region    비교 하고자 하는 대상 Region
         * @param angleDegs 읽기 방향의 각도
         * @return 절편이 같은 경우에는 0, 아니면 읽기 방향에 따라 -1 또는 1
         */
        public int compareByXIntercept(Region region, double angleDegs) {
            if (angleDegs >= 360) {
                throw new ArithmeticException(MessageFormat.format("텍스트 각도 [{0}] 가 360도 이상", angleDegs));
            }
            final double srcInter = this.getXIntercept(angleDegs);
            final double destInter = region.getXIntercept(angleDegs);
            if (srcInter == destInter) {
                return 0;
            }
            // Angles in (270, 360) or [0, 90) sort the smaller intercept first, all others the
            // larger; negative angles are not rejected here and follow the second rule. Example at
            // angle 0: intercepts 5 and 30 give -1.
            if ((angleDegs > 270 && angleDegs < 360) || (angleDegs >= 0 && angleDegs < 90)) {
                return srcInter < destInter ? -1 : 1;
            }
            return srcInter > destInter ? -1 : 1;
        }

        public int compareByYIntercept(Region region, double angleDegs) {
            if (angleDegs < 0 || angleDegs >= 360) {
                throw new ArithmeticException(MessageFormat.format("텍스트 각도 [{0}] 가 유효하지 않음", angleDegs));
            }
            final double srcInter = this.getYIntercept(angleDegs);
            final double destInter = region.getYIntercept(angleDegs);
            if (srcInter == destInter) {
                return 0;
            }
            // Same rule as compareByXIntercept, except that 90 joins the first group and negative
            // angles throw above.
            if ((angleDegs > 270 && angleDegs < 360) || (angleDegs >= 0 && angleDegs <= 90)) {
                return srcInter < destInter ? -1 : 1;
            }
            return srcInter > destInter ? -1 : 1;
        }
    }
}
