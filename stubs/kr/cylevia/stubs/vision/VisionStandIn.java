// Stand-in for the Google Cloud Vision API service (vision.googleapis.com), method
// POST v1/images:annotate, as OCRTask and TBLOCRTask call it through the Vision Java client. It
// serves that path on loopback and recognises each image with Debian's tesseract (packages
// tesseract-ocr, tesseract-ocr-kor, tesseract-ocr-eng), answering in Vision's JSON shape with the
// fields the two tasks read: textAnnotations (the whole text with its locale, then one entry per
// word with boundingPoly) and fullTextAnnotation (pages, blocks, paragraphs, words, symbols with
// property.detectedBreak). No API key is asked for; a ?key= query is ignored.
package kr.cylevia.stubs.vision;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class VisionStandIn {
    private static HttpServer server;

    /** Starts the server on 127.0.0.1 (port 0: any free port) and returns its root URL, "http://127.0.0.1:PORT/". */
    public static synchronized String start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.createContext("/", VisionStandIn::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        final String status;

        Failure(int code, String status, String message) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    private static class Word {
        String text;
        int block, par, line, left, top, right, bottom;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonObject body = new JsonObject();
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !"/v1/images:annotate".equals(exchange.getRequestURI().getPath()))
                throw new Failure(404, "NOT_FOUND", "Method not found.");

            JsonArray requests;
            try {
                // The client gzips the body unless the request disables it.
                InputStream in = exchange.getRequestBody();
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
                    in = new GZIPInputStream(in);
                requests = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonArray("requests");
            } catch (RuntimeException | IOException e) {
                throw new Failure(400, "INVALID_ARGUMENT", "Invalid JSON payload received. " + e.getMessage());
            }
            if (requests == null)
                throw new Failure(400, "INVALID_ARGUMENT", "No requests given.");

            JsonArray responses = new JsonArray();
            for (int i = 0; i < requests.size(); i++) {
                byte[] image;
                try {
                    // The Java client sends URL-safe base64 without padding; the plain alphabet is taken too.
                    String content = requests.get(i).getAsJsonObject().getAsJsonObject("image").get("content").getAsString();
                    image = Base64.getDecoder().decode(content.replaceAll("\\s", "").replace('-', '+').replace('_', '/'));
                } catch (RuntimeException e) {
                    throw new Failure(400, "INVALID_ARGUMENT", "requests[" + i + "].image.content: no base64 image content.");
                }
                // tesseract would take any other input as a list of image file names.
                String head = new String(image, 0, Math.min(image.length, 12), StandardCharsets.ISO_8859_1);
                if (!(head.startsWith("\u0089PNG") || head.startsWith("\u00FF\u00D8") || head.startsWith("GIF8") || head.startsWith("BM")
                        || head.startsWith("II*") || head.startsWith("MM\u0000*") || (head.startsWith("RIFF") && head.startsWith("WEBP", 8))))
                    throw new Failure(400, "INVALID_ARGUMENT", "Bad image data.");
                responses.add(annotate(image));
            }
            body.add("responses", responses);
        } catch (Failure f) {
            code = f.code;
            JsonObject error = new JsonObject();
            error.addProperty("code", f.code);
            error.addProperty("message", f.getMessage());
            error.addProperty("status", f.status);
            body = new JsonObject();
            body.add("error", error);
        }

        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Recognises one image (any format leptonica reads, WEBP included) into one AnnotateImageResponse.
     * Page segmentation mode 6 (one block of text) reads card images whole, where the automatic
     * layout analysis lost lines of Hangul.
     */
    private static JsonObject annotate(byte[] image) throws Failure, IOException {
        Path dir = Files.createTempDirectory("vision");
        Path input = dir.resolve("image"), log = dir.resolve("log"), txt = dir.resolve("out.txt"), tsv = dir.resolve("out.tsv");
        try {
            Files.write(input, image);
            int exit;
            try {
                ProcessBuilder builder = new ProcessBuilder("tesseract", input.toString(), dir.resolve("out").toString(), "-l", "kor+eng", "--psm", "6", "txt", "tsv")
                        .redirectErrorStream(true).redirectOutput(log.toFile());
                builder.environment().put("OMP_THREAD_LIMIT", "1");
                exit = builder.start().waitFor();
            } catch (IOException | InterruptedException e) {
                throw new Failure(500, "INTERNAL", "tesseract could not be run: " + e.getMessage());
            }
            if (exit != 0 || !Files.exists(tsv))
                throw new Failure(400, "INVALID_ARGUMENT", "Bad image data. " + new String(Files.readAllBytes(log), StandardCharsets.UTF_8).trim());

            return toResponse(new String(Files.readAllBytes(txt), StandardCharsets.UTF_8), Files.readAllLines(tsv, StandardCharsets.UTF_8));
        } finally {
            for (Path path : new Path[]{input, log, txt, tsv, dir})
                Files.deleteIfExists(path);
        }
    }

    /**
     * Builds the response from tesseract's TSV (level, page, block, par, line, word, left, top,
     * width, height, conf, text). TSV splits Korean into one entry per syllable; the plain text of
     * the same run tells which entries stand with no space between them, and those become one word.
     */
    private static JsonObject toResponse(String text, List<String> tsv) {
        int width = 0, height = 0, pos = 0;
        List<Word> words = new ArrayList<>();
        for (String row : tsv.subList(Math.min(1, tsv.size()), tsv.size())) {
            String[] f = row.split("\t", -1);
            if (f.length < 12)
                continue;
            if (f[0].equals("1")) {
                width = Integer.parseInt(f[8]);
                height = Integer.parseInt(f[9]);
            }
            if (!f[0].equals("5") || f[11].trim().isEmpty())
                continue;

            Word word = new Word();
            word.text = f[11].trim();
            word.block = Integer.parseInt(f[2]);
            word.par = Integer.parseInt(f[3]);
            word.line = Integer.parseInt(f[4]);
            word.left = Integer.parseInt(f[6]);
            word.top = Integer.parseInt(f[7]);
            word.right = word.left + Integer.parseInt(f[8]);
            word.bottom = word.top + Integer.parseInt(f[9]);

            int at = text.indexOf(word.text, pos);
            Word last = words.isEmpty() ? null : words.get(words.size() - 1);
            if (at == pos && last != null && sameLine(last, word)) {
                last.text += word.text;
                last.left = Math.min(last.left, word.left);
                last.top = Math.min(last.top, word.top);
                last.right = Math.max(last.right, word.right);
                last.bottom = Math.max(last.bottom, word.bottom);
            } else {
                words.add(word);
            }
            if (at >= 0)
                pos = at + word.text.length();
        }

        JsonObject response = new JsonObject();
        if (words.isEmpty())
            return response;

        // Blocks, paragraphs and words in reading order; a symbol's break ends each word.
        Map<Integer, Map<Integer, List<Word>>> blocks = new LinkedHashMap<>();
        StringBuilder whole = new StringBuilder();
        JsonArray textAnnotations = new JsonArray();
        textAnnotations.add(new JsonObject());
        for (int i = 0; i < words.size(); i++) {
            Word word = words.get(i);
            Word next = i + 1 < words.size() ? words.get(i + 1) : null;
            whole.append(word.text).append(next != null && sameLine(word, next) ? " " : "\n");
            blocks.computeIfAbsent(word.block, k -> new LinkedHashMap<>()).computeIfAbsent(word.par, k -> new ArrayList<>()).add(word);

            JsonObject annotation = new JsonObject();
            annotation.addProperty("description", word.text);
            annotation.add("boundingPoly", box(words.subList(i, i + 1)));
            textAnnotations.add(annotation);
        }

        JsonObject first = textAnnotations.get(0).getAsJsonObject();
        first.addProperty("locale", whole.toString().matches("(?s).*[\\uAC00-\\uD7A3\\u1100-\\u11FF\\u3130-\\u318F].*") ? "ko" : "en");
        first.addProperty("description", whole.toString());
        first.add("boundingPoly", box(words));

        JsonArray blockArray = new JsonArray();
        for (Map<Integer, List<Word>> paragraphs : blocks.values()) {
            List<Word> blockWords = new ArrayList<>();
            JsonArray paragraphArray = new JsonArray();
            for (List<Word> paragraphWords : paragraphs.values()) {
                blockWords.addAll(paragraphWords);
                JsonArray wordArray = new JsonArray();
                for (int i = 0; i < paragraphWords.size(); i++) {
                    Word word = paragraphWords.get(i);
                    Word next = i + 1 < paragraphWords.size() ? paragraphWords.get(i + 1) : null;
                    JsonArray symbols = new JsonArray();
                    word.text.codePoints().forEach(c -> {
                        JsonObject symbol = new JsonObject();
                        symbol.addProperty("text", new String(Character.toChars(c)));
                        symbols.add(symbol);
                    });
                    JsonObject detectedBreak = new JsonObject();
                    detectedBreak.addProperty("type", next == null ? "LINE_BREAK" : sameLine(word, next) ? "SPACE" : "EOL_SURE_SPACE");
                    JsonObject property = new JsonObject();
                    property.add("detectedBreak", detectedBreak);
                    symbols.get(symbols.size() - 1).getAsJsonObject().add("property", property);

                    JsonObject wordObject = new JsonObject();
                    wordObject.add("boundingBox", box(paragraphWords.subList(i, i + 1)));
                    wordObject.add("symbols", symbols);
                    wordArray.add(wordObject);
                }
                JsonObject paragraph = new JsonObject();
                paragraph.add("boundingBox", box(paragraphWords));
                paragraph.add("words", wordArray);
                paragraphArray.add(paragraph);
            }
            JsonObject block = new JsonObject();
            block.add("boundingBox", box(blockWords));
            block.add("paragraphs", paragraphArray);
            block.addProperty("blockType", "TEXT");
            blockArray.add(block);
        }

        JsonObject page = new JsonObject();
        page.addProperty("width", width);
        page.addProperty("height", height);
        page.add("blocks", blockArray);
        JsonArray pages = new JsonArray();
        pages.add(page);
        JsonObject fullTextAnnotation = new JsonObject();
        fullTextAnnotation.add("pages", pages);
        fullTextAnnotation.addProperty("text", whole.toString());

        response.add("textAnnotations", textAnnotations);
        response.add("fullTextAnnotation", fullTextAnnotation);
        return response;
    }

    private static boolean sameLine(Word a, Word b) {
        return a.block == b.block && a.par == b.par && a.line == b.line;
    }

    /** The box around the words, as Vision's four vertices: top-left, top-right, bottom-right, bottom-left. */
    private static JsonObject box(List<Word> words) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
        for (Word word : words) {
            left = Math.min(left, word.left);
            top = Math.min(top, word.top);
            right = Math.max(right, word.right);
            bottom = Math.max(bottom, word.bottom);
        }
        JsonArray vertices = new JsonArray();
        for (int[] xy : new int[][]{{left, top}, {right, top}, {right, bottom}, {left, bottom}}) {
            JsonObject vertex = new JsonObject();
            vertex.addProperty("x", xy[0]);
            vertex.addProperty("y", xy[1]);
            vertices.add(vertex);
        }
        JsonObject poly = new JsonObject();
        poly.add("vertices", vertices);
        return poly;
    }
}
