/*
 * Declares an iterable set of Category objects reached by index, reorderable by swap, with
 * per-column widths.
 */
package app.model;

public interface CategoryGroup extends Iterable {

    void swap(int first, int second);

    Category getCategory(int index);

    Category createCategory(int index);

    void setColumnWidth(int column, int width);
}
