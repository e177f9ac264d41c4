/*
 * Event carrying one int status, which stays 0 unless it is filled reflectively.
 */
package cn.pribetra.app.entity.evenbus;

import java.io.Serializable;

public class ManagementRam implements Serializable {
    private int status;

    public int getStatus() {
        return status;
    }
}
