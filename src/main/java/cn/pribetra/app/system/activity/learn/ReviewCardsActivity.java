/*
 * Runs a flashcard review session. On setup it fetches up to 100 due cards for the stored user id
 * and keeps them as ReviewCard entries, then shows them one at a time. Tapping the card toggles
 * between the front (the title) and the back (the content plus a speak button). A rating button
 * posts userId, cardId and rating; on success the screen moves to the next card, or to the
 * finished view after the last one. currentIndex, flipped and submitting are shared state that
 * showCard resets for each card.
 */
package cn.pribetra.app.system.activity.learn;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.container.UiLabels;
import cn.pribetra.app.entity.aitools.AiResp;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.AppPreferences;
import cn.pribetra.app.uilts.LoadingDialogs;
import cn.pribetra.app.uilts.TtsManager;
import cn.pribetra.app.uilts.LogUtils;
import cn.pribetra.app.view.CommonTitleBar;

import com.google.gson.Gson;

import app.ui.widget.EmptyStateHelper;

import network.AiServiceProvider;
import network.RxSchedulers;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ReviewCardsActivity extends BaseActivity {
  private final Gson gson = new Gson();
  private final List<ReviewCard> cards = new ArrayList<>();
  /**
   * Index into cards of the card on screen. It is only meaningful while cards is non-empty, is set
   * to 0 after loading, and moves forward only after a successful rating.
   */
  private int currentIndex;
  private boolean flipped;
  /**
   * True from the moment a rating request is sent until its onNext or onError runs. While it is
   * set, toggleFlip and submitRating return early, so a double tap cannot rate the same card
   * twice.
   */
  private boolean submitting;
  private Dialog loadingDialog;

  private TextView progressText;
  private TextView batchText;
  private TextView frontText;
  private TextView flipHintText;
  private TextView backText;
  private LinearLayout cardLayout;
  private LinearLayout ratingLayout;
  private LinearLayout manualRatingLayout;
  private LinearLayout autoRatingLayout;
  private TextView doneAgainButton;

  private LinearLayout backLayout;
  /**
   * The speak button currently attached to backLayout. It is kept so showCard can remove it before
   * adding the next card's button; without this, buttons would pile up on the back.
   */
  private View backView;

  @Override
  public String getActivityTitle() {
    return "记忆卡复习";
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_review_cards;
  }

  @Override
  protected void net() {

  }

  @Override
  protected void initUiAndListener() {
    progressText = findViewById(R.id.tv_progress);
    batchText = findViewById(R.id.tv_batch);
    cardLayout = findViewById(R.id.ll_card);
    frontText = findViewById(R.id.tv_front);
    flipHintText = findViewById(R.id.tv_flip_hint);
    backLayout = findViewById(R.id.ll_back);
    backText = findViewById(R.id.tv_back);
    ratingLayout = findViewById(R.id.ll_rating);
    manualRatingLayout = findViewById(R.id.ll_rating_manual);
    autoRatingLayout = findViewById(R.id.ll_rating_auto);
    doneAgainButton = findViewById(R.id.btn_done_again);

    cardLayout.setOnClickListener(this::onCardClick);
    findViewById(R.id.tv_rating_again).setOnClickListener(this::onRateAgain);
    findViewById(R.id.tv_rating_hard).setOnClickListener(this::onRateHard);
    findViewById(R.id.tv_rating_good).setOnClickListener(this::onRateGood);
    findViewById(R.id.tv_rating_easy).setOnClickListener(this::onRateEasy);
    findViewById(R.id.tv_auto_forgot).setOnClickListener(this::onAutoForgot);
    findViewById(R.id.tv_auto_got).setOnClickListener(this::onAutoGot);
    doneAgainButton.setOnClickListener(this::onDoneAgainClick);

    TextView tvRatingHint = findViewById(R.id.tv_rating_hint);
    if (tvRatingHint != null) {
      tvRatingHint.setText(UiLabels.copy(this, "review_cards", "review_rating_hint", R.string.copy_review_rating_hint));
    }
    doneAgainButton.setText(UiLabels.copy(this, "review_cards", "review_done_again", R.string.copy_review_done_again));

    CommonTitleBar titleBar = findViewById(R.id.common_title);
    titleBar.setmTitle("记忆卡复习");

    // The four-level manual row is shown and the two-button auto row is hidden. Both rows are
    // wired above and feed the same submitRating scale.
    manualRatingLayout.setVisibility(View.VISIBLE);
    autoRatingLayout.setVisibility(View.GONE);
    // Loading starts last because its callbacks write to the views looked up above.
    loadDueCards();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // 停止朗读
    try {
      TtsManager.getInstance(this).stopSpeaking();
    } catch (Exception e) {
      LogUtils.logException(e);
    }
  }

  /** 提示框返回按钮的回调：关闭页面。 */
  private void onExitClick(View v) {
    finish();
  }

  private void loadDueCards() {
    // Defaults to an empty string. The check below treats null, empty and whitespace-only ids
    // alike: it shows an empty state whose button closes the page through onExitClick, and no
    // request is sent.
    String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");
    if (userId == null || userId.trim().isEmpty()) {
      EmptyStateHelper.showEmptyState(this, R.string.copy_java_review_cards_activity_003, 0, R.string.copy_state_back, this::onExitClick);
      return;
    }

    Map<String, Object> params = new LinkedHashMap<>();
    params.put("userId", userId);
    params.put("limit", 100);
    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(params));

    loadingDialog = LoadingDialogs.create(this, "加载到期卡片中...");
    LoadingDialogs.show(loadingDialog);

    AiServiceProvider.getAiService().cardsDue(body)
      .compose(RxSchedulers.<AiResp>ioToMain())
      .subscribe(new Observer<AiResp>() {
        @Override
        public void onSubscribe(Disposable d) {
          addDisposables(d);
        }

        @Override
        public void onNext(AiResp resp) {
          // The loading dialog is dismissed first on both the success path and the error path.
          LoadingDialogs.dismiss(loadingDialog);
          // Any of a null response, a nonzero code, missing data or a missing card list counts as
          // failure. A message is shown, falling back to a fixed text when msg is absent, and the
          // page closes.
          if (resp == null || resp.code != 0 || resp.data == null || resp.data.cards == null) {
            String msg = resp == null || resp.msg == null ? "拉取失败" : resp.msg;
            Toast.makeText(ReviewCardsActivity.this, msg, Toast.LENGTH_LONG).show();
            finish();
            return;
          }
          cards.clear();
          for (AiResp.CardItem item : resp.data.cards) {
            // Items without a cardId are dropped because rating needs it. A missing title or
            // content becomes "" so later string joins never show "null".
            if (item == null || item.cardId == null) {
              continue;
            }
            ReviewCard card = new ReviewCard();
            card.cardId = item.cardId;
            card.batchName = item.batchName;
            card.title = item.title == null ? "" : item.title;
            card.content = item.content == null ? "" : item.content;
            cards.add(card);
          }

          if (cards.isEmpty()) {
            // Reached when no usable card came back. A non-positive dueCount is shown as 0, for
            // example -1 gives 0 and 5 stays 5.
            showFinished(resp.data.dueCount > 0 ? resp.data.dueCount : 0);
          } else {
            currentIndex = 0;
            showCard();
          }
        }

        @Override
        public void onError(Throwable e) {
          LoadingDialogs.dismiss(loadingDialog);
          Toast.makeText(ReviewCardsActivity.this, getString(R.string.copy_java_review_cards_activity_004) + (e.getMessage() == null ? getString(R.string.copy_java_review_cards_activity_006) : e.getMessage()), Toast.LENGTH_LONG).show();
          finish();
        }

        @Override
        public void onComplete() {
        }
      });
  }

  private void showCard() {
    // Callers keep currentIndex within 0..cards.size()-1 before calling this.
    ReviewCard card = cards.get(currentIndex);
    // Every new card starts on its front and unlocked, whatever state the previous card was left
    // in.
    flipped = false;
    submitting = false;
    // The counter is 1-based: index 0 of 3 cards reads "1 / 3".
    progressText.setText(getString(R.string.copy_java_review_cards_activity_007) + (currentIndex + 1) + " / " + cards.size() + getString(R.string.copy_java_review_cards_activity_008));

    if (card.batchName != null && !card.batchName.isEmpty()) {
      batchText.setVisibility(View.VISIBLE);
      batchText.setText(card.batchName);
    } else {
      batchText.setVisibility(View.GONE);
    }
    frontText.setText(card.title);
    frontText.setVisibility(View.VISIBLE);
    flipHintText.setVisibility(View.VISIBLE);
    backLayout.setVisibility(View.GONE);
    // The back text is filled in now, so flipping only has to change visibility.
    backText.setText(getString(R.string.copy_java_review_cards_activity_009) + card.content);

    // 在背面追加朗读按钮，替换上一张卡片的按钮
    try {
      if (backView != null) {
        backLayout.removeView(backView);
      }
      // The button reads the title and content joined by "。".
      backView = TtsManager.createSpeakButton(this, "朗读", card.title + "。" + card.content);
      LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      btnParams.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_12);
      backLayout.addView(backView, btnParams);
    } catch (Exception e) {
      LogUtils.logException(e);
    }

    ratingLayout.setVisibility(View.VISIBLE);
    doneAgainButton.setVisibility(View.GONE);
  }

  private void showFinished(int rated) {
    // Clearing cards makes toggleFlip and submitRating return early from now on. In submitRating,
    // cards.size() is evaluated as the argument before this clear runs, so 3 rated cards still
    // show 3.
    cards.clear();
    batchText.setVisibility(View.GONE);
    frontText.setVisibility(View.VISIBLE);
    frontText.setText(getString(R.string.copy_java_review_cards_activity_011) + rated + getString(R.string.copy_java_review_cards_activity_012));
    frontText.setTextSize(15f);
    flipHintText.setVisibility(View.GONE);
    backLayout.setVisibility(View.GONE);
    ratingLayout.setVisibility(View.GONE);
    doneAgainButton.setVisibility(View.VISIBLE);
    // Replaces the label that initUiAndListener set on the same button.
    doneAgainButton.setText(doneAgainButton.getContext().getString(R.string.copy_java_review_cards_activity_002));
  }

  private void onCardClick(View v) {
    toggleFlip();
  }

  private void toggleFlip() {
    // Taps are ignored in the finished view (cards is empty) and while a rating request is
    // pending.
    if (cards.isEmpty() || submitting) {
      return;
    }
    flipped = !flipped;
    if (flipped) {
      frontText.setVisibility(View.GONE);
      flipHintText.setVisibility(View.GONE);
      backLayout.setVisibility(View.VISIBLE);
    } else {
      frontText.setVisibility(View.VISIBLE);
      flipHintText.setVisibility(View.VISIBLE);
      backLayout.setVisibility(View.GONE);
    }
  }

  /**
   * The manual scale is 0 again, 1 hard, 2 good, 3 easy.
   */
  private void onRateAgain(View v) {
    submitRating(0);
  }

  private void onRateHard(View v) {
    submitRating(1);
  }

  private void onRateGood(View v) {
    submitRating(2);
  }

  private void onRateEasy(View v) {
    submitRating(3);
  }

  /**
   * The auto buttons send the same values as again (0) and good (2).
   */
  private void onAutoForgot(View v) {
    submitRating(0);
  }

  private void onAutoGot(View v) {
    submitRating(2);
  }

  private void onDoneAgainClick(View v) {
    finish();
  }

  private void submitRating(int rating) {
    if (cards.isEmpty() || submitting) {
      return;
    }
    ReviewCard card = cards.get(currentIndex);
    // Set before the request is sent; it is cleared again in both onNext and onError.
    submitting = true;
    String userId = AppPreferences.getInstance().getStringOrDefault("user_id", "");

    Map<String, Object> params = new LinkedHashMap<>();
    params.put("userId", userId);
    params.put("cardId", card.cardId);
    params.put("rating", rating);
    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(params));

    AiServiceProvider.getAiService().cardsReview(body)
      .compose(RxSchedulers.<AiResp>ioToMain())
      .subscribe(new Observer<AiResp>() {
        @Override
        public void onSubscribe(Disposable d) {
          addDisposables(d);
        }

        @Override
        public void onNext(AiResp resp) {
          submitting = false;
          // On failure currentIndex is left unchanged, so the same card stays on screen and can be
          // rated again.
          if (resp == null || resp.code != 0) {
            Toast.makeText(ReviewCardsActivity.this, resp == null || resp.msg == null ? getString(R.string.copy_java_review_cards_activity_010) : resp.msg, Toast.LENGTH_LONG).show();
            return;
          }
          // Advances or finishes. With 3 cards, a success at index 2 fails the check 3 < 3, so
          // showFinished(3) runs.
          if (currentIndex + 1 < cards.size()) {
            currentIndex++;
            showCard();
          } else {
            showFinished(cards.size());
          }
        }

        @Override
        public void onError(Throwable e) {
          // The card stays on screen after a network error, so the user can retry the rating.
          submitting = false;
          Toast.makeText(ReviewCardsActivity.this, getString(R.string.copy_java_review_cards_activity_005) + (e.getMessage() == null ? getString(R.string.copy_java_review_cards_activity_006) : e.getMessage()), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onComplete() {
        }
      });
  }

  /**
   * Plain holder for one due card. After loading, title and content are never null; batchName may
   * be null or empty, and showCard then hides the batch label.
   */
  private static class ReviewCard {
    String cardId;
    String batchName;
    String title;
    String content;
  }
}
