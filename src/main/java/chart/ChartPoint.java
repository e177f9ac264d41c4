package chart;

/**
 * One point of a line chart: its label and value, plus the pixel position the chart view writes
 * back when it lays the point out.
 */
public class ChartPoint {
    private final String label;
    private final float value;
    private float x;
    private float y;

    public ChartPoint(String label, float value) {
        this.label = label;
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }
}
