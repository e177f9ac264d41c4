package cn.pribetra.app.entity.base;

import com.google.gson.annotations.SerializedName;

/**
 * The server's response envelope: code 0 is success, msg the message, data (or value) the payload.
 */
public class Data<T> {
    public int code;
    public String msg;
    @SerializedName(value = "data", alternate = {"value"})
    public T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getValue() {
        return data;
    }
}
