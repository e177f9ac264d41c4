package cn.pribetra.app.system.activity.info;

/**
 * 会员设置：与设置页打开的 MemberSettingActivity 是同一页，"我的"页以此名打开。
 */
public class MemberSettingV8Activity extends MemberSettingActivity {
}
