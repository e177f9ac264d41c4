/*
 * Shows a static info page in one of two modes chosen by the intent's mode extra: "agreement"
 * builds four action rows and a note, and any other value builds a benefits list and a hook
 * section. Both pages are assembled in code from small builders (cards, section titles, dividers,
 * key-value rows and inflated rows) and appended to the body layout, page first and footer second.
 * Each agreement row carries an action code that onActionClick maps to an activity or a toast. The
 * row builders need the inflater, which onCreate creates before building anything.
 */
package cn.pribetra.app.system.activity.info;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.ThemedAppCompatActivity;

public class GridInfoActivity extends ThemedAppCompatActivity {

    /**
     * Defaults used when the intent has no value or an empty one; any mode other than "agreement"
     * yields the benefits page.
     */
    private String mode = "benefits";
    private String gridName = "";
    private String subjectCode = "7000";
    /**
     * Set at the start of onCreate; buildBenefitRow and buildKvRow depend on it.
     */
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_info);
        inflater = LayoutInflater.from(this);

        Intent intent = getIntent();
        if (intent != null) {
            String tmpMode = intent.getStringExtra("mode");
            if (!TextUtils.isEmpty(tmpMode)) {
                mode = tmpMode;
            }
            gridName = intent.getStringExtra("gridName");
            String tmpSubject = intent.getStringExtra("subjectCode");
            if (!TextUtils.isEmpty(tmpSubject)) {
                subjectCode = tmpSubject;
            }
        }

        TextView title = (TextView) findViewById(R.id.tv_title);
        TextView head = (TextView) findViewById(R.id.tv_head);
        TextView note = (TextView) findViewById(R.id.tv_note);
        LinearLayout body = (LinearLayout) findViewById(R.id.body);
        // This header block is shown only in agreement mode.
        View mhead = findViewById(R.id.b215_mhead);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View footer;
        if ("agreement".equals(mode)) {
            title.setText(R.string.copy_ginfo_title_agree);
            mhead.setVisibility(View.VISIBLE);
            head.setText(R.string.copy_parity215_agree_mhead);
            note.setText(R.string.copy_parity215_agree_mhead_right);
            body.addView(buildAgreementPage());
            footer = buildAgreementNote();
        } else {
            title.setText(R.string.copy_ginfo_title_benefits);
            mhead.setVisibility(View.GONE);
            body.addView(buildBenefitsPage());
            footer = buildHookSection();
        }
        body.addView(footer);
    }

    private View buildBenefitsPage() {
        // Five rows, all marked as included; the 8dp bottom padding separates this card from the
        // hook card that follows.
        LinearLayout card1 = buildCardLayout(0, dp(8));
        card1.addView(buildSectionTitle(R.string.copy_parity215_benefits_card1));
        card1.addView(buildDivider());
        card1.addView(buildKvRow(R.string.copy_ginfo_b1, true));
        card1.addView(buildKvRow(R.string.copy_ginfo_b2, true));
        card1.addView(buildKvRow(R.string.copy_ginfo_b3, true));
        card1.addView(buildKvRow(R.string.copy_parity215_benefits_b4a, true));
        card1.addView(buildKvRow(R.string.copy_parity215_benefits_b4b, true));
        return card1;
    }

    private View buildHookSection() {
        LinearLayout card2 = buildCardLayout(0, dp(16));
        card2.addView(buildSectionTitle(R.string.copy_parity215_benefits_card2));
        card2.addView(buildDivider());
        card2.addView(buildKvRow(R.string.copy_ginfo_e1, false));
        card2.addView(buildKvRow(R.string.copy_ginfo_e2, false));

        TextView hook = new TextView(this);
        hook.setText(R.string.copy_parity215_hook_bundle);
        hook.setTextColor(getResources().getColor(R.color.color_brand_deep));
        hook.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.ts_body_l));
        hook.setTypeface(hook.getTypeface(), Typeface.BOLD);
        hook.setGravity(Gravity.CENTER);
        hook.setBackgroundResource(R.drawable.bg_btn_shadow_ghost_v2);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(40));
        lp.topMargin = dp(12);
        hook.setLayoutParams(lp);
        hook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(GridInfoActivity.this,
                        getString(R.string.copy_ginfo_hook_todo),
                        Toast.LENGTH_SHORT).show();
            }
        });
        card2.addView(hook);
        return card2;
    }

    private View buildAgreementPage() {
        // Rows are separated by dividers; the codes 1 to 4 passed here decide what onActionClick
        // does on a tap.
        LinearLayout card = buildCardLayout(0, 0);
        card.addView(buildBenefitRow(R.string.copy_ginfo_ag_price,
                R.string.copy_ginfo_ag_price_sub,
                R.string.copy_ginfo_action_view, 1));
        card.addView(buildDivider());
        card.addView(buildBenefitRow(R.string.copy_ginfo_ag_vip,
                R.string.copy_ginfo_ag_vip_sub,
                R.string.copy_ginfo_action_view, 2));
        card.addView(buildDivider());
        card.addView(buildBenefitRow(R.string.copy_ginfo_ag_auto,
                R.string.copy_ginfo_ag_auto_sub,
                R.string.copy_ginfo_action_view, 3));
        card.addView(buildDivider());
        card.addView(buildBenefitRow(R.string.copy_ginfo_ag_invoice,
                R.string.copy_ginfo_ag_invoice_sub,
                R.string.copy_ginfo_action_apply, 4));
        return card;
    }

    private View buildAgreementNote() {
        TextView note = new TextView(this);
        note.setText(R.string.copy_parity217_agree_note);
        note.setTextColor(getResources().getColor(R.color.color_text_sub));
        note.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.ts_body_s));
        // Adds 4dp between lines on top of the normal spacing.
        note.setLineSpacing(dp(4), 1f);
        note.setBackgroundResource(R.drawable.bg_note_v2);
        note.setPadding(dp(12), dp(12), dp(12), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(16);
        note.setLayoutParams(lp);
        return note;
    }

    private View buildBenefitRow(int titleRes, int subRes, int actionRes, final int actionCode) {
        // Inflated with no parent, so the row's root layout_ attributes are not applied and the
        // card supplies default params when the row is added.
        View row = inflater.inflate(R.layout.item_b215_row, null, false);
        ImageView icon = (ImageView) row.findViewById(R.id.b215_ico);
        if (icon != null) {
            icon.setBackgroundResource(R.drawable.bg_chip_vip_soft_v2);
            int pad = dp(9);
            icon.setPadding(pad, pad, pad, pad);
            // The cast needs the icon's parent in item_b215_row to be a LinearLayout; a 40dp
            // square with 9dp padding leaves a 22dp image area.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) icon.getLayoutParams();
            lp.width = dp(40);
            lp.height = dp(40);
            icon.setLayoutParams(lp);
            icon.setImageResource(R.drawable.b215_ic_doc_v2);
            icon.setColorFilter(getResources().getColor(R.color.color_brand_deep));
        }
        ((TextView) row.findViewById(R.id.b215_t)).setText(titleRes);
        ((TextView) row.findViewById(R.id.b215_meta)).setText(subRes);
        TextView action = (TextView) row.findViewById(R.id.b215_action);
        action.setVisibility(View.VISIBLE);
        action.setText(actionRes);
        action.setTextColor(getResources().getColor(R.color.color_brand_deep));
        action.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.ts_body_s));
        // One listener serves both the action text and the whole row, so a tap anywhere runs the
        // same action; actionCode is final so the anonymous class can capture it.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClick(actionCode);
            }
        };
        action.setOnClickListener(listener);
        row.setOnClickListener(listener);
        return row;
    }

    private View buildKvRow(int labelRes, boolean included) {
        View row = inflater.inflate(R.layout.item_b215_kv, null, false);
        ((TextView) row.findViewById(R.id.b215_kv_label)).setText(labelRes);
        TextView value = (TextView) row.findViewById(R.id.b215_kv_value);
        // Included rows get the in mark in the ok color, and the rest get the out mark in the
        // danger color.
        value.setText(included ? R.string.copy_ginfo_mark_in : R.string.copy_ginfo_mark_out);
        value.setTextColor(getResources().getColor(included ? R.color.color_ok_deep : R.color.color_danger));
        return row;
    }

    private TextView buildSectionTitle(int titleRes) {
        TextView title = new TextView(this);
        title.setText(titleRes);
        title.setTextColor(getResources().getColor(R.color.color_text_strong));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.ts_module_m));
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setPadding(dp(16), dp(16), dp(16), dp(12));
        return title;
    }

    private View buildDivider() {
        View divider = new View(this);
        divider.setBackgroundColor(getResources().getColor(R.color.color_hairline));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        divider.setLayoutParams(lp);
        return divider;
    }

    private LinearLayout buildCardLayout(int topPad, int bottomPad) {
        // The card style is applied through the four-argument constructor (API 21 and later);
        // setPadding then replaces any padding the style set, leaving zero on both sides.
        LinearLayout card = new LinearLayout(this, null, 0, R.style.YhzjCard);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(0, topPad, 0, bottomPad);
        return card;
    }

    private void onActionClick(int actionCode) {
        String tip;
        // Code 1 opens the price note for this subject and code 2 tries the rules screen; codes 3,
        // 4 and any other value show a toast, with 4 using its own invoice text.
        if (actionCode == 4) {
            tip = getString(R.string.copy_ginfo_invoice_todo);
        } else if (actionCode == 1) {
            Intent intent = new Intent(this, SkuPriceNoteActivity.class);
            intent.putExtra("subjectCode", subjectCode);
            startActivity(intent);
            return;
        } else if (actionCode == 2) {
            // Opened by class name; falls back to a toast if it cannot be started.
            try {
                // Catching Throwable also covers an undeclared activity class, which startActivity
                // reports by throwing, so the user gets the toast instead.
                Intent oldIntent = new Intent();
                oldIntent.setClassName(this,
                        "cn.pribetra.app.system.activity.login.UserRulesWebActivity");
                startActivity(oldIntent);
                return;
            } catch (Throwable ignored) {
                tip = getString(R.string.copy_ginfo_view_todo);
            }
        } else {
            tip = getString(R.string.copy_ginfo_view_todo);
        }
        Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same dp-to-pixel rounding as in GridDetailActivity: 16 dp at density 3 gives 48.5, truncated
     * to 48.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }
}
