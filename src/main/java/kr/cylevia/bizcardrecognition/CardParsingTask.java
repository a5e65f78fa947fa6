/*
 * Runs business-card text parsing off the UI thread. doInBackground first rejoins OCR lines that
 * were split by mistake, judging from the words on each side of a break, and then hands the lines
 * to CardTextParser. onPreExecute creates a non-cancelable spinner dialog. Progress strings from
 * the parser update that dialog, and onPostExecute dismisses it before the ParseListener gets the
 * result.
 */
package kr.cylevia.bizcardrecognition;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.cylevia.recognitionlib.google.TextCorrection;
import kr.cylevia.recognitionlib.util.CardTextParser;

public class CardParsingTask extends AsyncTask<Void, String, ArrayList<Pair<CardTextParser.TextType, String>>>
        implements CardTextParser.ParsingProgressListener {
    public final static String TAG = CardParsingTask.class.getSimpleName();

    public ProgressDialog progressDialog;

    /**
     * Read on the UI thread in onPreExecute and on the worker thread in doInBackground.
     */
    public final AtomicReference<Context> context = new AtomicReference<>();
    /**
     * Filled by doInBackground from the corrected text split on \n. It stays empty when text is
     * null or empty, and the parser still runs on it.
     */
    public ArrayList<String> lines = new ArrayList<>();

    public String text;
    public ArrayList<TextCorrection.Word> words;
    public TextCorrection.TextDirection direction;

    public interface ParseListener {
        void onParsingCompletedEvent(ArrayList<Pair<CardTextParser.TextType, String>> result);
    }

    public ParseListener listener;

    public CardParsingTask(Context context, ParseListener listener, String text, ArrayList<TextCorrection.Word> words, TextCorrection.TextDirection direction) {
        this.context.set(context);
        this.listener = listener;

        this.text = text;
        this.words = words;

        this.direction = direction;
    }

    // 단어 간 거리를 기준으로 잘못 나뉜 행을 다시 연결
    public static String correctLines(String originalText, ArrayList<TextCorrection.Word> words, TextCorrection.TextDirection direction) {
        // Works backward from the end: each pass takes the last unprocessed line and the break run
        // after it, and decides whether to keep that break. Words are looked up by character
        // offset, and those offsets stay valid because residue is always a prefix of originalText.
        if (originalText.isEmpty() || words.isEmpty())
            return originalText;

        StringBuilder correctedText = new StringBuilder();
        String residue = originalText;

        while (true) {
            // Matches the last run of break characters, because the lookahead rejects any run
            // whose following line ends in another break. For "A\nB\nC" only the break before C
            // matches.
            String pattern = "[\\f\\n\\r]+(?!.*[\\f\\n\\r])";
            // The .+ cannot cross a break, so this matches just the line right before that run,
            // plus the run. It fails once residue holds no such line.
            Pattern p1 = Pattern.compile(".+" + pattern);
            Matcher m1 = p1.matcher(residue);

            if (!m1.find())
                break;

            Matcher m2 = Pattern.compile(pattern).matcher(m1.group());
            m2.find();

            int leftStart = m1.start() + m2.start();
            int rightEnd = m1.start() + m2.end();

            // The text before the match is processed in the next iteration
            String left = (m1.start() == 0 ? "" : residue.substring(0, m1.start()));
            String leftLine = m1.group().substring(0, m2.start());
            // Only the first pass has text after the break: the last line.
            String right = (rightEnd < residue.length() ? residue.substring(rightEnd, residue.length()) : "");
            residue = left;

            String restLines[] = residue.split("\n");
            String mostRightLine = restLines[restLines.length - 1];

            // Find word at left of first match
            int i = 0;
            // Scans back from the last character before the break to the nearest non-null entry
            // with a valid region.
            for (i = leftStart - 1; i >= 0; --i) {
                if (words.get(i) != null && words.get(i).isValidRegion())
                    break;
            }

            // Found ?
            if (i == -1) {
                correctedText.insert(0, m1.group() + right);
            } else {
                // Find word at right of first match.
                int j = 0;
                for (j = rightEnd; j < words.size(); j++) {
                    if (words.get(j) != null && words.get(j).isValidRegion())
                        break;
                }

                // Found ?
                if (j >= words.size()) {
                    // No usable word on the right, so the break is kept and the earlier lines are
                    // handled next.
                    correctedText.insert(0, m1.group() + right);
                    continue;
                }

                TextCorrection.Word leftWord = words.get(i);
                TextCorrection.Word rightWord = words.get(j);

                // Check left, right word is valid ?
                if (leftWord.isValidRegion() && rightWord.isValidRegion()) {
                    TextCorrection.SiteInformation info = TextCorrection.getSiteRelation(leftWord, rightWord, direction);
                    // The relation between the two words, measured along direction, decides the
                    // outcome. For "Seoul\nKorea", adjacent gives "SeoulKorea", spaced or near
                    // gives "Seoul Korea", and any other relation keeps the break.
                    switch (info.getRelation()) {
                        case adjacent:
                            // 단어간 거리가 가까우면, 한 행으로 판단하고 연결 함.
                            correctedText.insert(0, leftLine + right);
                            break;
                        case spaced:
                            // 단어간 거리가 적당하면, 한 행으로 판단하고 공백처리 함.
                        case near:
                            // 단어간 거리가 비교적 가까우면 공백처리 함.
                            correctedText.insert(0, leftLine + " " + right);
                            break;

                        default:
                            correctedText.insert(0, m1.group() + right);
                            break;
                    }
                }
            }
        }

        // The loop stops once residue is a single line or only breaks. Whitespace-only residue
        // gets one more \n in front.
        if (!residue.isEmpty()) {
            if (residue.trim().isEmpty()) {
                correctedText.insert(0, "\n" + residue);
            } else {
                correctedText.insert(0, residue);
            }
        }

        String corrected = correctedText.toString();
        // Falls back to the input when the result shrank too much: for a 100-character text, a
        // result of 70 characters or fewer returns the original.
        return (corrected.length() <= (originalText.length() * 0.7f) ? originalText : corrected);
    }

    @Override
    public ArrayList<Pair<CardTextParser.TextType, String>> doInBackground(Void... params) {
        if (!TextUtils.isEmpty(this.text)) {
            String correctedText = correctLines(this.text, this.words, direction);
            lines.addAll(Arrays.asList(correctedText.split("\n")));
        }

        return new CardTextParser(lines, this.context.get(), this).parse();
    }

    @Override
    public void onPostExecute(ArrayList<Pair<CardTextParser.TextType, String>> result) {
        progressDialog.dismiss();
        listener.onParsingCompletedEvent(result);
    }

    @Override
    public void onPreExecute() {
        progressDialog = new ProgressDialog(context.get());

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(this.context.get().getString(R.string.msg_progress_card_text_parsing));

        progressDialog.show();

        super.onPreExecute();
    }

    @Override
    public void onProgressUpdate(String... texts) {
        progressDialog.setMessage(texts[0]);
    }

    @Override
    public void onProgress(String text) {
        // CardTextParser calls this on the worker thread. publishProgress hands the message to
        // onProgressUpdate on the UI thread, which sets it on the dialog.
        super.publishProgress(text);
    }
}
