/*
 * Snapshots a widget's origin, size and the connection of each ConstraintWidget it lists, so they
 * can be written back with restore or re-read with capture. AnchorState keeps one connection per
 * item and finds the live item again by id inside a container. The set of tracked items is fixed
 * when the snapshot is built, and capture refreshes only those items.
 */
package app.layout;

import java.util.ArrayList;

public class WidgetState {

  private ArrayList<AnchorState> widgets = new ArrayList<>();
  private int originX;
  private int originY;
  private int width;
  private int height;

  public WidgetState(Widget widget) {
    originX = widget.getOriginX();
    originY = widget.getOriginY();
    width = widget.getWidth();
    height = widget.getHeight();
    ArrayList<ConstraintWidget> list = widget.getWidgets();
    int count = list.size();
    for (int i = 0; i < count; i++) {
      ConstraintWidget component = list.get(i);
      AnchorState state = new AnchorState(component);
      widgets.add(state);
    }
  }

  public void restore(Widget widget) {
    widget.setOriginX(originX);
    widget.setOriginY(originY);
    widget.setWidth(width);
    widget.setHeight(height);
    int count = widgets.size();
    for (int i = 0; i < count; i++) {
      // Each saved connection is reapplied to the item found by id inside the given widget, not to
      // the object captured earlier.
      widgets.get(i).connect(widget);
    }
  }

  public void capture(Widget widget) {
    originX = widget.getOriginX();
    originY = widget.getOriginY();
    width = widget.getWidth();
    height = widget.getHeight();

    int count = widgets.size();
    for (int i = 0; i < count; i++) {
      widgets.get(i).refresh(widget);
    }
  }

  static class AnchorState {
    private ConstraintWidget widget;
    private ConstraintWidget target;
    private int margin;
    private ConstraintWidget.ConnectionStrength strength;
    private int offset;

    public AnchorState(ConstraintWidget widget) {
      this.widget = widget;
      target = widget.getTarget();
      margin = widget.getMargin();
      strength = widget.getStrength();
      offset = widget.getOffset();
    }

    public void connect(Widget container) {
      ConstraintWidget found = container.findWidget(widget.getId());
      found.connect(target, margin, strength, offset);
    }

    public void refresh(Widget container) {
      ConstraintWidget found = container.findWidget(widget.getId());

      // When the id is no longer found, the connection resets to no target, zero margin and
      // offset, and STRONG strength. The old item is kept, so its id can still be looked up by
      // later refreshes.
      if (found != null) {
        widget = found;
        target = widget.getTarget();
        margin = widget.getMargin();
        strength = widget.getStrength();
        offset = widget.getOffset();
      }
      else {
        target = null;
        margin = 0;
        strength = ConstraintWidget.ConnectionStrength.STRONG;
        offset = 0;
      }
    }
  }
}
