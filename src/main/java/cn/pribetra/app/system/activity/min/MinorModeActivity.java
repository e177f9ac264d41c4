/*
 * Binds each control straight to a MinorModeManager setting: every widget is first set from the
 * stored value and only then given a listener that writes changes back, so restoring the screen
 * writes nothing. Nothing here is sent over the network.
 */
package cn.pribetra.app.system.activity.min;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetra.app.R;
import cn.pribetra.app.system.activity.base.BaseActivity;
import cn.pribetra.app.uilts.MinorModeManager;

/**
 * 青少年模式设置：开关、每日时长上限（30/60/120 分钟）、夜间模式、4 位解锁密码，均存本地（MinorModeManager）。
 */
public class MinorModeActivity extends BaseActivity {
    /**
     * Button order must match MinorModeManager.limitOptions, since both are indexed by the same i:
     * button 1 shows and saves limitOptions[1].
     */
    private static final int[] LIMIT_BUTTONS = {R.id.rb_limit_30, R.id.rb_limit_60, R.id.rb_limit_120};

    @Override
    public String getActivityTitle() {
        return getString(R.string.minor_mode_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_minor_mode;
    }

    @Override
    protected void initUiAndListener() {
        ((TextView) findViewById(R.id.tv_title)).setText(getActivityTitle());
        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        Switch swMinor = findViewById(R.id.sw_minor_mode);
        swMinor.setChecked(MinorModeManager.isMinorModeOn(this));
        swMinor.setOnCheckedChangeListener((b, on) -> MinorModeManager.setMinorModeOn(this, on));

        RadioGroup rgLimit = findViewById(R.id.rg_limit);
        int limit = MinorModeManager.getLimitMinutes(this);
        for (int i = 0; i < LIMIT_BUTTONS.length; i++) {
            RadioButton rb = findViewById(LIMIT_BUTTONS[i]);
            rb.setText(getString(R.string.minor_mode_limit_fmt, MinorModeManager.limitOptions[i]));
            // A stored limit that matches no option leaves all three buttons unchecked.
            if (MinorModeManager.limitOptions[i] == limit) rb.setChecked(true);
        }
        // The group listener is attached after the loop, so the initial setChecked call does not
        // save anything.
        rgLimit.setOnCheckedChangeListener((g, id) -> {
            for (int i = 0; i < LIMIT_BUTTONS.length; i++) {
                // The checked id is mapped back to its index by a linear scan; an id not in
                // LIMIT_BUTTONS saves nothing.
                if (LIMIT_BUTTONS[i] == id) MinorModeManager.setLimitMinutes(this, MinorModeManager.limitOptions[i]);
            }
        });

        Switch swNight = findViewById(R.id.sw_night_mode);
        swNight.setChecked(MinorModeManager.isNightModeOn(this));
        swNight.setOnCheckedChangeListener((b, on) -> MinorModeManager.setNightModeOn(this, on));

        final EditText etPasscode = findViewById(R.id.et_passcode);
        findViewById(R.id.tv_passcode_save).setOnClickListener(v -> {
            String code = etPasscode.getText().toString().trim();
            // Exactly four digits after trimming: 0420 passes, while 123 or 12a4 is rejected and
            // nothing is stored.
            if (!code.matches("\\d{4}")) {
                Toast.makeText(this, getString(R.string.minor_mode_passcode_invalid), Toast.LENGTH_SHORT).show();
                return;
            }
            MinorModeManager.setPasscode(this, code);
            Toast.makeText(this, getString(R.string.minor_mode_passcode_saved), Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    protected void net() {
    }
}
