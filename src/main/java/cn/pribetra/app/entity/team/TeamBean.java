/*
 * Empty Serializable type with no fields, accessors or behaviour.
 */
package cn.pribetra.app.entity.team;

import java.io.Serializable;

public class TeamBean implements Serializable {
}
