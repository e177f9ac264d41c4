/*
 * Builds memory cards from text typed into the page or from a document the user picks, shows them
 * as tappable question cards with a read-aloud button, and can save them to the server card
 * library. Text input goes through generateFromText, which posts it to doc2cards. A picked
 * document is copied into the cache by onActivityResult and copyUriToCache, then uploaded by
 * generateFromFile. Both paths end in renderCards, which stores the list in cards and resets
 * saved. The main button then calls saveCards until a save succeeds. After that, saved makes the
 * same button open the review page.
 */
package cn.pribetra.app.system.activity.learn;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.PageBlockRenderer;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.page.PageShell;
import cn.pribetra.app.entity.aitools.AiResp;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.uilts.PermissionPicker;
import cn.pribetra.app.uilts.TtsManager;

import com.google.gson.Gson;

import app.document.DocImporter;

import network.AiServiceProvider;
import network.RxSchedulers;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * AI 记忆卡生成页，布局 activity_ai_cards.xml。
 * 贴文本或选文件生成记忆卡，可收进卡库。
 */
public class CardsActivity extends BaseActivity {

    /**
     * Views bound from activity_ai_cards by the base class; they are expected to be non-null by
     * the time initUiAndListener runs.
     */
    @BindView(R.id.btn_fill_sample) Button btnSample;
    @BindView(R.id.btn_gen_cards)   Button btnGen;
    @BindView(R.id.btn_from_file)   Button btnFromFile;
    @BindView(R.id.et_card_source)  EditText etSource;
    @BindView(R.id.ll_cards)        LinearLayout llCards;
    @BindView(R.id.tv_card_count)   TextView tvCardCount;
    @BindView(R.id.tv_source_err)   TextView tvSourceErr;
    @BindView(R.id.tv_card_limit)   TextView tvCardLimit;

    private final Gson gson = new Gson();
    /**
     * Shared by all three requests; each start replaces it, and each callback dismisses whatever
     * dialog the field holds at that moment.
     */
    private Dialog loadingDialog;
    /** 收进卡库成功后置 true：主按钮下一次点击 = 去复习。 */
    private boolean saved;

    @Override
    public String getActivityTitle() { return "记忆卡"; }

    @Override
    protected int getLayoutId() { return R.layout.activity_ai_cards; }

    /**
     * Nothing is loaded on entry; every request here is started by a user action.
     */
    @Override
    protected void net() { }

    /**
     * saveButton is looked up here rather than bound, so it stays null until this method runs.
     */
    @Override
    protected void initUiAndListener() {
        findViewById(R.id.img_ai_back).setOnClickListener(this::onBackClicked);
        btnSample.setOnClickListener(this::fillSample);
        btnGen.setOnClickListener(this::onGenerateClicked);
        btnFromFile.setOnClickListener(this::onFromFileClicked);
        saveButton = findViewById(R.id.btn_save_cards);
        saveButton.setOnClickListener(this::onSaveClicked);
        // Live counter for the source box: it counts trimmed characters, so whitespace-only input
        // counts as 0.
        etSource.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                int len = s == null ? 0 : s.toString().trim().length();
                tvCardLimit.setText(getString(R.string.copy_aic_char_count, len));
                // Once the trimmed length reaches 20, the warning colour and error text set by
                // generateFromText are cleared. Below 20, only the count text changes.
                if (len >= 20) { tvCardLimit.setTextColor(getResources().getColor(R.color.color_text_aux)); tvSourceErr.setVisibility(View.GONE); }
            }
        });
        // 有 XML 骨架(ai_shell_body)则走 XML 装配；否则回退到 llCards 脚本渲染。
        if (!renderAiShell()) PageBlockRenderer.tryRenderWithLayer(this, llCards, "ai_card_page", "ai.A2");
    }

    /** 用 XML 骨架装配 ai_card 页。返回 true=已走 XML 路径。 */
    private boolean renderAiShell() {
        // Falls back to scripted rendering into llCards when this returns false, whether the shell
        // view is absent, assembly reports failure, or anything throws.
        try {
            LinearLayout shell = findViewById(R.id.ai_shell_body);
            if (shell == null) return false; // 未接入 XML 骨架
            // The two lambdas are empty, so assembly gets no per-block or per-chip handling from
            // this page.
            PageShell.Result r = PageShell.assembleEx(this, findViewById(android.R.id.content), shell, "ai_card_page", null,
                    (b, sc, i) -> { },
                    (b, chip, text, i) -> { });
            // Only a result code of exactly 1 counts as handled; any other code, or a null result,
            // triggers the fallback renderer.
            return r != null && r.code == 1;
        } catch (Throwable t) {
            LogUtils.logError(t);
            return false;
        }
    }

    /** 将文档 URI 拷到 cache，文件名保留真实扩展名。 */
    private File copyUriToCache(Uri uri) {
        // Returns null if the stream cannot be opened or any copy step throws; onActivityResult
        // treats null as a failed pick.
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            if (is == null) return null;
            // 先取真实文件名拿扩展名
            String ext = "";
            String mime = null;
            try { mime = getContentResolver().getType(uri); } catch (Throwable ignore) {}
            // Failures of the name query are ignored so that the MIME fallback can still run.
            try {
                Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            String n = c.getString(0);
                            if (n != null) {
                                int dot = n.lastIndexOf('.');
                                // A trailing dot gives no extension, e.g. "notes." stays empty,
                                // while "Report.PDF" yields ".pdf".
                                if (dot >= 0 && dot < n.length() - 1) ext = n.substring(dot).toLowerCase();
                            }
                        }
                    } finally { try { c.close(); } catch (Throwable ignore) {} }
                }
            } catch (Throwable ignore) {}
            // 取不到文件扩展名时按 MIME 合成扩展名
            if (ext.isEmpty() && mime != null) {
                // Order matters: the .docx MIME type also contains "word", so "officedocument"
                // must be tested before "word" or it would get ".doc".
                String m = mime.toLowerCase();
                if (m.contains("pdf")) ext = ".pdf";
                else if (m.contains("officedocument")) ext = ".docx";
                else if (m.contains("word")) ext = ".doc";
                else if (m.contains("text/")) ext = ".txt";
                else if (m.startsWith("image/")) {
                    String sub = m.substring(m.indexOf('/') + 1);
                    // Only short alphanumeric subtypes are used, e.g. "image/png" gives ".png",
                    // while "image/svg+xml" fails the pattern and leaves no extension.
                    if (sub.matches("[a-z0-9]{2,5}")) ext = "." + sub;   // 如 jpeg/png
                }
            }
            // The timestamp keeps names distinct between picks made at different milliseconds.
            File dest = new File(getCacheDir(), "card_doc_" + System.currentTimeMillis() + ext);
            FileOutputStream fos = new FileOutputStream(dest);
            // Copies in 8 KB chunks until read returns 0 or -1.
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) > 0) fos.write(buf, 0, len);
            // Streams are closed only on the success path.
            fos.close(); is.close();
            return dest;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Set only after a successful copy; generateFromFile returns at once while it is null.
     */
    private File pickedFile;

    /** 贴文本来源生成记忆卡。 */
    private void generateFromText() {
        String text = (etSource.getText() == null) ? "" : etSource.getText().toString().trim();
        // The rule is at least 20 trimmed characters, the same threshold the text watcher uses to
        // clear the error.
        if (text.length() < 20) {
            tvSourceErr.setVisibility(View.VISIBLE);
            // The message shows how many characters are missing, e.g. 12 typed characters gives 20
            // - 12 = 8.
            tvSourceErr.setText(getString(R.string.copy_java_cards_activity_020) + (20 - text.length()) + getString(R.string.copy_java_cards_activity_021));
            tvCardLimit.setText(getString(R.string.copy_aic_char_count, etSource.getText() == null ? 0 : etSource.getText().toString().trim().length()));
            tvCardLimit.setTextColor(getResources().getColor(R.color.color_brand_deep));
            return;
        }
        tvSourceErr.setVisibility(View.GONE);
        loadingDialog = LoadingDialogs.create(this, "生成中，请稍候...");
        LoadingDialogs.show(loadingDialog);

        // All three parts are sent as text/plain form fields: the source text, a fixed batch name,
        // and a requested count of "6".
        RequestBody srcBody = RequestBody.create(MediaType.parse("text/plain"), text);
        RequestBody batchBody = RequestBody.create(MediaType.parse("text/plain"), "我的记忆卡");
        RequestBody countBody = RequestBody.create(MediaType.parse("text/plain"), "6");

        AiServiceProvider.getAiService().doc2cards(srcBody, batchBody, countBody)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new Observer<AiResp>() {
                    // The subscription is handed to the base class through addDisposables.
                    @Override public void onSubscribe(Disposable d) { addDisposables(d); }
                    @Override public void onNext(AiResp resp) {
                        LoadingDialogs.dismiss(loadingDialog);
                        // Cards are shown only for code 0 with a non-empty card list; a success
                        // with no cards gets the same toast as a server error.
                        if (resp != null && resp.code == 0 && resp.data != null && resp.data.cards != null && !resp.data.cards.isEmpty()) {
                            renderCards(resp.data.cards);
                        } else {
                            Log.e("yhzj-card", "raw=" + (resp == null ? "null" : resp.code + "/" + resp.msg));
                            Toast.makeText(CardsActivity.this, getString(R.string.copy_java_cards_activity_019), Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override public void onError(Throwable e) {
                        LoadingDialogs.dismiss(loadingDialog);
                        String m = e.getMessage();
                        // Timeouts are recognised only by the word "timeout" in the exception
                        // message; other errors append the message, or a fallback string when it
                        // is null.
                        if (m != null && m.contains("timeout")) {
                            Toast.makeText(CardsActivity.this, getString(R.string.copy_java_cards_activity_013), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(CardsActivity.this, getString(R.string.copy_java_cards_activity_014) + (m == null ? getString(R.string.copy_java_cards_activity_017) : m), Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override public void onComplete() {}
                });
    }

    /** 上传选定文件生成记忆卡。 */
    private void generateFromFile() {
        // Guard for calls made before a file has been copied.
        if (pickedFile == null) return;
        loadingDialog = LoadingDialogs.create(this, "解析并生成卡片中...");
        LoadingDialogs.show(loadingDialog);

        // The file is sent as a multipart part named "file" under its cache name, so the server
        // sees the extension chosen in copyUriToCache.
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), pickedFile);
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", pickedFile.getName(), fileBody);
        RequestBody batchBody = RequestBody.create(MediaType.parse("text/plain"), "我的记忆卡");
        RequestBody countBody = RequestBody.create(MediaType.parse("text/plain"), "6");

        AiServiceProvider.getAiService().doc2cardsFile(part, batchBody, countBody)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new Observer<AiResp>() {
                    @Override public void onSubscribe(Disposable d) { addDisposables(d); }
                    @Override public void onNext(AiResp resp) {
                        LoadingDialogs.dismiss(loadingDialog);
                        if (resp != null && resp.code == 0 && resp.data != null && resp.data.cards != null && !resp.data.cards.isEmpty()) {
                            renderCards(resp.data.cards);
                        } else {
                            Log.e("yhzj-card", "raw=" + (resp == null ? "null" : resp.code + "/" + resp.msg));
                            Toast.makeText(CardsActivity.this, getString(R.string.copy_java_cards_activity_019), Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override public void onError(Throwable e) {
                        LoadingDialogs.dismiss(loadingDialog);
                        Log.e("yhzj-card", "throw=" + e);
                        // Unlike the text path, the toast here is the same for every error and the
                        // exception only goes to the log.
                        Toast.makeText(CardsActivity.this, getString(R.string.copy_java_cards_activity_012), Toast.LENGTH_LONG).show();
                    }
                    @Override public void onComplete() {}
                });
    }

    /** 主按钮"去复习"：跳到复习页。 */
    private void openReviewCards() {
        // The launch is wrapped so that a failure shows a toast instead of crashing the page.
        try {
            startActivity(new android.content.Intent(this, ReviewCardsActivity.class));
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.copy_java_cards_activity_008), Toast.LENGTH_SHORT).show();
        }
    }

    private void onBackClicked(View view) { finish(); }

    /**
     * Replacing the text triggers the watcher, so the counter updates and, at 20 or more
     * characters, any error is hidden.
     */
    private void fillSample(View view) {
        etSource.setText(
                "成人腋温正常36-37℃，超过37℃算发热（腋下）。\n" +
                "正常静息心率60-100次/分，<60为心动过缓，>100为心动过速。\n" +
                "血压正常：收缩压90-139mmHg，舒张压60-89mmHg，≥140/90为高血压。\n" +
                "无菌包开启后有效期24小时；无菌溶液开启后有效期24小时。\n" +
                "皮下注射进针角度30-40度，皮内注射5度，肌内注射90度。");
    }

    /**
     * Its label and visibility are driven by renderCards and the save callback, not by the layout.
     */
    private TextView saveButton;

    private void onGenerateClicked(View view) {
        generateFromText();
    }

    private void onFromFileClicked(View view) {
        pickDocument();
    }

    private void onSaveClicked(View view) {
        // The button has two roles: after a successful save it opens review, and otherwise it
        // saves.
        if (saved) { openReviewCards(); return; }
        saveCards();
    }

    /** 挂载文档：调系统文件选择器，结果在 onActivityResult 处理。 */
    private void pickDocument() {
        // Request code 3001 must match the check in onActivityResult, or the picked file is
        // ignored.
        PermissionPicker.openDocumentPicker(this, 3001,
                new String[]{"application/pdf", "application/msword",
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                        "text/plain", "image/*"},
                R.string.copy_java_cards_activity_009);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or missing data does nothing and shows no message.
        if (requestCode == 3001 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            // 先把文件拷到 App 私有 cache（返回本地 File）
            File cached = copyUriToCache(uri);
            if (cached != null) {
                // The cached copy is passed to the document importer and is also uploaded for card
                // generation below, so one pick feeds both.
                DocImporter.importUriAsync(this, Uri.fromFile(cached), "记忆卡");
            }
            // Reached with a null copy only when the import above was skipped.
            if (cached == null) {
                Toast.makeText(this, getString(R.string.copy_java_cards_activity_010), Toast.LENGTH_SHORT).show();
                return;
            }
            // Stored before the upload so generateFromFile passes its null guard.
            pickedFile = cached;
            Toast.makeText(this, getString(R.string.copy_java_cards_activity_011) + cached.getName() + getString(R.string.copy_java_cards_activity_018), Toast.LENGTH_SHORT).show();
            generateFromFile();
        }
    }

    /**
     * Holds the last list rendered; saveCards reads it, so saving always uses what the user
     * currently sees.
     */
    private List<AiResp.CardItem> cards;

    private void renderCards(List<AiResp.CardItem> list) {
        // Each new result replaces earlier cards instead of adding to them.
        llCards.removeAllViews();
        cards = list;
        // New cards are unsaved, so the main button goes back to its save role and label.
        saved = false;
        if (saveButton != null) { saveButton.setText(saveButton.getContext().getString(R.string.copy_java_cards_activity_002)); saveButton.setVisibility(View.VISIBLE); }
        // The count shown is list.size(), including any null items; saveCards skips nulls, so its
        // fallback count can be lower.
        tvCardCount.setText(getString(R.string.copy_java_cards_activity_022) + list.size() + getString(R.string.copy_java_cards_activity_023));
        int gapIn = getResources().getDimensionPixelSize(R.dimen.gap_card_in);
        int gap8 = getResources().getDimensionPixelSize(R.dimen.gap_8);
        int gap4 = getResources().getDimensionPixelSize(R.dimen.gap_4);
        // Each card is a vertical layout: a header row with a tag and an "i / n" counter, the bold
        // title, a hidden answer, and a read-aloud button.
        for (int i = 0; i < list.size(); i++) {
            AiResp.CardItem it = list.get(i);
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
            cardLp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.gap_card_gap);
            card.setLayoutParams(cardLp);
            card.setBackgroundResource(R.drawable.bg_card_raise_v2);
            card.setPadding(gapIn, gapIn, gapIn, gapIn);

            // 标签行：卡种标签 ... 计数
            LinearLayout head = new LinearLayout(this);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            TextView tag = new TextView(this);
            tag.setText(tag.getContext().getString(R.string.copy_java_cards_activity_003));
            tag.setTextColor(getResources().getColor(R.color.color_text_sub));
            tag.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_label));
            tag.setBackgroundResource(R.drawable.bg_chip_off_v2);
            tag.setPadding(gap8, gap4, gap8, gap4);
            head.addView(tag);
            View sp = new View(this);
            // A zero-width view with weight 1 fills the spare width, pushing the counter to the
            // right end of the row.
            sp.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
            head.addView(sp);
            TextView cnt = new TextView(this);
            // Shown 1-based, e.g. the third of six cards reads "3 / 6".
            cnt.setText((i + 1) + " / " + list.size());
            cnt.setTextColor(getResources().getColor(R.color.color_text_aux));
            cnt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_aux));
            head.addView(cnt);
            card.addView(head);

            // 题目（默认显示）
            TextView title = new TextView(this);
            title.setText(it.title == null ? "" : it.title);
            title.setTextColor(getResources().getColor(R.color.color_text_strong));
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_module));
            title.setPadding(0, gap8, 0, 0);
            title.setLineSpacing(0, 1.4f);
            title.setTypeface(null, android.graphics.Typeface.BOLD);
            card.addView(title);

            // 答案（默认隐藏，点卡片切换）
            TextView content = new TextView(this);
            content.setText(it.content == null ? "" : it.content);
            content.setTextColor(getResources().getColor(R.color.color_text_main));
            content.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ts_body));
            content.setLineSpacing(0, 1.4f);
            LinearLayout.LayoutParams ansLp = new LinearLayout.LayoutParams(-1, -2);
            ansLp.topMargin = gap8;
            content.setLayoutParams(ansLp);
            // Starts hidden; the click handler below reveals it.
            content.setVisibility(View.GONE);
            card.addView(content);

            // 「朗读」按钮：读标题 + 内容
            try {
                // Title and answer are joined with a full stop so speech pauses between them; null
                // parts become empty strings.
                String speakText = (it.title == null ? "" : it.title) + "。" + (it.content == null ? "" : it.content);
                TextView speakBtn = TtsManager.createSpeakButton(this, "朗读", speakText);
                LinearLayout.LayoutParams spLp = new LinearLayout.LayoutParams(-2, -2);
                spLp.topMargin = gap8;
                card.addView(speakBtn, spLp);
            } catch (Exception e) { LogUtils.logError(e); }

            // 点卡片切换答案
            final boolean[] showAns = {true};
            // showAns[0] is true while the answer is hidden, so the first tap turns it false and
            // makes the answer visible, and a second tap hides it again. The one-element array
            // lets the lambda change the flag.
            card.setOnClickListener(v -> {
                showAns[0] = !showAns[0];
                content.setVisibility(showAns[0] ? View.GONE : View.VISIBLE);
            });
            llCards.addView(card);
        }
    }

    /** 主按钮"收进卡库"：把当前卡片保存到卡库。 */
    private void saveCards() {
        // Guards against saving before any cards have been generated.
        if (cards == null || cards.isEmpty()) {
            Toast.makeText(this, getString(R.string.copy_java_cards_activity_004), Toast.LENGTH_SHORT).show(); return;
        }
        // An empty or blank stored user id stops the save with a toast and sends no request.
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.copy_java_cards_activity_005), Toast.LENGTH_SHORT).show(); return;
        }
        List<java.util.Map<String, String>> cardList = new java.util.ArrayList<>();
        for (AiResp.CardItem it : cards) {
            // Null items are skipped, and null fields are sent as empty strings so each JSON card
            // always has both keys.
            if (it == null) continue;
            java.util.Map<String, String> m = new java.util.LinkedHashMap<>();
            m.put("title", it.title == null ? "" : it.title);
            m.put("content", it.content == null ? "" : it.content);
            cardList.add(m);
        }
        // A LinkedHashMap keeps the JSON keys in the order userId, batch, cards.
        java.util.Map<String, Object> bodyMap = new java.util.LinkedHashMap<>();
        bodyMap.put("userId", userId);
        bodyMap.put("batch", "我的记忆卡");
        bodyMap.put("cards", cardList);
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), gson.toJson(bodyMap));
        loadingDialog = LoadingDialogs.create(this, "收进卡库中...");
        LoadingDialogs.show(loadingDialog);
        // On success, saved is set, which turns the next tap of the main button into opening
        // review.
        AiServiceProvider.getAiService().cardsSave(body)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new Observer<AiResp>() {
                    @Override public void onSubscribe(Disposable d) { addDisposables(d); }
                    @Override public void onNext(AiResp resp) {
                        LoadingDialogs.dismiss(loadingDialog);
                        if (resp != null && resp.code == 0 && resp.data != null) {
                            // When the server reports 0 saved, the toast falls back to the number
                            // of cards sent, e.g. 6.
                            int n = resp.data.saved;
                            saved = true;
                            // A configured "save_cta" text for this page, if any, takes precedence
                            // over the default review label.
                            String cta = RenderConfigProvider.copyOverride(CardsActivity.this, "ai_card_page", "save_cta");
                            saveButton.setText(cta != null ? cta : saveButton.getContext().getString(R.string.copy_java_cards_activity_001));
                            Toast.makeText(CardsActivity.this, getString(R.string.copy_java_cards_activity_006) + (n > 0 ? n : cardList.size()) + getString(R.string.copy_java_cards_activity_016), Toast.LENGTH_SHORT).show();
                        } else {
                            Log.e("yhzj-card", "raw=" + (resp == null ? "null" : resp.code + "/" + resp.msg));
                            Toast.makeText(CardsActivity.this, getString(R.string.copy_java_cards_activity_015), Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override public void onError(Throwable e) {
                        LoadingDialogs.dismiss(loadingDialog);
                        Log.e("yhzj-card", "throw=" + e);
                        Toast.makeText(CardsActivity.this, getString(R.string.copy_java_cards_activity_007), Toast.LENGTH_LONG).show();
                    }
                    @Override public void onComplete() {}
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any read-aloud started from a card's button so speech does not continue after the
        // page closes.
        try { TtsManager.getInstance(this).stopSpeaking(); } catch (Exception e) { LogUtils.logError(e); }
    }
}
