/*
 * Empty Serializable type with no fields, accessors or behaviour.
 */
package cn.pribetra.app.entity.pk;

import java.io.Serializable;

public class PkBean implements Serializable {
}
