/*
 * Robolectric tests that drive three AI tools end to end against a local BackendServer. Each test
 * opens a tool through ToolCenter from a bare host activity, then builds the tool activity from
 * the intent that call started. setUp signs in user 1 and enables the cards, erase-marks and
 * document-analysis capabilities; tearDown resets that config, signs out and stops the server.
 * File inputs go through pick, which accepts the consent dialog and feeds a file Uri back as the
 * picker's result. The document test also fetches the preview URL over HTTP to check what the page
 * would show.
 */
package cn.pribetra.app.system.activity.learn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.ToolCenter;
import cn.pribetra.app.container.switches.AiSurface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/**
 * The AI screens the stand-in answers with no model, each opened from the tool grid: cards made of the typed text's
 * sentences and saved for review (an empty text file gets the screen's own failure); the picked picture as the
 * erased result; a document's text as its scene page.
 */
@RunWith(RobolectricTestRunner.class)
public class AiStandInScreensTest {
    private BackendServer server;
    private Activity tools;

    @Before
    public void setUp() {
        server = LearnTestSupport.startServer();
        LearnTestSupport.signIn("1");
        LearnTestSupport.enableAi(AiSurface.CAP_CARDS, AiSurface.CAP_ERASE_MARKS, AiSurface.CAP_DOC_ANALYZE);
        // A plain Activity serves as the launching context: ToolCenter.open starts the tool from
        // it, and open() reads that started intent back.
        tools = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        LearnTestSupport.resetConfig();
        LearnTestSupport.signOut();
        LearnTestSupport.stopServer(server);
    }

    private <T extends Activity> T open(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so each started intent can be turned into an
        // activity only once; setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Allows the consent dialog the picker asks first and answers the picker with the file. */
    private static void pick(Activity page, File file) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the consent click run, so the picker request exists
        // before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void typedTextBecomesCardsThatAreSavedForReview() {
        ToolCenter.open(tools, "cards");
        CardsActivity a = open(tools, CardsActivity.class);
        a.etSource.setText("胸外按压频率：每分钟100-120次。口温测量时间：3分钟；腋温测量时间：10分钟。");
        a.btnGen.performClick();
        // The text holds three clauses, two ending in 。 and one in ；, and each becomes one card.
        LearnTestSupport.waitUntil(() -> a.llCards.getChildCount() == 3);
        View root = a.getWindow().getDecorView();
        assertTrue(LearnTestSupport.find(root, "口温测量时间：3分钟；") != null);
        // findExact on 胸外按压频率 shows that the card front holds only the text before the colon.
        assertTrue(LearnTestSupport.findExact(root, "胸外按压频率") != null);

        TextView save = a.findViewById(R.id.btn_save_cards);
        save.performClick();
        // The first click saves, and the button then shows the copy_java_cards_activity_001 text;
        // only after that does the second click start the review screen.
        LearnTestSupport.waitUntil(() -> a.getString(R.string.copy_java_cards_activity_001).equals(save.getText().toString()));
        save.performClick();
        ReviewCardsActivity review = open(a, ReviewCardsActivity.class);
        // The seed user's two due cards first, then the three saved now, in the order they were shown.
        TextView progress = review.findViewById(R.id.tv_progress);
        // With 5 cards due, rating cards 1 and 2 passes the seed user's two, so at 第3 / 5张 the
        // front shown is the first card saved here.
        for (int n = 1; n <= 3; n++) {
            String at = "第" + n + " / 5张";
            LearnTestSupport.waitUntil(() -> at.equals(progress.getText().toString()));
            if (n < 3) review.findViewById(R.id.tv_rating_good).performClick();
        }
        assertEquals("胸外按压频率", ((TextView) review.findViewById(R.id.tv_front)).getText().toString());
    }

    @Test
    public void anEmptyTextFileGetsTheScreensFailure() throws Exception {
        ToolCenter.open(tools, "cards");
        CardsActivity a = open(tools, CardsActivity.class);
        a.btnFromFile.performClick();
        File empty = new File(a.getCacheDir(), "empty.txt");
        // The file is zero bytes long, so the page gets no text to make cards from.
        Files.write(empty.toPath(), new byte[0]);
        pick(a, empty);
        LearnTestSupport.waitUntil(() -> a.getString(R.string.copy_java_cards_activity_019).equals(ShadowToast.getTextOfLatestToast()));
        // No cards were made, so the save button stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btn_save_cards).getVisibility());
    }

    @Test
    public void thePickedPictureIsTheErasedResult() throws Exception {
        ToolCenter.open(tools, "erase_marks");
        EraseMarksActivity page = open(tools, EraseMarksActivity.class);
        page.findViewById(R.id.erasemar_cta).performClick();
        File photo = new File(page.getCacheDir(), "answered_paper.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 30 PNG is enough, since only the bytes are compared, not the pixels.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(page, photo);
        View root = page.getWindow().getDecorView();
        LearnTestSupport.waitUntil(() -> LearnTestSupport.find(root, "擦除后") != null);
        LearnTestSupport.find(root, "保存空白卷 PNG").performClick();
        // The toast is the copy_java_erase_marks_activity_013 text followed by the saved path, so
        // cutting off the prefix's length leaves just the path.
        String saved = ShadowToast.getTextOfLatestToast().substring(page.getString(R.string.copy_java_erase_marks_activity_013).length());
        // Equal bytes show that the saved result is the picked picture, unchanged.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(saved).toPath()));
    }

    @Test
    public void anAnalysedDocumentPreviewsItsFirstScene() throws Exception {
        ToolCenter.open(tools, "analyze_doc");
        AnalyzeDocActivity a = open(tools, AnalyzeDocActivity.class);
        View root = a.getWindow().getDecorView();
        findEdit(root).setText("心肺复苏的按压频率是每分钟 100-120 次。");
        LearnTestSupport.findExact(root, a.getString(R.string.analyze_doc_go)).performClick();
        // Analysis answers off the main thread, so the test waits until the page has started the
        // artwork activity.
        LearnTestSupport.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        DocArtworkActivity art = open(a, DocArtworkActivity.class);
        WebView preview = art.findViewById(R.id.daw_preview);
        String url = shadowOf(preview).getLastLoadedUrl();
        assertTrue(url, url.contains("api/ai/scene_html/") && url.contains("/mnemo?"));

        // What the WebView would load: the stored text under the scene's name.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The request goes to the same local BackendServer, so it must answer 200 with an HTML
        // body.
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentType().startsWith("text/html"));
        try (InputStream in = c.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The typed text comes back in a paragraph under an h1 holding mnemo, the scene named
            // in the URL path.
            assertTrue(html, html.contains("<h1>mnemo</h1><p>心肺复苏的按压频率是每分钟 100-120 次。</p>"));
        }
        // Robolectric's WebView loads nothing, so the finish callback is fired by hand to let the
        // page swap the loading view for the preview.
        shadowOf(preview).getWebViewClient().onPageFinished(preview, url);
        assertEquals(View.GONE, art.findViewById(R.id.daw_preview_loading).getVisibility());
        assertEquals(View.VISIBLE, preview.getVisibility());
    }

    /**
     * Depth-first search in child order that returns the first EditText met, the starting view
     * included, or null when the tree holds none.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
