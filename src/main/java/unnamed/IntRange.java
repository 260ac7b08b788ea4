/*
 * Holds an inclusive int progression with a nonzero step. The constructor moves the end to the
 * last value actually reached from start, so equality, hashing and IntProgressionIterator can rely
 * on endInclusive being on the step grid. EMPTY is 1..0 by 1.
 */
package unnamed;

import java.util.Iterator;

public final class IntRange implements Iterable {
    public static final IntRange EMPTY;
    public final int endInclusive;
    public final int start;
    public final int step;

    static {
        EMPTY = new IntRange(1, 0, 1);
    }

    public IntRange(int start, int end, int step) {
        if(step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        if(step == 0x80000000) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
        this.start = start;
        if(step > 0) {
            // The end is trimmed back to the grid. For start 1, end 10, step 4: endMod 2, startMod
            // 1, diff 1, so the end becomes 9, giving 1, 5, 9.
            if(start < end) {
                int endMod = end % step;
                // Negative remainders are shifted into 0..step-1 so negative bounds work; for
                // example, -3 % 4 is -3, which becomes 1.
                if(endMod < 0) {
                    endMod += step;
                }
                int startMod = start % step;
                if(startMod < 0) {
                    startMod += step;
                }
                int diff = endMod - startMod;
                if(diff < 0) {
                    diff += step;
                }
                end -= diff;
            }
        }
        else if(step < 0) {
            // The end is raised to the grid. For step -3, start 10, end 0: startMod 1, endMod 0,
            // diff 1, so the end becomes 1, giving 10, 7, 4, 1.
            if(start > end) {
                int absStep = -step;
                int startMod = start % absStep;
                if(startMod < 0) {
                    startMod += absStep;
                }
                int endMod = end % absStep;
                if(endMod < 0) {
                    endMod += absStep;
                }
                int diff = (startMod - endMod) % absStep;
                if(diff < 0) {
                    diff += absStep;
                }
                end += diff;
            }
        }
        else {
            throw new IllegalArgumentException("Step is zero.");
        }
        this.endInclusive = end;
        this.step = step;
    }

    @Override
    public final boolean equals(Object other) {
        if(other instanceof IntRange) {
            // All empty ranges are equal whatever their bounds. Non-empty ranges compare only
            // start and endInclusive, not step, so 1..9 by 4 equals 1..9 by 1.
            return this.isEmpty() && ((IntRange)other).isEmpty() || this.start == ((IntRange)other).start && this.endInclusive == ((IntRange)other).endInclusive;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Every empty range hashes to -1, which matches equals treating all empty ranges as equal.
        return this.isEmpty() ? -1 : this.start * 0x1F + this.endInclusive;
    }

    public final boolean isEmpty() {
        // The range is empty when start lies past endInclusive in the direction of the step.
        return this.step > 0 ? this.start > this.endInclusive : this.start < this.endInclusive;
    }

    @Override  // java.lang.Iterable
    public final Iterator iterator() {
        return new IntProgressionIterator(this.start, this.endInclusive, this.step);
    }

    @Override
    public final String toString() {
        return this.start + ".." + this.endInclusive;
    }
}
