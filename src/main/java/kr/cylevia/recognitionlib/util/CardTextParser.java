/*
 * Walks the lines once, in order, telling the progress listener before each line. A "이름" label
 * line only sets the name. Other lines lose their e-mail, website and phone matches, in that
 * order; each match is blanked so later patterns cannot reuse its characters. The remainder is
 * then tried as address label, company, address, position and name, and the first that fits wins.
 * The name is held aside and inserted at the place it was found, and an address may be extended by
 * the next line.
 */
package kr.cylevia.recognitionlib.util;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies the lines of a Korean or English business card into typed fields, in line order.
 * A line may give several fields (for example "T 02-123-4567 F 02-123-4568"). Numbers, e-mail
 * addresses and websites are taken out of a line first, with the label before them; the rest of
 * the line is read as company, address, position or name. Only the first value of each non-phone
 * type is kept, since the card screen shows one of each.
 */
public class CardTextParser {
    /**
     * The three phone kinds may repeat in the result; every other kind appears at most once.
     */
    public enum TextType { name, email, company, position, address, website, cellphone_number, telephone_number, fax_number }

    public interface ParsingProgressListener {
        void onProgress(String text);
    }

    /**
     * Group 1 is the label. The lookbehind keeps a letter at the end of a word from counting as a
     * label: in "Art 02-…" the "t" follows "r", so it is not taken.
     */
    private static final String PHONE_LABEL = "(?i)(?<![a-z가-힣])(fax|팩스|mobile|mob|cell|h\\.?p|c\\.?p|휴대폰|휴대전화|핸드폰|모바일|tel|phone|office|direct|대표전화|대표번호|대표|직통|전화|[fmtpdo])\\s*[.:)\\]]?\\s*";
    /**
     * Group 2 is the number, bounded so it cannot start or end inside a longer digit run. Example:
     * "T 02-123-4567" gives label "T" and number "02-123-4567"; "02" is the first group, "-123" a
     * middle group and "-4567" the final four digits.
     */
    private static final Pattern PHONE = Pattern.compile("(?:" + PHONE_LABEL + ")?(?<![\\d+])((?:\\+\\d{1,3}[\\s.-]*)?\\(?\\d{1,4}\\)?(?:[\\s.-]*\\d{3,4}){0,2}[\\s.-]?\\d{4})(?!\\d)");
    /**
     * Both label patterns are used with matches(), so the whole label must be one of the listed
     * words. "F" gives fax and "M" mobile, while "T" or "tel" leave the choice to the number's own
     * form.
     */
    private static final Pattern FAX_LABEL = Pattern.compile("(?i)fax|팩스|f");
    private static final Pattern MOBILE_LABEL = Pattern.compile("(?i)mobile|mob|cell|h\\.?p|c\\.?p|휴대폰|휴대전화|핸드폰|모바일|m");
    /**
     * Group 1 is the address. An optional label such as "E-mail:" is part of the match, so it is
     * blanked too.
     */
    private static final Pattern EMAIL = Pattern.compile("(?i)(?:(?<![a-z가-힣])(?:e-?mail|이메일|메일|e)\\s*[.:)]?\\s*)?([a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,})");
    /**
     * Group 1 is a full http(s) URL, or a host ending in one of the listed domains with an
     * optional path. E-mails are blanked before this runs, so their domains are not taken here.
     */
    private static final Pattern WEBSITE = Pattern.compile("(?i)(?:(?<![a-z가-힣])(?:web|website|homepage|홈페이지|url|w|h)\\s*[.:)]?\\s*)?((?:https?://\\S+)|(?<![\\w.-])(?:www\\.)?[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.(?:com|net|org|biz|info|io|me|kr|jp|cn|us|uk|de)(?:/\\S*)?(?![\\w-]))");

    /**
     * Matches the whole trimmed line; group 1 may contain spaces, which parse removes.
     */
    private static final Pattern NAME_LABEL = Pattern.compile("^이름\\s*[:：]\\s*(.+)$");
    /**
     * Only at the start of the text: a label followed by ".", ":" or ")", or 주소 or address
     * followed by whitespace.
     */
    private static final Pattern ADDRESS_LABEL = Pattern.compile("(?i)^(?:주소|address|addr|add|a)\\s*[.:)]\\s*|^(?:주소|address)\\s+");
    /**
     * The inline (?i) applies from its position on, so only the English suffixes are
     * case-insensitive.
     */
    private static final Pattern COMPANY = Pattern.compile("\\(주\\)|㈜|\\(유\\)|주식회사|유한회사|(?i)\\b(?:co\\.|co,|ltd|inc|corp|corporation|llc|company)\\b");
    /**
     * A Korean title must end the text or be followed by a space or one of , / | · ), so a title
     * joined to more text, such as 대표님, does not count.
     */
    private static final Pattern POSITION = Pattern.compile("(?:대표이사|대표원장|대표|부회장|회장|부사장|사장|전무|상무|이사|본부장|실장|부장|차장|과장|대리|주임|사원|팀장|파트장|그룹장|센터장|지점장|소장|원장|국장|교수|선임연구원|책임연구원|수석연구원|연구원|선임|책임|수석|매니저|디자이너|엔지니어|개발자|컨설턴트|변호사|세무사|회계사|변리사|고문)(?=$|[\\s,/|·)])"
            + "|(?i)\\b(?:ceo|cto|cfo|coo|cmo|president|vp|director|manager|engineer|developer|designer|consultant|representative|officer|chief|leader|founder|owner|partner|chairman|executive|specialist|analyst|architect|professor|researcher|attorney|lawyer|accountant|assistant|associate)\\b");
    /**
     * A province name at the start of the text or after whitespace, or any Hangul word ending in 시
     * or 도 before whitespace, a comma or the end.
     */
    private static final Pattern KR_PROVINCE = Pattern.compile("(?:^|\\s)(?:서울|부산|대구|인천|광주|대전|울산|세종|경기|강원|충청|충북|충남|전라|전북|전남|경상|경북|경남|제주)|[가-힣]+[시도](?=$|[\\s,])");
    private static final Pattern KR_DISTRICT = Pattern.compile("[가-힣]+[구군](?=$|[\\s,])");
    private static final Pattern KR_STREET = Pattern.compile("[가-힣0-9]+(?:로|길)\\s*\\d|[가-힣]+[동읍면리](?=$|[\\s,)])");
    /**
     * A number followed by a street word, a romanised road or district suffix next to a number, or
     * a ", XX 12345" state-and-ZIP ending.
     */
    private static final Pattern EN_ADDRESS = Pattern.compile("(?i)\\d+.*\\b(?:street|st|avenue|ave|road|rd|boulevard|blvd|drive|dr|lane|ln|suite|ste)\\b|\\b[a-z]+-(?:ro|gil|gu|si|dong|daero)\\b.*\\d|\\d.*\\b[a-z]+-(?:ro|gil|gu|si|dong|daero)\\b|,\\s*[A-Z]{2}\\s+\\d{5}");
    /**
     * These hints count only on the line right after an address line, so a lone "3층" elsewhere is
     * not an address.
     */
    private static final Pattern ADDRESS_MORE = Pattern.compile("(?i)\\d+\\s*(?:층|호)|빌딩|타워|\\b\\d+f\\b|\\bfloor\\b|\\bsuite\\b|\\bbldg\\b|\\bbuilding\\b|^\\(.*\\)$");
    /**
     * A common surname syllable followed by one to three Hangul syllables, two to four in all;
     * isName requires the whole text to match.
     */
    private static final Pattern KR_NAME = Pattern.compile("[김이박최정강조윤장임한오서신권황안송류전홍고문양손배백허유남심노하곽성차주우구민진지엄채원천방공현함변염여추도소석선설][가-힣]{1,3}");
    private static final Pattern EN_NAME = Pattern.compile("[A-Z][A-Za-z'-]*\\.?(?:\\s+[A-Z][A-Za-z'-]*\\.?){1,2}");
    /**
     * Organisation words; any match vetoes a name.
     */
    private static final Pattern NOT_NAME = Pattern.compile("(?:팀|부|본부|센터|연구소|지점|지사|그룹|회사|은행|병원|학교)$|(?i)\\b(?:team|department|dept|division|group|center|centre|office|lab|labs|solutions|systems|technology|technologies|services|studio|bank|university|hospital|school)\\b");

    public ArrayList<String> lines;
    public Context context;
    public ParsingProgressListener listener;

    public CardTextParser(ArrayList<String> lines, Context context, ParsingProgressListener listener) {
        this.lines = lines;
        this.context = context;
        this.listener = listener;
    }

    /**
     * The name comes from the "이름 : " line OCRTask writes for vertical names; otherwise from a
     * name-like part of a position line ("홍길동 대표이사"), otherwise from the first name-like line
     * no other type took.
     */
    public ArrayList<Pair<TextType, String>> parse() {
        ArrayList<Pair<TextType, String>> result = new ArrayList<>();
        String name = null;
        // nameIndex is the result size when the name was found, so the name ends up before the
        // fields of its own line and after those of earlier lines. This holds because later
        // entries are only appended or replaced in place.
        int nameIndex = -1;
        boolean nameSure = false;
        // The line whose address is in the result, so that the next line can continue it.
        int addressLine = -2;

        for (int i = 0; i < lines.size(); i++) {
            if (listener != null) {
                // The count is 1-based: the third of ten lines reports (3/10).
                listener.onProgress(String.format(Locale.getDefault(), "명함 분석 중 (%d/%d)", i + 1, lines.size()));
            }

            String line = lines.get(i).trim();
            Matcher nameLabel = NAME_LABEL.matcher(line);
            if (nameLabel.matches()) {
                // Spaces are dropped: "이름 : 홍 길 동" gives 홍길동. The line yields nothing else.
                name = nameLabel.group(1).replaceAll("\\s+", "");
                nameIndex = result.size();
                nameSure = true;
                continue;
            }

            // Numbers, e-mail addresses and websites, each with its label, are cut out of the line.
            StringBuilder rest = new StringBuilder(line);
            ArrayList<Pair<TextType, String>> found = new ArrayList<>();
            Matcher m = EMAIL.matcher(rest);
            while (m.find()) {
                found.add(new Pair<>(TextType.email, m.group(1)));
                // Blanking with spaces instead of deleting keeps the builder's length, so the
                // matcher's positions stay valid while it goes on scanning the same builder.
                blank(rest, m.start(), m.end());
            }
            m = WEBSITE.matcher(rest);
            while (m.find()) {
                found.add(new Pair<>(TextType.website, m.group(1)));
                blank(rest, m.start(), m.end());
            }
            m = PHONE.matcher(rest);
            while (m.find()) {
                TextType kind = phoneKind(m.group(1), m.group(2));
                // A run rejected by phoneKind stays in the text and may end up in the remainder
                // below.
                if (kind != null) {
                    // The number is stored with its own separators, only trimmed.
                    found.add(new Pair<>(kind, m.group(2).trim()));
                    blank(rest, m.start(), m.end());
                }
            }

            // Separators are stripped at both ends and the spaces left by blanking are collapsed.
            // The end class has no dot, so a trailing dot survives. Example: "T 02-123-4567 | ABC
            // Co." becomes "ABC Co.".
            String text = rest.toString().replaceAll("^[\\s|/,:;·•.\\-]+|[\\s|/,:;·•\\-]+$", "").replaceAll("\\s{2,}", " ");
            boolean address = false;
            // Remainders shorter than two characters are ignored.
            if (text.length() >= 2) {
                Matcher label = ADDRESS_LABEL.matcher(text);
                Matcher position = POSITION.matcher(text);
                if (label.find()) {
                    address = true;
                    // Once the label is cut off, the rest is taken as the address whatever it
                    // looks like.
                    text = text.substring(label.end());
                } else if (COMPANY.matcher(text).find()) {
                    // Inserted at index 0 so the line's own field precedes the phones, e-mails and
                    // websites found on it.
                    found.add(0, new Pair<>(TextType.company, text));
                } else if (isAddress(text) || (addressLine == i - 1 && ADDRESS_MORE.matcher(text).find())) {
                    address = true;
                } else if (position.find()) {
                    // Spaced syllables ("홍 길 동 대표") are joined first.
                    text = text.replaceAll("(?<=(?:^|\\s)[가-힣])\\s+(?=[가-힣](?:\\s|$))", "");
                    String part = nameIn(text);
                    // When a sure name already exists, the whole line, any name in it included, is
                    // kept as the position.
                    if (part != null && !nameSure) {
                        name = part;
                        nameIndex = result.size();
                        nameSure = true;
                        // The same cleanup as above, so removing the name leaves no stray
                        // separators.
                        text = text.replace(part, " ").replaceAll("^[\\s|/,·]+|[\\s|/,·]+$", "").replaceAll("\\s{2,}", " ");
                    }
                    found.add(0, new Pair<>(TextType.position, text));
                } else if (name == null && isName(text)) {
                    // A Korean name is stored without spaces; an English name is stored as
                    // written.
                    name = text.matches("[가-힣\\s]+") ? text.replaceAll("\\s+", "") : text;
                    nameIndex = result.size();
                }
            }

            // The previous line set addressLine, so this text is appended with a space to the
            // address already in the result. addressLine moves on so a third line can join too.
            // Example: "서울시 강남구 테헤란로 1" then "ABC빌딩 3층" give one address.
            if (address && addressLine == i - 1) {
                // An address over two lines stays one field.
                for (int j = result.size() - 1; j >= 0; j--) {
                    if (result.get(j).first == TextType.address) {
                        result.set(j, new Pair<>(TextType.address, result.get(j).second + " " + text));
                        addressLine = i;
                        break;
                    }
                }
            } else if (address && !has(result, TextType.address)) {
                found.add(0, new Pair<>(TextType.address, text));
                addressLine = i;
            }

            for (Pair<TextType, String> pair : found) {
                // The same check also drops a company or position when an earlier line already
                // gave one.
                if (!isPhone(pair.first) && has(result, pair.first))
                    continue;
                result.add(pair);
            }
        }

        if (name != null) {
            // Added last, but at nameIndex, so the name keeps its place in line order.
            result.add(nameIndex, new Pair<>(TextType.name, name));
        }

        return result;
    }

    private static void blank(StringBuilder text, int start, int end) {
        for (int i = start; i < end; i++) {
            text.setCharAt(i, ' ');
        }
    }

    /**
     * Returns null for a digit run that is no phone number: fewer than 8 or more than 13 digits, or
     * no label and not written like a Korean number (0..., +..., (0...), 15xx/16xx/18xx).
     */
    private static TextType phoneKind(String label, String number) {
        // Example: label "M" with "010-1234-5678" has 11 digits and the 01x mobile form, so it is
        // a cellphone. Unlabelled "1588-1234" is kept as a telephone by its 15xx form.
        String digits = number.replaceAll("\\D", "");
        if (digits.length() < 8 || digits.length() > 13)
            return null;

        String trimmed = number.trim();
        if (label == null && !trimmed.matches("^[+(0].*") && !digits.matches("1[5-8]\\d{6}"))
            return null;

        if (label != null && FAX_LABEL.matcher(label).matches())
            return TextType.fax_number;

        // International form rewritten as domestic: "+82 10-1234-5678" and "+82 (0)10-1234-5678"
        // both give 01012345678.
        if (trimmed.startsWith("+82"))
            digits = "0" + digits.substring(2).replaceFirst("^0", "");
        if (digits.matches("01[016789]\\d{7,8}") || (label != null && MOBILE_LABEL.matcher(label).matches()))
            return TextType.cellphone_number;

        return TextType.telephone_number;
    }

    private static boolean isAddress(String text) {
        if (EN_ADDRESS.matcher(text).find())
            return true;

        boolean province = KR_PROVINCE.matcher(text).find();
        // Counts the province, district and street forms present; two are needed, and without a
        // province there must also be a digit. "강남구 역삼동" fails, having no province and no digit;
        // "강남구 테헤란로 1" passes.
        int forms = (province ? 1 : 0) + (KR_DISTRICT.matcher(text).find() ? 1 : 0) + (KR_STREET.matcher(text).find() ? 1 : 0);
        return forms >= 2 && (province || text.matches(".*\\d.*"));
    }

    private static boolean isName(String text) {
        if (NOT_NAME.matcher(text).find())
            return false;

        // A Korean name is tested with spaces removed and must match whole; an English name is
        // limited to 30 characters.
        return KR_NAME.matcher(text.replaceAll("\\s+", "")).matches()
                || (text.length() <= 30 && EN_NAME.matcher(text).matches());
    }

    /**
     * The name part of a position line: an English name set apart by a comma, slash or bar
     * ("John Smith, CEO"), or a Korean name token before or after the title ("홍길동 대표이사").
     */
    private static String nameIn(String text) {
        // A part counts as an English name only if it holds no title itself, such as "John Smith"
        // in "John Smith, CEO".
        for (String part : text.split("[,/|·]")) {
            part = part.trim();
            if (!POSITION.matcher(part).find() && EN_NAME.matcher(part).matches() && isName(part))
                return part;
        }

        // Titles are removed first, so the name token can stand before or after them.
        for (String token : POSITION.matcher(text).replaceAll(" ").split("[\\s,/|·()]+")) {
            if (token.matches("[가-힣]{2,4}") && isName(token))
                return token;
        }
        return null;
    }

    private static boolean isPhone(TextType type) {
        return type == TextType.cellphone_number || type == TextType.telephone_number || type == TextType.fax_number;
    }

    /**
     * Linear scan of the result; the lists are the size of one card.
     */
    private static boolean has(ArrayList<Pair<TextType, String>> result, TextType type) {
        for (Pair<TextType, String> pair : result) {
            if (pair.first == type)
                return true;
        }
        return false;
    }
}
