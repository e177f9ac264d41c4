/*
 * Enables a button only while the current text of every registered EditText contains a match for
 * the regex paired with it. Each added input gets this helper as its TextWatcher, so every edit
 * reruns check. check scans the inputs in order, stops at the first mismatch, sets the button's
 * enabled state and optional dimming, then reports the result to the listener.
 */
package cn.pribetra.app.uilts;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 输入联动：所有输入框都匹配各自的正则时按钮可用，否则不可用；每次判定后回调监听。
 */
public class TextInputHelper implements TextWatcher {

    public interface OnStateChangeListener {
        boolean onStateChange(boolean enabled);
    }

    private final View button;
    /** true 时不可用的按钮半透明 */
    private final boolean isAlpha;
    /**
     * Kept index-aligned with patterns: entry i of each list belongs to the same input, because
     * both are appended together.
     */
    private final List<EditText> inputs = new ArrayList<>();
    private final List<Pattern> patterns = new ArrayList<>();
    private OnStateChangeListener listener;

    public TextInputHelper(View button, boolean isAlpha) {
        this.button = button;
        this.isAlpha = isAlpha;
    }

    public void addEditText(EditText input, String regex) {
        // A null input is dropped before its regex is compiled, so nothing is added to either
        // list.
        if (input == null) return;
        inputs.add(input);
        patterns.add(Pattern.compile(regex));
        // Registering does not evaluate anything; call check, or apply, start or checkInputs, once
        // to set the initial button state.
        input.addTextChangedListener(this);
    }

    public void addInput(EditText input, String regex) {
        addEditText(input, regex);
    }

    public void bindInput(EditText input, String regex) {
        addEditText(input, regex);
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public void setOnStateChange(OnStateChangeListener listener) {
        setOnStateChangeListener(listener);
    }

    public void setInputStateListener(OnStateChangeListener listener) {
        setOnStateChangeListener(listener);
    }

    public void setColorListener(OnStateChangeListener listener) {
        setOnStateChangeListener(listener);
    }

    /** 立即按当前文字判定一次 */
    public void check() {
        // With no inputs registered the loop does nothing and the button ends up enabled.
        boolean enabled = true;
        for (int i = 0; i < inputs.size(); i++) {
            String text = inputs.get(i).getText().toString();
            // find, not matches: the text only has to contain a match, so an unanchored pattern
            // like \d passes on "a1"; use ^...$ to require the whole text.
            if (!patterns.get(i).matcher(text).find()) {
                enabled = false;
                break;
            }
        }
        if (button != null) {
            button.setEnabled(enabled);
            if (isAlpha) button.setAlpha(enabled ? 1f : 0.5f);
        }
        // Called on every check, even when the state is the same as last time.
        if (listener != null) listener.onStateChange(enabled);
    }

    public void apply() {
        check();
    }

    public void start() {
        check();
    }

    public void checkInputs() {
        check();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after an edit to any registered input, since they all share this one watcher.
        check();
    }
}
