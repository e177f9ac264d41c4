package cn.pribetra.app.system.activity.info;

/**
 * 等级成长页：即等级履历（MemberGrowthLogActivity），"我的"页的成长入口以此名打开。
 */
public class MemberGrowthV8Activity extends MemberGrowthLogActivity {
}
