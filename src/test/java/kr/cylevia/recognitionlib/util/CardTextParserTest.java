/*
 * Plain JUnit tests of CardTextParser, without a Robolectric runner. The parse helper turns each
 * result pair into a "type=value" line in output order, so every test compares the whole result,
 * order included.
 */
package kr.cylevia.recognitionlib.util;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import kr.cylevia.recognitionlib.util.CardTextParser.TextType;

/** The card parser's rules: labels, number forms, title and company words, address forms, names. */
public class CardTextParserTest {

    private static String parse(String... lines) {
        StringBuilder sb = new StringBuilder();
        // The lines are copied into a fresh ArrayList, and the other two constructor arguments are
        // null.
        for (Pair<TextType, String> p : new CardTextParser(new ArrayList<>(Arrays.asList(lines)), null, null).parse()) {
            sb.append(p.first).append('=').append(p.second).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void koreanCardByLabelsNumberFormsAndAddressForm() {
        // Among the expected entries, the "T … F …" line yields both a telephone and a fax number.
        // 1588-1234 counts as a telephone number. The lone "4층" line is joined onto the street
        // address.
        assertEquals("company=㈜에이씨엠이\nname=홍길동\nposition=대표이사\ncellphone_number=010-1234-5678\n"
                        + "telephone_number=02-123-4567\nfax_number=02-123-4568\ntelephone_number=1588-1234\n"
                        + "email=hong@acme.co.kr\naddress=서울시 강남구 테헤란로 123 4층\nwebsite=www.acme.co.kr\n",
                parse("㈜에이씨엠이", "홍길동 대표이사", "010-1234-5678", "T 02-123-4567 F 02-123-4568", "1588-1234",
                        "E-mail: hong@acme.co.kr", "서울시 강남구 테헤란로 123", "4층", "www.acme.co.kr"));
    }

    @Test
    public void englishCardAndTheVerticalNameLineOcrWrites() {
        assertEquals("name=John Smith\nposition=CEO\ncompany=ACME Corp.\ncellphone_number=+82 10-9876-5432\n"
                        + "address=12 Main Street, Springfield\nwebsite=http://acme.com\n",
                parse("John Smith, CEO", "ACME Corp.", "Mobile +82 10-9876-5432", "12 Main Street, Springfield", "http://acme.com"));
        // OCRTask's "이름 : " line wins over a name-like line, and a date is no number
        assertEquals("company=철수상사(주)\nname=김철수\n", parse("박영희", "철수상사(주)", "2024.04.15", "이름 : 김 철 수"));
    }
}
