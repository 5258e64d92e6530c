/*
 * Declares an iterable collection of Measurement objects reached by index, plus three Kind
 * constants numbered 1, 2 and 3 in declaration order.
 */
package app.model;

public interface Category extends Iterable {

    final class Kind {
        private static int nextOrdinal = 1;

        public final int ordinal;

        private Kind() {
            ordinal = nextOrdinal++;
        }
    }

    Kind FIRST = new Kind();
    Kind SECOND = new Kind();
    Kind THIRD = new Kind();

    Measurement getMeasurement(int index);

    Measurement createMeasurement(int index);
}
