/*
 * Collects pasted document text and the scene codes chosen on the DocScenePicks screen. Both go to
 * the AI service with a fixed question count, as plain-text multipart parts. A good reply opens
 * DocArtworkActivity for one scene of the returned material. onResume refreshes the picked-scenes
 * line, so returning from the picker shows the new choice. Replies arrive on the main thread, and
 * the subscription is kept in a CompositeDisposable that onDestroy clears.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.study.DocScenePicks;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.aitools.AiResp;
import cn.pribetra.app.system.activity.base.ThemedActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import network.AiServiceProvider;
import network.RxSchedulers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.List;

/**
 * Document analysis: the user pastes a document's text and picks the scenes to make of it; the AI
 * service analyses it and the first scene opens as an artwork page.
 */
public class AnalyzeDocActivity extends ThemedActivity {
    /**
     * Kept as text because every request field is a RequestBody built from a string.
     */
    static final String QUESTION_COUNT = "10";

    private final CompositeDisposable disposables = new CompositeDisposable();
    private EditText textInput;
    private TextView scenesText;
    private TextView statusText;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AnalyzeDocActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = ScreenViews.page(this, R.string.analyze_doc_title);
        textInput = new EditText(this);
        textInput.setHint(R.string.analyze_doc_hint);
        textInput.setMinLines(4);
        column.addView(textInput);
        scenesText = ScreenViews.text(column, "");
        // Opens the picker. The choice is not returned as an activity result; onResume reads it
        // back from DocScenePicks.
        ScreenViews.button(column, getString(R.string.analyze_doc_scenes), v -> startActivity(DocScenePicks.newPickIntent(this)));
        ScreenViews.button(column, getString(R.string.analyze_doc_go), v -> analyze());
        statusText = ScreenViews.text(column, "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<String> codes = DocScenePicks.getSceneCodes(this);
        // A null list means nothing has been picked yet and shows a dash; otherwise the codes are
        // joined with a comma and a space.
        scenesText.setText(getString(R.string.analyze_doc_picked, codes == null ? "-" : TextUtils.join(", ", codes)));
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private void analyze() {
        String text = textInput.getText().toString().trim();
        // The text is trimmed first, so whitespace-only input counts as empty: the hint string
        // doubles as the message and the service is not called.
        if (text.isEmpty()) {
            statusText.setText(R.string.analyze_doc_hint);
            return;
        }
        List<String> codes = DocScenePicks.getSceneCodes(this);
        // With no picks, every code in SCENE_CODES is sent. Codes are joined with a bare comma,
        // the form the reply handler later splits.
        String scenes = codes == null ? TextUtils.join(",", DocScenePicks.SCENE_CODES) : TextUtils.join(",", codes);
        MediaType plain = MediaType.parse("text/plain");
        statusText.setText(R.string.analyze_doc_working);
        AiServiceProvider.getAiService().analyzeDocText(RequestBody.create(plain, text),
                        RequestBody.create(plain, QUESTION_COUNT), RequestBody.create(plain, scenes))
                .compose(RxSchedulers.ioToMain())
                .subscribe(new Observer<AiResp>() {
                    @Override public void onSubscribe(Disposable d) { disposables.add(d); }
                    @Override public void onNext(AiResp resp) {
                        // A null reply, a non-zero code, missing data or an empty materialId all
                        // count as failure, since the next screen needs the material id.
                        if (resp == null || resp.code != 0 || resp.data == null || TextUtils.isEmpty(resp.data.materialId)) {
                            statusText.setText(R.string.analyze_doc_failed);
                            return;
                        }
                        statusText.setText("");
                        // The server's firstScene wins; otherwise the first code sent is used, so
                        // scenes sent as a,b give a.
                        String scene = !TextUtils.isEmpty(resp.data.firstScene) ? resp.data.firstScene : scenes.split(",")[0];
                        startActivity(new Intent(AnalyzeDocActivity.this, DocArtworkActivity.class)
                                .putExtra("title", getString(R.string.analyze_doc_title))
                                .putExtra("materialId", resp.data.materialId)
                                .putExtra("scene", scene));
                    }
                    // Transport and parse errors show the same failure text as a bad reply.
                    @Override public void onError(Throwable e) { statusText.setText(R.string.analyze_doc_failed); }
                    @Override public void onComplete() { }
                });
    }
}
