package util;

import java.util.Arrays;

/**
 * A resizable growable array of longs.
 */
public final class LongArray {
  private int size;
  private long[] values;

  /**
   * Creates a long array with an initial capacity of 32.
   */
  public LongArray() {
    this(32);
  }

  /**
   * Creates a long array with a specified initial capacity.
   *
   * @param initialCapacity The initial capacity.
   */
  public LongArray(int initialCapacity) {
    // Capacity must start above zero, because doubling zero still gives zero.
    values = new long[initialCapacity];
  }

  /**
   * Appends a value.
   *
   * @param value The value to append.
   */
  public void add(long value) {
    if (size == values.length) {
      // Capacity doubles when full, for example 32 → 64 → 128.
      values = Arrays.copyOf(values, size * 2);
    }
    values[size++] = value;
  }

  /**
   * Returns the value at the specified index.
   *
   * @param index The index.
   * @return The value.
   */
  public long get(int index) {
    // The bound is size, not capacity, so unused slots past size cannot be read.
    if (index < 0 || index >= size) {
      throw new IndexOutOfBoundsException("Invalid index " + index + ", size is " + size);
    }
    return values[index];
  }

  /**
   * Returns the current size of the array.
   */
  public int size() {
    return size;
  }

  /**
   * Returns a new array containing the elements in this one.
   */
  public long[] toArray() {
    // Returns a copy trimmed to size, so later adds do not affect it.
    return Arrays.copyOf(values, size);
  }
}
