/*
 * Mutable TLS settings: certificate path and password, trust and verification flags, and the
 * protocol name. They are copied field by field through clone.
 */
package app.download;

public class TlsConfig implements Cloneable{
    /**
     * 证书路径
     */
    public String certPath;

    /**
     * 证书密码
     */
    public String certPassword;
    /**
     * 是否信任所有证书，默认不信任
     */
    public boolean trustAllCerts = false;

    /**
     * 是否验证主机名,默认不验证
     */
    public boolean verifyHost = false;

    /**
     * 设置TLS 协议，默认为TLS
     */
    public String protocol = "TLS";

    /**
     * 是否验证远程节点，默认验证
     */
    public boolean verifyPeer = true;

    @Override
    public TlsConfig clone() {
        TlsConfig o = null;
        try{
            // Object.clone copies every field. The String fields are immutable, so changes to the
            // copy do not affect the original.
            o = (TlsConfig)super.clone();
        }catch(CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
