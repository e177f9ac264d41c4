/*
 * Holds one mutable public field, the text circled again, and no logic.
 */
package cn.pribetra.app.view.explain.model;

/**
 * A later circling of something already explained: the text it circles again.
 */
public class Recircle {
    public String target;
}
