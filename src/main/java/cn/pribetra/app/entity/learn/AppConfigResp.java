/*
 * Holds a configuration response as a map from string keys to string values plus an integer
 * version, with only plain getters and setters.
 */
package cn.pribetra.app.entity.learn;

import java.util.Map;

public class AppConfigResp {

    /** 配置项 key → 值 */
    private Map<String, String> configs;

    /** 配置版本号 */
    private int version;

    public Map<String, String> getConfigs() { return configs; }

    public int getVersion() { return version; }

    public void setConfigs(Map<String, String> configs) { this.configs = configs; }

    public void setVersion(int version) { this.version = version; }
}
