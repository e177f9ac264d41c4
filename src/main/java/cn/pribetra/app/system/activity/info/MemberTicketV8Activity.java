package cn.pribetra.app.system.activity.info;

import cn.pribetra.app.system.activity.perm.CouponListActivity;

/**
 * 我的卡券：即券列表（CouponListActivity），"我的"页与支付成功页以此名打开。
 */
public class MemberTicketV8Activity extends CouponListActivity {
}
