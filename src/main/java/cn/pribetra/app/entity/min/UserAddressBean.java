/*
 * Read-only delivery address: area, consignee, detail address, phone, id and a default marker.
 */
package cn.pribetra.app.entity.min;

import java.io.Serializable;

public class UserAddressBean implements Serializable {
    private String area;
    private String consignee;
    private String detailAddress;
    private String id;
    /**
     * isDefault is an int, not a boolean, and this class gives its values no meaning.
     */
    private int isDefault;
    private String phone;

    public String getArea() {
        return area;
    }

    public String getConsignee() {
        return consignee;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public String getId() {
        return id;
    }

    public int getIsDefault() {
        return isDefault;
    }

    public String getPhone() {
        return phone;
    }
}
