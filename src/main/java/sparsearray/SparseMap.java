/*
 * Stores values under int keys in two parallel arrays sorted by key and searched through
 * ContainerHelpers.binarySearch, whose negative result is read as the complement of the insertion
 * point. delete only marks a slot with tombstone; get, put and delete work on the raw arrays and
 * treat marked slots as absent or reusable. size, keyAt, valueAt and indexOfKey compact first, so
 * their indexes count live entries only. Inserts shift later entries right and grow both arrays
 * when full, and append skips the search for keys above the current largest.
 */
package sparsearray;

import androidx.annotation.Nullable;

// int 键到对象的稀疏映射，键按升序保存，删除时先打标记再延迟压缩
public class SparseMap<E> implements Cloneable {

    private static final Object tombstone = new Object();   // 删除标记：表示该位置已被删除，等待压缩

    private boolean needsCompaction = false;                // 是否需要压缩（清理已删除的Tombstone）

    private int[] keys;                                     // 键数组：升序排列
    private Object[] values;                                // 值数组：与keys一一对应
    private int size;                                       // 已用槽位数（压缩前含删除标记）

    public SparseMap() {
        this(10); // 默认初始容量 10
    }

    public SparseMap(int initialCapacity) {
        // Zero uses the shared empty arrays, which the first insert replaces because size then
        // equals their length 0; other capacities are adjusted by idealIntArraySize.
        if (initialCapacity == 0) {
            // 初始化为空数组（避免空指针）
            keys = ContainerHelpers.EMPTY_INTS;
            values = ContainerHelpers.EMPTY_OBJECTS;
        } else {
            // 计算最优数组大小
            initialCapacity = ContainerHelpers.idealIntArraySize(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
        size = 0;
    }

    private void compact() {
        int n = size;
        int[] keys = this.keys;
        Object[] values = this.values;
        // One pass with a read index i and a write index o: live entries slide left in order and
        // each vacated value slot is nulled. Example: keys [1,3,7] with values [a,tombstone,c] and
        // size 3 become keys [1,7] with values [a,c] and size 2.
        int o = 0;
        for (int i = 0; i < n; i++) {
            Object val = values[i];
            if (val != tombstone) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }
                o++;
            }
        }
        needsCompaction = false;
        size = o;
    }

    public void append(int key, E value) {
        // A key not above the current largest goes through put, which keeps the order and replaces
        // an existing entry; for example, appending 4 to keys [2,5] inserts it between them.
        if (size != 0 && key <= keys[size - 1]) {
            put(key, value);
        } else {
            // Compacts only when the arrays are full, which may free a slot and avoid growing.
            if (needsCompaction && size >= keys.length) {
                compact();
            }

            int pos = size;
            if (pos >= keys.length) {
                // Grows to idealIntArraySize(pos + 1) and copies both old arrays across.
                int n = ContainerHelpers.idealIntArraySize(pos + 1);
                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];
                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);
                keys = nkeys;
                values = nvalues;
            }

            keys[pos] = key;
            values[pos] = value;
            size = pos + 1;
        }
    }

    public void clear() {
        int n = size;
        Object[] values = this.values;
        // Nulls the stored values so they can be collected; keys stay in place because size 0
        // hides them.
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }
        size = 0;
        needsCompaction = false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public SparseMap<E> clone() {
        SparseMap<E> clone = null;
        try {
            clone = (SparseMap<E>) super.clone();
            // The arrays are cloned so later puts and deletes stay separate, but the stored values
            // are shared; the static tombstone lets pending deletions carry over intact.
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new AssertionError(cnse);
        }
        return clone;
    }

    public void delete(int key) {
        int i = ContainerHelpers.binarySearch(keys, size, key);

        // Deleting an absent or already deleted key changes nothing, and a marked slot still
        // counts in size until compaction.
        if (i >= 0) {
            if (values[i] != tombstone) {
                values[i] = tombstone;
                needsCompaction = true;
            }
        }
    }

    @Nullable
    public E get(int key) {
        return get(key, null);
    }

    public E get(int key, E valueIfKeyNotFound) {
        int i = ContainerHelpers.binarySearch(keys, size, key);

        // A tombstoned slot answers like a missing key.
        if (i < 0 || values[i] == tombstone) {
            return valueIfKeyNotFound;
        } else {
            return (E) values[i];
        }
    }

    public int indexOfKey(int key) {
        // Compacts first so the returned index matches keyAt and valueAt; a negative result means
        // the key is absent.
        if (needsCompaction) {
            compact();
        }

        return ContainerHelpers.binarySearch(keys, size, key);
    }

    public int keyAt(int index) {
        if (needsCompaction) {
            compact();
        }

        return keys[index];
    }

    public void put(int key, E value) {
        // Example: with keys [2,5,9], put(7) misses, i becomes 2, 9 shifts to slot 3 and 7 lands
        // in slot 2, giving [2,5,7,9].
        int i = ContainerHelpers.binarySearch(keys, size, key);

        if (i >= 0) {
            values[i] = value;
        } else {
            i = ~i;

            // The insertion point lies between a smaller and a larger key, so reusing a tombstone
            // there keeps the order without shifting: with keys [2,5,9] and 5 deleted, put(4)
            // gives [2,4,9].
            if (i < size && values[i] == tombstone) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            if (needsCompaction && size >= keys.length) {
                compact();
                // Compaction moves entries, so the insertion point is searched for again.
                i = ~ContainerHelpers.binarySearch(keys, size, key);
            }

            if (size >= keys.length) {
                int n = ContainerHelpers.idealIntArraySize(size + 1);

                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    public void remove(int key) {
        delete(key);
    }

    public int size() {
        if (needsCompaction) {
            compact();
        }

        return size;
    }

    public E valueAt(int index) {
        if (needsCompaction) {
            compact();
        }

        @SuppressWarnings("unchecked") E result = (E) values[index];
        return result;
    }

    @Override
    public String toString() {
        // size() compacts first, so the loop over the size field sees only live entries; a map
        // holding itself prints (this Map) instead of recursing without end.
        if (size() <= 0) {
            return "{}";
        }

        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            Object value = valueAt(i);
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

}
