/*
 * Empty Serializable type with no fields, accessors or behaviour.
 */
package cn.pribetra.app.entity.min;

import java.io.Serializable;

public class NewsDetailBean implements Serializable {
}
