package cn.pribetra.app.system.activity.base;

/**
 * Base of the member pages (MemberOpenV9Activity, MemberRightDetailActivity): the themed
 * AppCompat host under the name those pages extend.
 */
public class AppContext extends ThemedAppCompatActivity {
}
