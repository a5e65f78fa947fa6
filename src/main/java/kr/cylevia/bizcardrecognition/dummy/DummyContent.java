package kr.cylevia.bizcardrecognition.dummy;

import java.util.HashMap;
import java.util.Map;

/**
 * Items by id for detail screens. Nothing fills it, so a lookup returns null.
 */
public class DummyContent {

    public static final Map<String, DummyItem> ITEM_MAP = new HashMap<>();

    public static class DummyItem {
        public final String content;

        public DummyItem(String content) {
            this.content = content;
        }
    }
}
