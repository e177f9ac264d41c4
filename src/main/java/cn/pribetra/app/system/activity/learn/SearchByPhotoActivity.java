/*
 * Lets the user pick an image, copies it into the app cache, shows a downsampled preview and
 * uploads it to an image-search service, then lists the returned questions. Each result row can be
 * opened as a one-question exam, or sent to a wrong-question book by a second request. The
 * llResult container shows one state at a time: the loading row, the message card and the result
 * list each clear it first. The step rail moves 0 → 1 → 2 → 3 as the user picks, searches, gets
 * results and opens a question. A search needs photoFile, which is set only after a picked image
 * has been copied.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import cn.pribetra.app.R;
import cn.pribetra.app.container.RenderConfigProvider;
import cn.pribetra.app.container.ToolStepRail;
import cn.pribetra.app.entity.aitools.AiResp;
import cn.pribetra.app.entity.learn.ExamJsonBean;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.system.activity.login.LoginActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.PermissionPicker;

import app.document.DocImporter;

import com.google.gson.Gson;

import network.AiServiceProvider;
import network.RxSchedulers;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class SearchByPhotoActivity extends BaseActivity {

    private static final Gson gson = new Gson();
    /**
     * Request code for the album picker. onActivityResult acts only on results that carry this
     * code.
     */
    private static final int REQ_PICK_PHOTO = 2001;
    /**
     * Labels for the four stages of the step rail. The indexes passed to renderStepRail (0 to 3)
     * refer to these entries in order.
     */
    private static final int[] stepLabels = {
            R.string.step_search_1, R.string.step_search_2,
            R.string.step_search_3, R.string.step_search_4
    };

    /**
     * Redraws the rail with activeIdx marked as active. vStepHost is cast to LinearLayout, so the
     * ll_step_host view in the layout must be a LinearLayout, or this throws ClassCastException.
     */
    private void renderStepRail(int activeIdx) {
        ToolStepRail.render(this, (LinearLayout) vStepHost, "SearchByPhotoActivity",
                stepLabels, activeIdx);
    }

    /**
     * Changes the bean in place: a null or empty type becomes "1" before it is serialized. The
     * bean is wrapped in a one-element list, because the import call takes a JSON array of
     * questions, and the rail is moved to its last step.
     */
    private void startSingleExam(ExamJsonBean bean) {
        if (bean.getType() == null || bean.getType().isEmpty()) bean.setType("1");
        renderStepRail(3);
        List<ExamJsonBean> single = new ArrayList<>();
        single.add(bean);
        SelmeTroActivity.startDocImport(this, gson.toJson(single), "搜题 · 单题", 10);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 16 dp at density 2.75
     * gives 44.0 + 0.5 = 44.5, which truncates to 44.
     */
    private int dpToPx(int dp) { return (int) (dp * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Sends the user to the login screen when no user_id is stored, and stops when the bean has no
     * id. Otherwise it posts {userId, questionId} as JSON. The button is disabled while the
     * request runs and is enabled again on success, on a failure code and on error.
     */
    private void addToWrongBook(ExamJsonBean bean, TextView btn) {
        String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
        if (userId == null || userId.isEmpty()) {
            Toast.makeText(this, getString(R.string.copy_java_search_by_photo_activity_014), Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        if (bean == null || bean.getId() == null || bean.getId().isEmpty()) {
            Toast.makeText(this, getString(R.string.copy_java_search_by_photo_activity_015), Toast.LENGTH_SHORT).show();
            return;
        }
        // The catch covers JSONObject.put, which declares JSONException, and any failure that
        // happens while the request is being built or subscribed.
        try {
            JSONObject body = new JSONObject();
            body.put("userId", userId);
            body.put("questionId", bean.getId());
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body.toString());
            btn.setEnabled(false);
            btn.setText(btn.getContext().getString(R.string.copy_java_search_by_photo_activity_005));
            btn.setTextColor(getColorCompat(R.color.color_text_muted));

            AiServiceProvider.getAiService().addWrongPhoto(requestBody)
                    .compose(RxSchedulers.applySchedulers())
                    .subscribe(new Observer<AiResp>() {
                        // Passes the subscription to the base activity's addDisposables.
                        @Override public void onSubscribe(Disposable d) { addDisposables(d); }
                        @Override public void onNext(AiResp response) {
                            btn.setEnabled(true);
                            // Only code 0 counts as success. data.already chooses between two
                            // labels, so a question that is already in the book still shows as
                            // success.
                            if (response != null && response.code == 0) {
                                boolean already = response.data != null && response.data.already;
                                btn.setText(already ? getString(R.string.copy_java_search_by_photo_activity_020) : getString(R.string.copy_java_search_by_photo_activity_021));
                                btn.setTextColor(getColorCompat(R.color.color_success));
                                Toast.makeText(SearchByPhotoActivity.this,
                                        response.msg != null ? response.msg : "加入成功",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // A non-zero code or a null response leaves the button enabled
                                // with a retry-style label. The server message is shown when there
                                // is one.
                                btn.setText(btn.getContext().getString(R.string.copy_java_search_by_photo_activity_006));
                                btn.setTextColor(getColorCompat(R.color.color_brand_deep));
                                Toast.makeText(SearchByPhotoActivity.this,
                                        response != null && response.msg != null ? response.msg : "加入失败",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override public void onError(Throwable e) {
                            btn.setEnabled(true);
                            btn.setText(btn.getContext().getString(R.string.copy_java_search_by_photo_activity_007));
                            btn.setTextColor(getColorCompat(R.color.color_brand_deep));
                            Toast.makeText(SearchByPhotoActivity.this,
                                    getString(R.string.copy_java_search_by_photo_activity_016) + (e.getMessage() != null ? e.getMessage() : getString(R.string.copy_java_search_by_photo_activity_019)),
                                    Toast.LENGTH_LONG).show();
                        }
                        @Override public void onComplete() {}
                    });
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.copy_java_search_by_photo_activity_017) + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads a color resource through the Resources.getColor(int) overload, which does not take a
     * theme.
     */
    private int getColorCompat(int resId) {
        return getResources().getColor(resId);
    }

    /**
     * Decodes the file downsampled by powers of two so that it stays no smaller than the screen.
     */
    private Bitmap decodeSampledPreview(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the dimensions into opts and allocates no pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int maxW = getResources().getDisplayMetrics().widthPixels;
        int maxH = getResources().getDisplayMetrics().heightPixels;
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= maxW && opts.outHeight / (sample * 2) >= maxH) sample *= 2;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * Cache copy of the last image that was copied successfully. It is null until then, and a
     * failed later copy leaves the previous file in place.
     */
    private File photoFile;

    @BindView(R.id.iv_photo_preview)
    ImageView ivPreview;
    @BindView(R.id.btn_take_photo)
    View btnTake;
    @BindView(R.id.btn_pick_photo)
    View btnPick;
    @BindView(R.id.btn_do_search)
    View btnSearch;
    @BindView(R.id.tv_stem)
    TextView tvStem;
    @BindView(R.id.ll_search_result)
    LinearLayout llResult;
    @BindView(R.id.ll_photo_empty)
    View llPhotoEmpty;
    @BindView(R.id.ll_stem_card)
    View llStemCard;
    @BindView(R.id.btn_sp_empty_action)
    View btnSpEmptyAction;
    @BindView(R.id.ll_step_host)
    View vStepHost;

    /**
     * Streams the content behind the Uri into a new timestamped .jpg in the cache dir, using an 8
     * KB buffer. It returns null if the stream cannot be opened or any exception occurs, and
     * callers treat null as failure.
     */
    private File copyUriToFile(Uri uri) {
        try {
            InputStream input = getContentResolver().openInputStream(uri);
            if (input == null) return null;
            File file = new File(getCacheDir(), "search_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream output = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
            output.close();
            input.close();
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Refuses to run without photoFile. Otherwise it moves the rail to step 1, replaces the
     * results with a loading row built in code, and uploads the file as the multipart part "file",
     * together with a plain-text part whose value is "5".
     */
    private void searchByPhoto() {
        if (photoFile == null) {
            Toast.makeText(this, getString(R.string.copy_java_search_by_photo_activity_011), Toast.LENGTH_SHORT).show();
            return;
        }
        renderStepRail(1);
        llResult.removeAllViews();
        LinearLayout loadingRow = new LinearLayout(this);
        loadingRow.setOrientation(LinearLayout.HORIZONTAL);
        loadingRow.setGravity(Gravity.CENTER_VERTICAL);
        loadingRow.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
        loadingRow.setBackgroundResource(R.drawable.bg_card_raise_v2);
        LinearLayout.LayoutParams loadingRowLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingRowLp.topMargin = dpToPx(12);
        loadingRow.setLayoutParams(loadingRowLp);
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(getColorCompat(R.color.color_brand)));
        loadingRow.addView(progressBar, new LinearLayout.LayoutParams(dpToPx(34), dpToPx(34)));

        LinearLayout loadingTextWrap = new LinearLayout(this);
        loadingTextWrap.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams loadingTextLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        loadingTextLp.setMargins(dpToPx(12), 0, 0, 0);
        loadingTextWrap.setLayoutParams(loadingTextLp);

        TextView tvLoadingTitle = new TextView(this);
        // Titles from RenderConfigProvider take precedence, and the string resources are used only
        // when no title is returned.
        String sTitle = RenderConfigProvider.copyOverride(this, "search_page", "title");
        tvLoadingTitle.setText(sTitle != null ? sTitle : tvLoadingTitle.getContext().getString(R.string.copy_java_search_by_photo_activity_001));
        tvLoadingTitle.setTextColor(getColorCompat(R.color.color_text_main));
        tvLoadingTitle.setTextSize(14);
        tvLoadingTitle.setTypeface(null, Typeface.BOLD);
        loadingTextWrap.addView(tvLoadingTitle);

        TextView tvLoadingSub = new TextView(this);
        String sSub = RenderConfigProvider.copyOverride(this, "search_page", "subtitle");
        tvLoadingSub.setText(sSub != null ? sSub : tvLoadingSub.getContext().getString(R.string.copy_java_search_by_photo_activity_002));
        tvLoadingSub.setTextColor(getColorCompat(R.color.color_text_aux));
        tvLoadingSub.setTextSize(11);
        loadingTextWrap.addView(tvLoadingSub);
        loadingRow.addView(loadingTextWrap);
        llResult.addView(loadingRow);

        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), photoFile);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", photoFile.getName(), requestFile);
        RequestBody rankSize = RequestBody.create(MediaType.parse("text/plain"), "5");

        AiServiceProvider.getAiService().searchByImage(body, rankSize)
                .compose(RxSchedulers.applySchedulers())
                .subscribe(new Observer<AiResp>() {
                    @Override public void onSubscribe(Disposable d) { addDisposables(d); }
                    @Override public void onNext(AiResp response) {
                        // A null response, a non-zero code or missing data is treated as a
                        // failure. The failure message card replaces the loading row, and the rail
                        // stays at step 1.
                        if (response == null || response.code != 0 || response.data == null) {
                            Toast.makeText(SearchByPhotoActivity.this,
                                    response != null && response.msg != null ? response.msg : getString(R.string.copy_java_search_by_photo_activity_018),
                                    Toast.LENGTH_LONG).show();
                            showMessageState("识别失败，请重试");
                            return;
                        }
                        // The recognized stem card is shown only when the text is non-empty. An
                        // empty text leaves the card in whatever visibility it already had.
                        if (response.data.text != null && !response.data.text.isEmpty()) {
                            tvStem.setText(response.data.text);
                            llStemCard.setVisibility(View.VISIBLE);
                        }
                        showResults(response.data.questions);
                        renderStepRail(2);
                    }
                    @Override public void onError(Throwable e) {
                        String msg = e.getMessage();
                        // The check is a case-sensitive substring match on the exception message.
                        // Only messages containing "timeout" get the dedicated toast, and all
                        // other errors append their message or a fallback string.
                        if (msg != null && msg.contains("timeout")) {
                            Toast.makeText(SearchByPhotoActivity.this, getString(R.string.copy_java_search_by_photo_activity_012), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(SearchByPhotoActivity.this,
                                    getString(R.string.copy_java_search_by_photo_activity_013) + (msg != null ? msg : getString(R.string.copy_java_search_by_photo_activity_019)),
                                    Toast.LENGTH_LONG).show();
                        }
                        showMessageState("识别失败，请重试");
                    }
                    @Override public void onComplete() {}
                });
    }

    private void onBackClick(View v) { finish(); }

    /**
     * This handler shows a toast and does nothing else.
     */
    private void onTakePhotoClick(View v) {
        Toast.makeText(this, getString(R.string.copy_java_search_by_photo_activity_008), Toast.LENGTH_SHORT).show();
    }

    private void onPickPhotoClick(View v) { openGalleryPicker(); }

    private void onEmptyActionClick(View v) { openGalleryPicker(); }

    private void onSearchClick(View v) { searchByPhoto(); }

    private void onResultClick(ExamJsonBean q, View v) { startSingleExam(q); }

    private void onWrongBookClick(ExamJsonBean q, TextView btn, View v) {
        addToWrongBook(q, btn);
    }

    /**
     * Opens the album through PermissionPicker under REQ_PICK_PHOTO, so the chosen image comes
     * back through onActivityResult.
     */
    private void openGalleryPicker() {
        PermissionPicker.openAlbumOrToast(this, REQ_PICK_PHOTO, R.string.copy_java_search_by_photo_activity_009);
    }

    /**
     * Clears llResult and shows a centered card. The given title sits under an empty 92 dp glyph
     * well and is followed by a fixed body string. It is used both for failures and for searches
     * with no matches.
     */
    private void showMessageState(String message) {
        llResult.removeAllViews();
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dpToPx(22), dpToPx(34), dpToPx(22), dpToPx(26));
        card.setBackgroundResource(R.drawable.bg_card_raise_v2);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.topMargin = dpToPx(12);
        card.setLayoutParams(cardLp);

        LinearLayout glyphWell = new LinearLayout(this);
        glyphWell.setOrientation(LinearLayout.VERTICAL);
        glyphWell.setGravity(Gravity.CENTER);
        glyphWell.setBackgroundResource(R.drawable.bg_empty_well_v2);
        LinearLayout.LayoutParams wellLp = new LinearLayout.LayoutParams(dpToPx(92), dpToPx(92));
        card.addView(glyphWell, wellLp);

        TextView tvTitle = new TextView(this);
        tvTitle.setText(message);
        tvTitle.setTextColor(getColorCompat(R.color.color_text_strong));
        tvTitle.setTextSize(14);
        tvTitle.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = dpToPx(10);
        card.addView(tvTitle, titleLp);

        TextView tvBody = new TextView(this);
        tvBody.setText(tvBody.getContext().getString(R.string.copy_java_search_by_photo_activity_003));
        tvBody.setTextColor(getColorCompat(R.color.color_text_aux));
        tvBody.setTextSize(11);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = dpToPx(6);
        card.addView(tvBody, bodyLp);
        llResult.addView(card);
    }

    /**
     * A null or empty list shows the no-match message card. Otherwise it adds one row per
     * question, numbered from 1, as "n. type：content", with null type or content shown as empty
     * text. Tapping the text opens the question, and the button adds it to the wrong book.
     */
    private void showResults(List<ExamJsonBean> questions) {
        llResult.removeAllViews();
        if (questions == null || questions.isEmpty()) {
            showMessageState("题库未找到相似题");
            return;
        }
        for (int i = 0; i < questions.size(); i++) {
            ExamJsonBean q = questions.get(i);

            LinearLayout question = new LinearLayout(this);
            question.setOrientation(LinearLayout.HORIZONTAL);
            question.setGravity(Gravity.CENTER_VERTICAL);
            question.setPadding(0, dpToPx(12), 0, dpToPx(12));
            LinearLayout.LayoutParams questionLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            questionLp.topMargin = dpToPx(10);
            question.setLayoutParams(questionLp);

            TextView tvQuestion = new TextView(this);
            tvQuestion.setTextSize(13);
            tvQuestion.setTextColor(getColorCompat(R.color.color_text_main));
            tvQuestion.setLineSpacing(0, 1.55f);
            LinearLayout.LayoutParams stemLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            tvQuestion.setLayoutParams(stemLp);
            String type = q.getQuestionClassName() == null ? "" : q.getQuestionClassName();
            tvQuestion.setText((i + 1) + ". " + type + "："
                    + (q.getContent() != null ? q.getContent() : ""));
            // The lambdas capture this iteration's q and btnAdd. Each row therefore acts on its
            // own question and updates its own button.
            tvQuestion.setOnClickListener(v -> onResultClick(q, v));
            question.addView(tvQuestion);

            TextView btnAdd = new TextView(this);
            btnAdd.setText(btnAdd.getContext().getString(R.string.copy_java_search_by_photo_activity_004));
            btnAdd.setTextSize(11);
            btnAdd.setTextColor(getColorCompat(R.color.color_brand_deep));
            btnAdd.setGravity(Gravity.CENTER);
            btnAdd.setPadding(dpToPx(12), dpToPx(0), dpToPx(12), dpToPx(0));
            btnAdd.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_sm_v2);
            LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(32));
            addLp.setMargins(0, 0, 0, 0);
            btnAdd.setLayoutParams(addLp);
            btnAdd.setOnClickListener(v -> onWrongBookClick(q, btnAdd, v));
            question.addView(btnAdd);

            LinearLayout wrapper = new LinearLayout(this);
            wrapper.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams wrapperLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            wrapperLp.topMargin = dpToPx(10);
            wrapper.setLayoutParams(wrapperLp);
            wrapper.addView(question);
            // A one-pixel divider goes under every row except the last. For 3 questions, dividers
            // follow rows 1 and 2.
            if (i < questions.size() - 1) {
                View divider = new View(this);
                divider.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
                divider.setBackgroundColor(getColorCompat(R.color.color_hairline));
                wrapper.addView(divider);
            }
            llResult.addView(wrapper);
        }
    }

    @Override
    public String getActivityTitle() {
        return "拍照搜题";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_photo;
    }

    @Override
    protected void initUiAndListener() {
        findViewById(R.id.img_search_back).setOnClickListener(this::onBackClick);
        btnTake.setOnClickListener(this::onTakePhotoClick);
        btnPick.setOnClickListener(this::onPickPhotoClick);
        btnSpEmptyAction.setOnClickListener(this::onEmptyActionClick);
        btnSearch.setOnClickListener(this::onSearchClick);
        renderStepRail(0);
    }

    @Override
    protected void net() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a successful album result that carries data. The Uri is handed to
        // DocImporter and is also copied locally. If the copy fails, a toast is shown and the
        // current photo and preview are kept.
        if (requestCode == REQ_PICK_PHOTO && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            DocImporter.importUriAsync(this, uri, "拍照搜题");
            File file = copyUriToFile(uri);
            if (file == null) {
                Toast.makeText(this, getString(R.string.copy_java_search_by_photo_activity_010), Toast.LENGTH_SHORT).show();
                return;
            }
            photoFile = file;
            llPhotoEmpty.setVisibility(View.GONE);
            ivPreview.setVisibility(View.VISIBLE);
            // The preview uses the screen-sized decode rather than the full-resolution image. The
            // search then starts right away, without a tap on the search button.
            ivPreview.setImageBitmap(decodeSampledPreview(file.getAbsolutePath()));
            searchByPhoto();
        }
    }
}
