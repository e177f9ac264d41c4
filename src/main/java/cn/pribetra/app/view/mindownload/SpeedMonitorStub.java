/*
 * Declares no members; VideoLoadDownBean keeps a transient reference to one.
 */
package cn.pribetra.app.view.mindownload;

public class SpeedMonitorStub {
}
