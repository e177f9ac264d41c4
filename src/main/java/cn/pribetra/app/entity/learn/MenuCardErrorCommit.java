/*
 * Empty Serializable type with no fields, accessors or behaviour.
 */
package cn.pribetra.app.entity.learn;

import java.io.Serializable;

public class MenuCardErrorCommit implements Serializable {
}
