/*
 * Covers two paths. The first sets the TTS mode to "system" and starts question 0 with a Host that
 * serves one question. It brings up Robolectric's TextToSpeech and lets every synthesis succeed;
 * the written file is not playable, so the host should hear onVoiceUnavailable and
 * onQuestionFinished(0). The second builds SpeechPlans directly with PlanBuilder, with and without
 * the user's answer, and checks the start and end indexes, the silent and verdict segments and the
 * pause.
 */
package cn.pribetra.app.view.explain.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.RuntimeEnvironment;

import cn.pribetra.app.R;
import app.listen.TtsModeResolver;

import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.system.activity.min.MineTestSupport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Listening to a question: the player's script goes to the phone's speech engine (Robolectric's TextToSpeech). */
@RunWith(RobolectricTestRunner.class)
public class ListenPlayerTest {

    /**
     * The system engine is a process-wide singleton: a screen of an earlier test in this JVM may have made it, with that
     * test's TextToSpeech. Each test starts without one, as a new process does, and from an empty store.
     */
    @Before
    @After
    public void freshProcess() throws ReflectiveOperationException {
        // getDeclaredField throws if INSTANCE is renamed, which fails every test here rather than
        // silently keeping an engine from an earlier test.
        java.lang.reflect.Field instance = SystemTtsEngine.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        MineTestSupport.clearStore();
    }

    private static ExamJsonBean question() {
        ExamJsonBean q = new ExamJsonBean();
        q.setId("q1");
        q.setType("1");
        q.setContent("<p>心脏有几个腔？</p>");
        q.setAnswer("B");
        q.setAnalysis("左右心房和左右心室。");
        List<ExamJsonBean.LstQuestionAnswerBean> options = new ArrayList<>();
        for (String[] o : new String[][]{{"A", "两个"}, {"B", "四个"}}) {
            ExamJsonBean.LstQuestionAnswerBean opt = new ExamJsonBean.LstQuestionAnswerBean();
            opt.setLabel(o[0]);
            opt.setContent(o[1]);
            options.add(opt);
        }
        q.setLstQuestionAnswer(options);
        return q;
    }

    /**
     * Trimming keeps a trailing newline from breaking the equality check; an IOException becomes a
     * test failure.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void stemGoesToTheSpeechEngineAndAFailedSynthesisIsReportedAndEndsTheQuestion() {
        Context app = RuntimeEnvironment.getApplication();
        // Locale.CHINA is registered with the shadow so that a language-availability check for it
        // succeeds.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        TtsModeResolver.setMode(app, "system");
        List<String> unavailable = new ArrayList<>();
        List<Integer> finished = new ArrayList<>();
        ExamJsonBean q = question();
        ListenPlayer player = new ListenPlayer(app, new ListenPlayer.Host() {
            @Override public ExamJsonBean questionAt(int index) { return index == 0 ? q : null; }
            @Override public Boolean answerCorrectAt(int index) { return null; }
            @Override public void onRequestShow(int index) { }
            @Override public void onHighlight(String readableText) { }
            @Override public void onStateChanged(boolean playing, String statusText) { }
            @Override public void onQuestionFinished(int index) { finished.add(index); }
            @Override public void onVoiceUnavailable(String msg) { unavailable.add(msg); }
        });

        player.startQuestion(0, false);
        assertTrue(player.isPlaying());
        // The phone's engine comes up; Robolectric's completes each synthesis, but what it writes is not audio.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The init listener is invoked directly with SUCCESS, and every later synthesizeToFile is
        // set to report SUCCESS.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        // Waits up to 20 s for the question to finish. Each pass idles the main looper so posted
        // callbacks run, then sleeps 20 ms so work on other threads can advance.
        for (long end = System.currentTimeMillis() + 20_000; finished.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // The cache file for index 0 holds exactly the text sent to synthesis: the numbered prefix
        // and the stem without its <p> tags.
        assertEquals("第1题。心脏有几个腔？", read(new File(app.getCacheDir(), "sys_tts_listen_0.wav")));
        assertEquals(Arrays.asList(0), finished);
        // The expected message is the synth-failed format filled with a full-width colon and the
        // play-failed reason.
        assertEquals(app.getString(R.string.listen_engine_synth_failed_fmt,
                "：" + app.getString(R.string.listen_sys_reason_play_failed)), unavailable.get(0));
        assertFalse(player.isPlaying());
        player.release();
    }

    @Test
    public void scriptWithTheAnswerPutsTheVerdictAfterTheStudentLineAndWithoutItOnlyWaits() {
        ExamJsonBean q = question();
        // With the answer given, the plan starts at a segment whose cache key, minus .wav, names a
        // QuestionBank entry of stage STEM_TAIL.
        SpeechPlan withAnswer = PlanBuilder.buildPlan(q, 0, true, false, PlanBuilder.flagsFor(q), true, new HashMap<>());
        SpeechPlan.Segment stemTail = withAnswer.mainSegments.get(withAnswer.startIndex);
        assertEquals(QuestionBank.Stage.STEM_TAIL, QuestionBank.findById(stemTail.cacheKey.replace(".wav", "")).stage);
        assertTrue(withAnswer.ended);
        // endIndex points at the student's line, which stays in the plan but is silent.
        // repeatCount is used as the index of the verdict sound, which is followed by the
        // correct-answer sentence; its voice name is "listen_" plus the same number.
        SpeechPlan.Segment student = withAnswer.mainSegments.get(withAnswer.endIndex);
        assertTrue("the student's line is dropped once the user answered", student.silent);
        SpeechPlan.Segment verdict = withAnswer.mainSegments.get(withAnswer.repeatCount);
        assertEquals("sfx_wrong", verdict.speaker);
        assertEquals("正确答案是 B。", withAnswer.mainSegments.get(withAnswer.repeatCount + 1).text);
        assertEquals("listen_" + withAnswer.repeatCount, verdict.voice);

        // Without the answer, the plan is not ended and starts at its last segment, the last
        // option. It then waits 5000 ms, and its first segment has no cache key.
        SpeechPlan withoutAnswer = PlanBuilder.buildPlan(q, 0, false, null, PlanBuilder.flagsFor(q), false, null);
        assertFalse(withoutAnswer.ended);
        assertEquals(withoutAnswer.size() - 1, withoutAnswer.startIndex);
        assertEquals("B、四个", withoutAnswer.mainSegments.get(withoutAnswer.startIndex).text);
        assertEquals(5_000L, withoutAnswer.pauseMillis);
        assertNull(withoutAnswer.mainSegments.get(0).cacheKey);
    }
}
