/*
 * A comment-input overlay with a text field, an emoji panel, a send button and a dimmed backdrop;
 * its views are bound by ButterKnife after its layout is inflated. The emoji button switches
 * between the soft keyboard and the emoji panel. A keyboard listener hides the panel whenever the
 * keyboard appears, so only one of them is open at a time. Send is passed to the listener set with
 * setOnMyClickListener, while cancel and the backdrop hide the overlay.
 */
package cn.pribetra.app.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import cn.pribetra.app.R;
import cn.pribetra.app.minterface.OnMyClickListener;
import cn.pribetra.app.uilts.SystemUtils;

public class WindowFalse extends FrameLayout {
    private OnMyClickListener clickListener;
    /**
     * The text length at which the delete key is blocked; it stays 0 until setLength is called.
     */
    private int length;

    private Unbinder unbinder;

    @BindView(R.id.comment_edit)
    EditText mCommentEdit;
    @BindView(R.id.emoji)
    EmojiPanel mEmoji;
    @BindView(R.id.send_tv)
    TextView mSendTv;
    @BindView(R.id.emoji_iv)
    ImageView mEmojiIv;

    public WindowFalse(Context context, AttributeSet attrs) {
        super(context,attrs);
        initView(context);
    }

    private void setupFocusable() {
        // A clickable overlay consumes touches so they do not reach views behind it.
        setClickable(true);
        setFocusable(true);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.window_false, this, true);
        // Binding must follow inflation so the annotated fields can find their views.
        unbinder = ButterKnife.bind(this);
        init(context);
    }

    private void init(Context context) {
        setupFocusable();
        setupListeners(context);
    }

    private void setupListeners(Context context) {
        // The context must be an Activity because the listener is registered on it; any other
        // context type throws ClassCastException.
        SystemUtils.addKeyboardListener((Activity) context, new SystemUtils.IKeyBoardVisibleListener() {
            @Override
            public void onSoftKeyBoardVisible(boolean visible, int heightDiff) {
                if (visible) {
                    // Resets the toggle icon so the next tap opens the emoji panel again.
                    mEmojiIv.setImageResource(R.mipmap.to_expression);
                    mEmoji.setVisibility(GONE);
                }
            }
        });

        mCommentEdit.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Swallows delete only when the text is exactly length characters long. With
                // length 5, "hello" keeps its characters. Six characters allow deleting one, after
                // which deletes are blocked again at 5.
                if (keyCode == KeyEvent.KEYCODE_DEL
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && mCommentEdit.getText().toString().length()
                        == length) {
                    return true;
                }
                return false;
            }
        });
    }

    public void showKeyboard() {
        SystemUtils.showKeyboard(mCommentEdit);
    }

    public void hideInput() {
        // Also hides the emoji panel, so the overlay reopens without it.
        setVisibility(GONE);
        mEmoji.setVisibility(GONE);
        SystemUtils.hideKeyboardFromView(mCommentEdit);
    }

    public EditText getEdit() {
        return mCommentEdit;
    }

    public String getEditText() {
        return mCommentEdit.getText().toString();
    }

    public int getLength() {
        return length;
    }

    public TextView getSendTv() {
        return mSendTv;
    }

    @OnClick({R.id.cancel_tv_news, R.id.emoji_iv, R.id.send_tv, R.id.translucent_view, R.id.see_more_tv,
            R.id.bar, R.id.reviews_news_tv})
    public void onClick(View view) {
        // The other bound ids have no case here; binding them still makes them clickable, so their
        // taps end here without any action.
        switch (view.getId()) {
            case R.id.cancel_tv_news:
            case R.id.translucent_view:
                hideInput();
                break;
            case R.id.emoji_iv:
                // The icon swap shows which mode the next tap will open.
                if (mEmoji.isShown()) {
                    mEmojiIv.setImageResource(R.mipmap.to_expression);
                    mEmoji.setVisibility(GONE);
                    SystemUtils.showKeyboard(mCommentEdit);
                } else {
                    mEmojiIv.setImageResource(R.mipmap.to_keyboard);
                    mEmoji.setVisibility(VISIBLE);
                    SystemUtils.hideKeyboardFromView(mCommentEdit);
                }
                break;
            case R.id.send_tv:
                if (clickListener != null) {
                    clickListener.click(view);
                }
                break;
        }
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setOnMyClickListener(OnMyClickListener listener) {
        this.clickListener = listener;
    }
}
