package cn.pribetra.app.system.activity.info;

import cn.pribetra.app.system.activity.login.ChooseSubjectActivity;

/**
 * 会员宫格的科目选择：即科目选择页（ChooseSubjectActivity），会员宫格页点科目名以此名打开。
 */
public class MemberSubjectActivity extends ChooseSubjectActivity {
}
