/*
 * Runs a button-driven calculator inside a dialog, keeping an immediate-execution state machine
 * rather than parsing an expression. Digits and the dot build inputBuffer. An operator folds the
 * buffer into accumulator with the previous pendingOp, and equals folds the last operand and ends
 * all nesting. Parentheses push accumulator and pendingOp onto valueStack and opStack and pop them
 * on close, while a single saved group lets ^ bind tighter than the operator before it. Other
 * operators apply left to right as pressed, and hasError blocks every key except C and close until
 * clearAll resets the state.
 */
package cn.pribetra.app.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.pribetra.app.R;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;

/**
 * 科学计算器：四则、括号、平方根、平方、幂、小数、角度制正弦/余弦/正切与圆周率。
 */
public class CalculatorDialog extends Dialog {
    /**
     * appendDigit stops adding digits once the buffer holds this many characters, dot included;
     * after 0. it accepts 14 more digits.
     */
    private static final int MAX_INPUT_LENGTH = 16;
    /**
     * Largest number of open parentheses; openGroup ignores presses once valueStack holds this
     * many saved levels.
     */
    private static final int MAX_DEPTH = 8;
    /**
     * Used as a MathContext precision, so it counts significant digits rather than places after
     * the point: 1 / 3 gives 0.333333333333 and pi shows as 3.14159265359.
     */
    private static final int DECIMAL_SCALE = 12;

    /**
     * Single-operand keys; applyUnaryFunction computes them in double precision and reads the trig
     * input as degrees.
     */
    private enum UnaryFunction {
        SQRT,
        SQUARE,
        SIN,
        COS,
        TAN
    }

    private TextView display;
    /**
     * Outer accumulator values saved by each open parenthesis, innermost last; its size is the
     * nesting depth that resolveGroup compares against.
     */
    private final ArrayList<BigDecimal> valueStack = new ArrayList<>();
    /**
     * Parallel to valueStack: the operator pending outside each open parenthesis, possibly null,
     * popped together with its value on close.
     */
    private final ArrayList<Character> opStack = new ArrayList<>();
    /**
     * Digits of the operand being typed, or a result placed here by equals, a closing parenthesis,
     * pi or a function so that it acts as the next operand.
     */
    private StringBuilder inputBuffer = new StringBuilder();
    /**
     * Left operand: the running result that pendingOp will combine with the next operand.
     */
    private BigDecimal accumulator = BigDecimal.ZERO;
    private Character pendingOp = null;
    /**
     * Set by saveGroup while a ^ chain waits to be folded back into the value before it, such as
     * the 2 + in 2 + 3 ^ 2.
     */
    private boolean hasPendingGroup = false;
    /**
     * True when the buffer holds a finished value rather than typing in progress; the next digit
     * or dot then replaces it and backspace is ignored.
     */
    private boolean startNewInput = true;
    /**
     * Sticky error flag; every key handler returns early while it is set, so only clearAll leaves
     * the error state.
     */
    private boolean hasError = false;
    /**
     * groupValue, groupOp and groupDepth hold the left side and operator saved before a ^ and the
     * nesting level where they were saved.
     */
    private BigDecimal groupValue = BigDecimal.ZERO;
    private Character groupOp = null;
    private int groupDepth = 0;

    /**
     * The layout must be set before findViewById; the final refreshDisplay shows the initial
     * accumulator, which formats as 0.
     */
    public CalculatorDialog(Context context) {
        super(context, R.style.choose_dialog_style);
        setContentView(R.layout.dialog_calculator);
        display = (TextView) findViewById(R.id.tv_calc_display);
        bindButtons();
        findViewById(R.id.tv_calc_close).setOnClickListener(this::onCloseClick);
        refreshDisplay();
    }

    private void bindButtons() {
        int[] digitIds = {
                R.id.btn_calc_0, R.id.btn_calc_1, R.id.btn_calc_2, R.id.btn_calc_3, R.id.btn_calc_4,
                R.id.btn_calc_5, R.id.btn_calc_6, R.id.btn_calc_7, R.id.btn_calc_8, R.id.btn_calc_9
        };
        // Array index i is the digit its button enters, and each lambda captures its own digit
        // string.
        for (int i = 0; i < digitIds.length; i++) {
            String digit = String.valueOf(i);
            findViewById(digitIds[i]).setOnClickListener(v -> onDigitClick(digit, v));
        }
        findViewById(R.id.btn_calc_dot).setOnClickListener(this::onDotClick);
        findViewById(R.id.btn_calc_c).setOnClickListener(this::onClearClick);
        findViewById(R.id.btn_calc_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.btn_calc_add).setOnClickListener(this::onAddClick);
        findViewById(R.id.btn_calc_sub).setOnClickListener(this::onSubClick);
        findViewById(R.id.btn_calc_mul).setOnClickListener(this::onMulClick);
        findViewById(R.id.btn_calc_div).setOnClickListener(this::onDivClick);
        findViewById(R.id.btn_calc_eq).setOnClickListener(this::onEqualsClick);
        findViewById(R.id.btn_calc_sqrt).setOnClickListener(this::onSqrtClick);
        findViewById(R.id.btn_calc_sq).setOnClickListener(this::onSquareClick);
        findViewById(R.id.btn_calc_sin).setOnClickListener(this::onSinClick);
        findViewById(R.id.btn_calc_cos).setOnClickListener(this::onCosClick);
        findViewById(R.id.btn_calc_tan).setOnClickListener(this::onTanClick);
        findViewById(R.id.btn_calc_pi).setOnClickListener(this::onPiClick);
        findViewById(R.id.btn_calc_pow).setOnClickListener(this::onPowClick);
        findViewById(R.id.btn_calc_lparen).setOnClickListener(this::onOpenParenClick);
        findViewById(R.id.btn_calc_rparen).setOnClickListener(this::onCloseParenClick);
    }

    private void onDigitClick(String digit, View view) {
        appendDigit(digit);
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onDotClick(View view) {
        appendDot();
    }

    private void onBackClick(View view) {
        backspace();
    }

    private void onClearClick(View view) {
        clearAll();
    }

    private void onSqrtClick(View view) {
        applyUnaryFunction(UnaryFunction.SQRT);
    }

    private void onSquareClick(View view) {
        applyUnaryFunction(UnaryFunction.SQUARE);
    }

    private void onSinClick(View view) {
        applyUnaryFunction(UnaryFunction.SIN);
    }

    private void onCosClick(View view) {
        applyUnaryFunction(UnaryFunction.COS);
    }

    private void onTanClick(View view) {
        applyUnaryFunction(UnaryFunction.TAN);
    }

    private void onPiClick(View view) {
        inputPi();
    }

    private void onPowClick(View view) {
        applyOperator('^');
    }

    private void onOpenParenClick(View view) {
        openGroup();
    }

    private void onCloseParenClick(View view) {
        closeGroup();
    }

    private void onAddClick(View view) {
        applyOperator('+');
    }

    private void onSubClick(View view) {
        applyOperator('-');
    }

    private void onMulClick(View view) {
        applyOperator('*');
    }

    private void onDivClick(View view) {
        applyOperator('/');
    }

    private void onEqualsClick(View view) {
        evaluate();
    }

    private void backspace() {
        // Only text still being typed can be erased; a result, pi or function value shown with
        // startNewInput set stays intact.
        if (hasError || startNewInput || inputBuffer.length() == 0) {
            return;
        }
        inputBuffer.deleteCharAt(inputBuffer.length() - 1);
        refreshDisplay();
    }

    /**
     * Restores every field to its starting value, including the nesting stacks and the saved ^
     * group, and clears the error.
     */
    private void clearAll() {
        inputBuffer.setLength(0);
        accumulator = BigDecimal.ZERO;
        pendingOp = null;
        startNewInput = true;
        hasError = false;
        valueStack.clear();
        opStack.clear();
        hasPendingGroup = false;
        groupValue = BigDecimal.ZERO;
        groupOp = null;
        groupDepth = 0;
        refreshDisplay();
    }

    private void appendDigit(String digit) {
        if (hasError) {
            return;
        }
        // The first keystroke after an operator or result discards the old buffer instead of
        // appending to it.
        if (startNewInput) {
            inputBuffer.setLength(0);
            startNewInput = false;
        }
        // A 0 typed into an empty buffer is dropped, so 007 is entered as 7; a lone zero operand
        // still counts as 0 because currentInput maps an empty buffer to zero.
        if (inputBuffer.length() == 0 && "0".equals(digit)) {
            refreshDisplay();
            return;
        }
        if (inputBuffer.length() < MAX_INPUT_LENGTH) {
            inputBuffer.append(digit);
        }
        refreshDisplay();
    }

    private void appendDot() {
        if (hasError) {
            return;
        }
        if (startNewInput) {
            inputBuffer.setLength(0);
            startNewInput = false;
        }
        // At most one decimal point per operand; a second press only refreshes.
        if (inputBuffer.indexOf(".") >= 0) {
            refreshDisplay();
            return;
        }
        // A dot typed first becomes 0. so the buffer always starts with a digit.
        if (inputBuffer.length() == 0) {
            inputBuffer.append("0.");
        } else {
            inputBuffer.append(".");
        }
        refreshDisplay();
    }

    /**
     * Folds the finished operand into accumulator with the previous pendingOp, then records op as
     * the new pending operator, so 5 + 3 * 2 evaluates as 8 * 2 = 16.
     */
    private void applyOperator(char op) {
        if (hasError) {
            return;
        }
        // No new operand since the last operator or parenthesis: only the pending operator is
        // replaced, so + then * keeps the value and switches to *; at a fresh start the
        // accumulator becomes 0.
        if (startNewInput && inputBuffer.length() == 0) {
            if (pendingOp == null) {
                accumulator = currentInput();
            }
        } else {
            // A ^ after another operator starts a group: 2 + 3 ^ saves 2 and + and keeps 3 as the
            // base, so the power is computed before the addition.
            if (op == '^' && pendingOp != null && pendingOp != '^') {
                saveGroup();
                accumulator = currentInput();
            } else {
                accumulator = compute(accumulator, currentInput(), pendingOp);
                if (hasError) {
                    refreshDisplay();
                    return;
                }
                // Folds a finished ^ chain back into its saved left side once back at the nesting
                // level where it began.
                resolveGroup();
                if (hasError) {
                    return;
                }
            }
            startNewInput = true;
            inputBuffer.setLength(0);
        }
        pendingOp = op;
        refreshDisplay();
    }

    private void evaluate() {
        // Nothing to do when no operator is pending and nothing has been typed, such as = on a
        // fresh calculator.
        if (hasError || (pendingOp == null && inputBuffer.length() == 0)) {
            return;
        }
        accumulator = compute(accumulator, currentInput(), pendingOp);
        if (hasError) {
            refreshDisplay();
            return;
        }
        pendingOp = null;
        // Equals ends all nesting; values saved by any still-open parenthesis are discarded and
        // the innermost result stands.
        valueStack.clear();
        opStack.clear();
        // With the stacks now empty this resolves only a group saved at the outer level; the group
        // fields are reset right after either way.
        resolveGroup();
        if (hasError) {
            return;
        }
        hasPendingGroup = false;
        groupOp = null;
        groupDepth = 0;
        inputBuffer.setLength(0);
        // The result goes into the buffer with startNewInput set, so an operator next continues
        // from it while a digit starts over.
        inputBuffer.append(formatNumber(accumulator));
        startNewInput = true;
        refreshDisplay();
    }

    private void openGroup() {
        if (hasError) {
            return;
        }
        if (valueStack.size() >= MAX_DEPTH) {
            return;
        }
        // Saves the outer left side and operator, then starts the inner expression as if at a
        // fresh start.
        valueStack.add(accumulator);
        opStack.add(pendingOp);
        accumulator = BigDecimal.ZERO;
        pendingOp = null;
        inputBuffer.setLength(0);
        startNewInput = true;
        refreshDisplay();
    }

    private void closeGroup() {
        // A ) without a matching ( is ignored.
        if (hasError || valueStack.isEmpty()) {
            return;
        }
        // Finishes the inner expression and any ^ group begun inside it before the pop changes
        // valueStack's size.
        accumulator = compute(accumulator, currentInput(), pendingOp);
        if (hasError) {
            refreshDisplay();
            return;
        }
        pendingOp = null;
        resolveGroup();
        if (hasError) {
            return;
        }
        // The inner result moves into the buffer and the outer state is restored: in 2 * ( 3 + 4 )
        // this leaves 2 and * pending with 7 as operand, so = gives 14.
        int idx = valueStack.size() - 1;
        String displayValue = formatNumber(accumulator);
        accumulator = valueStack.remove(idx);
        pendingOp = opStack.remove(idx);
        inputBuffer.setLength(0);
        inputBuffer.append(displayValue);
        startNewInput = true;
        refreshDisplay();
    }

    private void inputPi() {
        if (hasError) {
            return;
        }
        inputBuffer.setLength(0);
        // Pi is rounded to 12 significant digits and placed as a finished operand, replacing
        // anything being typed.
        inputBuffer.append(formatDouble(Math.PI));
        startNewInput = true;
        refreshDisplay();
    }

    private void applyUnaryFunction(UnaryFunction function) {
        if (hasError) {
            return;
        }
        // Works on the typed or shown operand if there is one, otherwise on the accumulator; the
        // result replaces the buffer and leaves accumulator and pendingOp untouched.
        BigDecimal source = inputBuffer.length() > 0 ? currentInput() : accumulator;
        double value = source.doubleValue();
        double result;
        switch (function) {
            case SQRT:
                // A negative root is reported as an error rather than producing NaN.
                if (value < 0d) {
                    hasError = true;
                    refreshDisplay();
                    return;
                }
                result = Math.sqrt(value);
                break;
            case SQUARE:
                result = value * value;
                break;
            case SIN:
                // Input is in degrees: 30 then sin gives 0.49999999999999994, which formatDouble
                // rounds to 0.5.
                result = Math.sin(Math.toRadians(value));
                break;
            case COS:
                result = Math.cos(Math.toRadians(value));
                break;
            case TAN:
                result = Math.tan(Math.toRadians(value));
                break;
            default:
                return;
        }
        // Overflow or undefined results, such as squaring until the double overflows, set the
        // error state instead of showing a number.
        if (Double.isNaN(result) || Double.isInfinite(result)) {
            hasError = true;
        } else {
            inputBuffer.setLength(0);
            inputBuffer.append(formatDouble(result));
            startNewInput = true;
        }
        refreshDisplay();
    }

    private void resolveGroup() {
        // Acts only when a group is pending and the current depth equals the depth it was saved
        // at; inside a deeper parenthesis it waits.
        if (!hasPendingGroup || groupDepth != valueStack.size()) {
            return;
        }
        // The saved left side and operator take the finished ^ chain as right operand: 2 + 9 gives
        // 11 for 2 + 3 ^ 2.
        BigDecimal result = compute(groupValue, accumulator, groupOp);
        hasPendingGroup = false;
        groupOp = null;
        groupValue = BigDecimal.ZERO;
        // On failure the accumulator is left unchanged; the group is cleared either way.
        if (!hasError) {
            accumulator = result;
        }
    }

    private BigDecimal compute(BigDecimal left, BigDecimal right, Character op) {
        // A null operator means no left side is pending, so the right operand alone becomes the
        // result.
        if (op == null) {
            return right;
        }
        try {
            switch (op) {
                case '+':
                    return left.add(right);
                case '-':
                    return left.subtract(right);
                case '*':
                    return left.multiply(right);
                case '/':
                    // Division by zero is signalled through hasError; callers check the flag after
                    // each call and do not use the returned zero.
                    if (right.signum() == 0) {
                        hasError = true;
                        return BigDecimal.ZERO;
                    }
                    return left.divide(right, new MathContext(DECIMAL_SCALE));
                case '^':
                    // Powers go through double, so results outside double range or roots of
                    // negatives such as -8 ^ 0.5 become errors; the exact binary value is then
                    // rounded to 12 significant digits.
                    double pow = Math.pow(left.doubleValue(), right.doubleValue());
                    if (Double.isNaN(pow) || Double.isInfinite(pow)) {
                        hasError = true;
                        return BigDecimal.ZERO;
                    }
                    return new BigDecimal(pow).round(new MathContext(DECIMAL_SCALE));
                default:
                    return right;
            }
        } catch (Exception e) {
            hasError = true;
            return BigDecimal.ZERO;
        }
    }

    /**
     * Shows the error text, otherwise the buffer when it has content and the accumulator when it
     * is empty.
     */
    private void refreshDisplay() {
        if (hasError) {
            display.setText(R.string.copy_calc_error);
            return;
        }
        String text;
        if (inputBuffer.length() > 0) {
            text = inputBuffer.toString();
        } else {
            text = formatNumber(accumulator);
        }
        if (pendingOp != null && inputBuffer.length() == 0) {
            text = formatNumber(accumulator);
        }
        display.setText(text);
    }

    /**
     * An empty buffer counts as 0, and text BigDecimal cannot parse also yields 0.
     */
    private BigDecimal currentInput() {
        if (inputBuffer.length() == 0) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(inputBuffer.toString());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    private String formatNumber(BigDecimal value) {
        // Strips trailing zeros for display: 2.500 shows as 2.5, and 100, which strips to 1E+2
        // with scale -2, is set back to scale 0 so it prints as 100.
        BigDecimal stripped = value.stripTrailingZeros();
        if (stripped.scale() < 0) {
            stripped = stripped.setScale(0);
        }
        return stripped.toPlainString();
    }

    private String formatDouble(double value) {
        // new BigDecimal(double) keeps the exact binary value, so it is rounded to 12 significant
        // digits before formatting.
        BigDecimal bd = new BigDecimal(value).round(new MathContext(DECIMAL_SCALE));
        return formatNumber(bd);
    }

    /**
     * Records the current left side, its operator and the nesting depth as the pending group; a
     * later save overwrites an earlier one.
     */
    private void saveGroup() {
        hasPendingGroup = true;
        groupValue = accumulator;
        groupOp = pendingOp;
        groupDepth = valueStack.size();
    }
}
