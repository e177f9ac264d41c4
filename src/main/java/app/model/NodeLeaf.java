/*
 * Declares an empty subclass of the raw NodeBase type, adding no members.
 */
package app.model;

public class NodeLeaf extends NodeBase {}
