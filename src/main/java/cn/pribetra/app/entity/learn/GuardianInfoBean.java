/*
 * Holds a user's guardian binding: whether one is bound, plus the guardian's phone, relation and
 * bind time as text. It has public fields and accessors.
 */
package cn.pribetra.app.entity.learn;

public class GuardianInfoBean {
    public String bindTime;
    /**
     * bound defaults to false, and the String fields default to null. Nothing here keeps them
     * consistent with each other.
     */
    public boolean bound;
    public String guardianPhone;
    public String relation;

    public String getBindTime() {
        return this.bindTime;
    }

    public String getGuardianPhone() {
        return this.guardianPhone;
    }

    public String getRelation() {
        return this.relation;
    }

    public boolean isBound() {
        return this.bound;
    }

    public void setBindTime(String bindTime) {
        this.bindTime = bindTime;
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }

    public void setGuardianPhone(String guardianPhone) {
        this.guardianPhone = guardianPhone;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }
}
