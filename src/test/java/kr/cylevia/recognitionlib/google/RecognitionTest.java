/*
 * Robolectric tests of the Google Vision OCR helpers. They cover TextCorrection's ordering of
 * words and its Region alignment and merging under a TextDirection. They also cover
 * OCRTask.parseResponse reading a hand-built batch response, and both OCR tasks facing an HTTP 500
 * HTML page from a local server. The last test covers saveSquareBitmap on a portrait image. The
 * box helper supplies the four-vertex polygons the Vision model classes use.
 */
package kr.cylevia.recognitionlib.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.BoundingPoly;
import com.google.api.services.vision.v1.model.EntityAnnotation;
import com.google.api.services.vision.v1.model.Vertex;
import com.sun.net.httpserver.HttpServer;
import com.vividsolutions.jts.geom.Coordinate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.cylevia.recognitionlib.google.TextCorrection.Region;
import kr.cylevia.recognitionlib.google.TextCorrection.TextDirection;
import kr.cylevia.recognitionlib.google.TextCorrection.Word;

/** Word placement and line regions, the Vision answer's reading, and the OCR tasks' failures. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

    /**
     * Builds the vertices clockwise from the top-left corner. For example, box(0, 0, 600, 300)
     * gives (0,0), (600,0), (600,300) and (0,300).
     */
    private static List<Vertex> box(int x, int y, int w, int h) {
        List<Vertex> v = new ArrayList<>();
        for (int[] p : new int[][]{{x, y}, {x + w, y}, {x + w, y + h}, {x, y + h}}) {
            v.add(new Vertex().setX(p[0]).setY(p[1]));
        }
        return v;
    }

    @Test
    public void threeLinesOfOneRowComeOutInReadingOrder() {
        TextDirection across = new TextDirection(0d, 0, 0, 0);
        ArrayList<Word> words = new ArrayList<>();
        // different heights keep each word its own line; the later two lie left of the first
        int[][] boxes = {{200, 0, 40, 40}, {100, 5, 30, 30}, {0, 10, 20, 20}};
        for (int i = 0; i < 3; i++) {
            words.add(new Word("가나다".substring(i, i + 1), box(boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3])));
            words.get(i).alignToDirection(across);
        }
        StringBuilder sb = new StringBuilder();
        for (Word w : TextCorrection.sortSyllables(words, across)) {
            sb.append(w.getText());
        }
        // Reading from left to right gives 다 at x 0, then 나 at 100, then 가 at 200.
        assertEquals("다나가", sb.toString());
    }

    @Test
    public void regionsAlignAndMergeToTheirFullExtent() {
        Region a = new Region(0, 0, 10, 0, 0, 10, 10, 10);
        // The first region spans 0–10 by 0–10 and the second 20–30 by 0–12. The merged fourth
        // corner (30,12) takes the right edge of the second region and its taller bottom.
        assertEquals(new Coordinate(30, 12), a.mergeWith(new Region(20, 0, 30, 0, 20, 12, 30, 12),
                new TextDirection(0d, 0, 0, 0)).fourthCorner);

        TextDirection slanted = new TextDirection(1d, 45, 0, 0);
        // The expected corners fit a text axis along (1,1). Measured by x+y, (7,15) reaches 22,
        // beyond the second corner's 20. Measured by y−x, the third corner's 10 exceeds the
        // fourth's 8. Rebuilding from (0,0) with these two extents gives (11,11) + (−5,5) =
        // (6,16).
        assertEquals(new Coordinate(6, 16), new Region(0, 0, 10, 10, -5, 5, 7, 15).alignTo(slanted).fourthCorner);
        Region merged = new Region(0, 0, 10, 10, -5, 5, 5, 15).mergeWith(new Region(20, 18, 30, 28, 15, 23, 25, 33), slanted);
        assertEquals(new Coordinate(30, 28), merged.secondCorner);
        // Along the same axis, the farthest x+y in either region is 58 and the farthest y−x is 10,
        // the first region's third corner. Solving x+y=58 and y−x=10 gives (24,34).
        assertEquals(new Coordinate(24, 34), merged.fourthCorner);
    }

    @Test
    public void wordSlotsFollowTheTextAfterAPrependedNameLine() {
        // The name arrives split into three one-syllable lines. The assertions expect
        // parseResponse to put an "이름 : 김철수" line ahead of the text.
        String text = "김\n철\n수\n대표이사\n에이씨엠이\n010-1234-5678";
        List<EntityAnnotation> annotations = new ArrayList<>();
        // The first annotation carries the whole text and its locale. One box per line follows,
        // stacked 50 px apart and 40 px wide for each character.
        annotations.add(new EntityAnnotation().setDescription(text).setLocale("ko").setBoundingPoly(new BoundingPoly().setVertices(box(0, 0, 600, 300))));
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            annotations.add(new EntityAnnotation().setDescription(lines[i])
                    .setBoundingPoly(new BoundingPoly().setVertices(box(0, 50 * i, 40 * lines[i].length(), 40))));
        }
        OCRTask.Result result = new OCRTask(RuntimeEnvironment.getApplication(), null, "", "", "", "", "", 0).parseResponse(
                new BatchAnnotateImagesResponse().setResponses(Collections.singletonList(new AnnotateImageResponse().setTextAnnotations(annotations))));

        assertEquals("이름 : 김철수\n" + text, result.wholeText);
        // texts is looked up by character offset in wholeText. The added "이름 : 김철수\n" takes
        // offsets 0–8, so offset 5 falls inside it and has no word. Offset 9 is where 김 begins,
        // and offset 15 is where 대표이사 begins, after 김, 철, 수 and their newlines.
        assertNull(result.texts.get(5));
        assertEquals("김", result.texts.get(9).getText());
        assertEquals("대표이사", result.texts.get(15).getText());
    }

    @Test
    public void serverErrorWithoutJsonBodyGivesAnErrorResult() throws Exception {
        // Port 0 lets the system pick a free port. Every path gets a 500 status with an HTML body
        // and no JSON.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html>Server Error</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(500, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // Both rootUrl fields are static. The finally block restores them and stops the server
        // even if an assertion fails, so later tests see the original endpoints.
        String ocrRoot = OCRTask.rootUrl, tableRoot = TBLOCRTask.rootUrl;
        OCRTask.rootUrl = TBLOCRTask.rootUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
            // doInBackground is called directly on the test thread, so the error comes back
            // without any executor or looper.
            assertEquals(OCRTask.Error.generic_error, new OCRTask(RuntimeEnvironment.getApplication(), null, "", "", "", "", "", 0)
                    .doInBackground(photo).error);
            assertEquals(TBLOCRTask.Error.generic_error, new TBLOCRTask(RuntimeEnvironment.getApplication(), null, "", "", "", "", "")
                    .doInBackground(photo, "table.jpg").error);
        } finally {
            OCRTask.rootUrl = ocrRoot;
            TBLOCRTask.rootUrl = tableRoot;
            server.stop(0);
        }
    }

    @Test
    public void portraitPhotoIsSavedWhenSquarePaddingIsAsked() {
        // The image is 20 wide and 40 high, taller than it is wide.
        Bitmap portrait = Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888);
        assertNotNull(new OCRTask(RuntimeEnvironment.getApplication(), null, "", "", "", "", "", 0).saveSquareBitmap(portrait, 10, 30));
    }
}
