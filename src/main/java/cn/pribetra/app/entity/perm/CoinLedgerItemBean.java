/*
 * Describes one coin ledger entry that may arrive with camelCase or snake_case field names. Its
 * getters merge these variants by returning the first non-blank one in a fixed order. Amount falls
 * back from amount to changeAmount. isEarn decides the direction from direction, then type, then
 * the sign of the amount.
 */
package cn.pribetra.app.entity.perm;

public class CoinLedgerItemBean {
    public static final String TYPE_SPEND = "spend";
    public static final String TYPE_EARN = "earn";

    private long id;
    private String type;
    private String direction;
    private int amount;
    private Integer changeAmount;
    private Integer balance;
    private String remark;
    private String title;
    private String name;
    private String source;
    private String sourceType;
    private String source_type;
    private String bizType;
    private String biz_type;
    private String channel;
    private String refId;
    private String ref_id;
    private String taskCode;
    private String task_code;
    private String sceneCode;
    private String scene_code;
    private String createTime;
    private String createdAt;
    private String created_at;

    /**
     * Skips null and whitespace-only values but returns the chosen value untrimmed. It gives null
     * if nothing qualifies or the array itself is null.
     */
    private static String first(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /**
     * A non-zero amount wins. An amount of exactly 0 is treated as unset and falls through to
     * changeAmount, or 0 when that is null.
     */
    public int getAmount() {
        if (amount != 0) {
            return amount;
        }
        return changeAmount == null ? 0 : changeAmount;
    }

    /**
     * For example, -30 becomes 30. For Integer.MIN_VALUE the negation overflows and the result
     * stays negative.
     */
    public int absAmount() {
        int value = getAmount();
        return value < 0 ? -value : value;
    }

    public Integer getBalance() {
        return balance;
    }

    public String getCreatedAt() {
        // Checks createdAt, then created_at, then createTime.
        return first(createdAt, created_at, createTime);
    }

    public long getId() {
        return id;
    }

    public String getRefId() {
        return first(refId, ref_id);
    }

    public String getRemark() {
        return first(remark, title, name);
    }

    public String getSceneCode() {
        return first(sceneCode, scene_code);
    }

    public String getSource() {
        // The snake_case source_type is checked before sourceType, while biz_type is checked
        // before bizType.
        return first(source, source_type, sourceType, biz_type, bizType, channel);
    }

    public String getTaskCode() {
        return first(taskCode, task_code);
    }

    public String getType() {
        return type;
    }

    /**
     * A non-blank direction decides alone, and any value other than "earn" counts as spend.
     * Otherwise type is used, but only when it is "earn" or "spend".
     */
    public boolean isEarn() {
        String value = direction;
        if (value == null || value.trim().isEmpty()) {
            value = type;
            if (value == null || value.trim().isEmpty()
                    || !TYPE_EARN.equalsIgnoreCase(value.trim()) && !TYPE_SPEND.equalsIgnoreCase(value.trim())) {
                // Neither field was usable, so the sign of the amount decides. For example, type
                // "reward" with amount -5 gives false, and amount 0 counts as earn.
                return getAmount() >= 0;
            }
        }
        return TYPE_EARN.equalsIgnoreCase(value.trim());
    }

    /**
     * The setters write only the camelCase fields, so the snake_case variants stay as they were
     * when the object was built.
     */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setBalance(Integer balance) {
        this.balance = balance;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTaskCode(String taskCode) {
        this.taskCode = taskCode;
    }

    public void setType(String type) {
        this.type = type;
    }
}
