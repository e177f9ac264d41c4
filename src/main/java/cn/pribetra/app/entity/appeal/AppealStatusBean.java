/*
 * Carries the result of an appeal status check: an int code that is compared with the R_*
 * constants, display texts and nullable extras, plus two helpers that test the code.
 */
package cn.pribetra.app.entity.appeal;

public class AppealStatusBean {
    public static final int R_OK         = 0;   // 通过
    public static final int R_REJECT     = 1;   // 驳回
    public static final int R_RATE_LIMIT = 2;   // 提交过于频繁
    public static final int R_NO_PHONE   = 3;   // 未绑定手机

    public int code;          // 见上 R_* 常量
    public String reason;
    public String msg;        // 展示文案
    public String maskedPhone;// 脱敏手机号
    public String howto;      // 操作引导文案
    public Integer smsLeftToday; // 当日短信剩余额度
    public Long releasedUntil;
    public Boolean released;
    public Boolean degraded;
    /** 申诉单号 */
    public String ticketNo;

    /** 是否未绑定手机（code==R_NO_PHONE）。 */
    public boolean isNoBoundPhone() {
        return code == R_NO_PHONE;
    }

    /** 是否通过（code==R_OK）。 */
    public boolean isOk() {
        // A new instance has code 0, so it reports OK until code is assigned.
        return code == R_OK;
    }
}
