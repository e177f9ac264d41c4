/*
 * Carries no data; only its class identifies the event to a receiver.
 */
package cn.pribetra.app.entity.evenbus;

import java.io.Serializable;

public class Refresh implements Serializable {
}
