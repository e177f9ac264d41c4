/*
 * Keeps an ordered child list and pushes sizing, layout and solver registration from a container
 * down through its subtree. setSize and addToSystem recurse into every child. updateLayout lays
 * out direct children except RootContainer ones, and updateAll repeats the pass inside nested
 * containers. addChild and removeChild keep each child's parent link in step with the list.
 */
package app.layout;

import java.util.ArrayList;

public class WidgetContainer extends Widget {
  protected ArrayList<Widget> children = new ArrayList<>();

  @Override
  public void updateLayout() {
    super.updateLayout();
    if (children == null) {
      return;
    }
    int count = children.size();
    for (int i = 0; i < count; i++) {
      Widget widget = children.get(i);
      widget.setSize(getDrawX(), getDrawY());
      // RootContainer children still get their size here but no layout pass.
      if (!(widget instanceof RootContainer)) {
        widget.updateLayout();
      }
    }
  }

  public void addChild(Widget view) {
    // The child is appended before it is detached, so re-adding a child that is already here moves
    // it to the end: remove drops the older, first entry, and the parent is then set back to this.
    children.add(view);
    if (view.getParent() != null) {
      WidgetContainer container = (WidgetContainer) view.getParent();
      container.removeChild(view);
    }
    view.setParent(this);
  }

  /**
   * Walks the whole parent chain and keeps the last RootContainer it meets, so the outermost one
   * wins; the result is null when neither this nor any ancestor is one.
   */
  public RootContainer findRootContainer() {
    Widget parent = getParent();
    RootContainer rootContainer = null;
    if (this instanceof RootContainer) {
      rootContainer = (RootContainer) this;
    }
    while (parent != null) {
      Widget next = parent.getParent();
      if (parent instanceof RootContainer) {
        rootContainer = (RootContainer) parent;
      }
      parent = next;
    }
    return rootContainer;
  }

  public void updateAll() {
    updateLayout();
    if (children == null) {
      return;
    }
    int count = children.size();
    for (int i = 0; i < count; i++) {
      Widget widget = children.get(i);
      if (widget instanceof WidgetContainer) {
        WidgetContainer container = ((WidgetContainer) widget);
        container.updateAll();
      }
    }
  }

  public void removeChild(Widget widget) {
    children.remove(widget);
    widget.setParent(null);
  }

  public void removeAllChildren() {
    children.clear();
  }


  @Override
  public void reset() {
    children.clear();
    super.reset();
  }

  @Override
  public void addToSystem(androidx.constraintlayout.solver.c_2 system) {
    super.addToSystem(system);
    int count = children.size();
    for (int i = 0; i < count; i++) {
      Widget child = children.get(i);
      child.addToSystem(system);
    }
  }

  @Override
  public void setSize(int width, int height) {
    super.setSize(width, height);
    int count = children.size();
    for (int i = 0; i < count; i++) {
      Widget child = children.get(i);
      child.setSize(getDrawWidth(), getDrawHeight());
    }
  }
}
