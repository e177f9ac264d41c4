/*
 * Holds used and free size strings, fixed at construction since the class has no setters.
 */
package cn.pribetra.app.entity.evenbus;

public class SDSize {
    private String used;
    private String free;

    public SDSize(String used, String free) {
        this.used = used;
        this.free = free;
    }

    public String getFree() {
        return free;
    }

    public String getUsed() {
        return used;
    }
}
