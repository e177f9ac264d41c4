/*
 * Every team action goes through load, which runs the request and rewrites one status line from
 * the returned team. getMyTeam runs on open, and join or create run from the buttons. Both buttons
 * read the same text field, using it as the invite code for join and as the team name for create.
 * Requests are held in a CompositeDisposable that is cleared in onDestroy.
 */
package cn.pribetra.app.system.activity.learn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pribetra.app.R;
import cn.pribetra.app.entity.base.Data;
import cn.pribetra.app.entity.team.TeamBean;
import cn.pribetra.app.system.activity.base.ThemedActivity;
import cn.pribetra.app.uilts.AppPreferences;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import network.ApiClients;
import network.DataObserver;
import network.RxSchedulers;

/**
 * Study team: whether the user is in a team; if not, create one with a name or join one by its
 * invite code.
 */
public class TeamActivity extends ThemedActivity {
    /** Team type sent when creating: an ordinary study team. */
    static final int TEAM_TYPE = 1;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private TextView stateText;
    private EditText input;
    private String userId;
    private String nickName;

    public static void start(Context context) {
        context.startActivity(new Intent(context, TeamActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = AppPreferences.getInstance().getStringOrEmpty("user_id");
        // A missing nickname is sent as an empty string.
        nickName = AppPreferences.getInstance().getStringOrDefault("user_nickname", "");
        LinearLayout column = ScreenViews.page(this, R.string.team_title);
        // Shows the no-team text until the first answer arrives.
        stateText = ScreenViews.text(column, getString(R.string.team_none));
        input = new EditText(this);
        input.setHint(R.string.team_input_hint);
        column.addView(input);
        // The field is trimmed and sent as typed, possibly empty; nothing is checked here before
        // the request.
        ScreenViews.button(column, getString(R.string.team_join), v ->
                load(ApiClients.getIpService().joinTeamByCode(userId, nickName, input.getText().toString().trim())));
        ScreenViews.button(column, getString(R.string.team_create), v ->
                load(ApiClients.getIpService().createTeam(userId, nickName, input.getText().toString().trim(), TEAM_TYPE)));
        load(ApiClients.getIpService().getMyTeam(userId));
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    /**
     * Accepts any request that answers with a team, so the three calls share one result handler.
     */
    private void load(Observable<Data<TeamBean>> request) {
        request.compose(RxSchedulers.ioToMain()).subscribe(new DataObserver<TeamBean>() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            @Override
            public void onSuccess(TeamBean team) {
                // A null team means the user is in no team; any team shows the in-team text,
                // without its name.
                stateText.setText(team == null ? R.string.team_none : R.string.team_in);
            }
        });
    }
}
