/*
 * Declares an empty generic ModelBase subclass whose type parameter is bounded by NodeBase.
 */
package app.model;

public class NodeBase<T extends NodeBase> extends ModelBase {}
