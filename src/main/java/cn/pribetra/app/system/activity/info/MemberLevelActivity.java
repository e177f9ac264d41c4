package cn.pribetra.app.system.activity.info;

import cn.pribetra.app.system.activity.learn.LevelMapActivity;

/**
 * 会员等级页：即等级地图（成长值与各等级所需成长值），"我的"与个人资料页以此名打开。
 */
public class MemberLevelActivity extends LevelMapActivity {
}
