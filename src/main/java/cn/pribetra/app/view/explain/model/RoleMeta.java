/*
 * A plain data holder with one public label string and no behaviour.
 */
package cn.pribetra.app.view.explain.model;

/**
 * How a reading role is shown: the label next to the title while its sentences are read.
 */
public class RoleMeta {
    public String label;
}
