/*
 * Read-only contact details: a phone field and a wx field.
 */
package cn.pribetra.app.entity.min;

import java.io.Serializable;

public class CustomerService implements Serializable {
    private String phone;
    private String wx;

    public String getPhone() {
        return phone;
    }

    public String getWx() {
        return wx;
    }
}
