/*
 * Implements the Exporter model on top of an in-memory HSSF workbook, wrapping POI objects in
 * small adapter classes. Sheet wraps HSSFSheet, Line wraps HSSFRow, Field wraps HSSFCell and Style
 * wraps HSSFCellStyle. Callers create groups and settings from the exporter, categories from a
 * group and measurements from a category, and nothing reaches a stream until write. Each lookup
 * builds a fresh wrapper, so two lookups of one cell give distinct Field objects over the same
 * cell.
 */
package app.xls;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;

import app.model.Category;
import app.model.CategoryGroup;
import app.model.Exporter;
import app.model.Measurement;
import app.model.MeasurementSettings;

/**
 * An Excel 97 (.xls) workbook written with Apache POI's HSSF: a category group is a sheet, a
 * category a row, a measurement a cell and measurement settings a cell style.
 */
public class XlsExporter implements Exporter {

    /**
     * Owns every sheet, row, cell and style made through the wrappers; write serialises all of
     * them in one go.
     */
    private final HSSFWorkbook workbook = new HSSFWorkbook();

    /** A new cell style of the workbook. */
    @Override
    public MeasurementSettings createSettings() {
        // Every call adds a new style to the workbook. The .xls format allows only a limited
        // number of cell styles, so styles are meant to be shared rather than made per cell.
        return new Style(workbook.createCellStyle());
    }

    @Override
    public void write(OutputStream output) throws IOException {
        // The stream is written to but not closed here; closing it is left to the caller.
        workbook.write(output);
    }

    /** A new sheet with the given name. */
    @Override
    public CategoryGroup createCategoryGroup(String name) {
        // POI rejects a sheet name that is already used, too long or contains characters such as
        // '/' or '?'.
        return new Sheet(workbook.createSheet(name));
    }

    static class Sheet implements CategoryGroup {
        final HSSFSheet sheet;

        Sheet(HSSFSheet sheet) {
            this.sheet = sheet;
        }

        @Override
        public void swap(int first, int second) {
            // Swaps two rows through a spare index one past the last row: first moves to spare,
            // second moves into first's place, then spare moves into second's place. For example,
            // with rows 0 to 4, swapping 1 and 3 moves row 1 to 5, row 3 to 1, then row 5 to 3.
            int spare = sheet.getLastRowNum() + 1;
            sheet.shiftRows(first, first, spare - first);
            sheet.shiftRows(second, second, first - second);
            sheet.shiftRows(spare, spare, second - spare);
        }

        @Override
        public Category getCategory(int index) {
            // Returns null for a row that was never created, without creating it; createCategory
            // is how a row is made.
            HSSFRow row = sheet.getRow(index);
            return row == null ? null : new Line(row);
        }

        @Override
        public Category createCategory(int index) {
            // The new row takes the place of any row already at that index.
            return new Line(sheet.createRow(index));
        }

        @Override
        public void setColumnWidth(int column, int width) {
            // The width is in POI's units of 1/256 of a character width and is passed through
            // unchanged.
            sheet.setColumnWidth(column, width);
        }

        @Override
        public Iterator iterator() {
            // Only existing rows are visited, in ascending index, so gaps are skipped. The list is
            // a snapshot, so rows created afterwards do not appear in this iterator.
            List<Category> rows = new ArrayList<>();
            for (Row row : sheet) rows.add(new Line((HSSFRow) row));
            return rows.iterator();
        }
    }

    static class Line implements Category {
        final HSSFRow row;

        Line(HSSFRow row) {
            this.row = row;
        }

        @Override
        public Measurement getMeasurement(int index) {
            // Returns null for a missing cell, without creating it.
            HSSFCell cell = row.getCell(index);
            return cell == null ? null : new Field(cell);
        }

        @Override
        public Measurement createMeasurement(int index) {
            return new Field(row.createCell(index));
        }

        @Override
        public Iterator iterator() {
            List<Measurement> cells = new ArrayList<>();
            // Only cells that exist are wrapped; gaps in the row are skipped.
            for (Cell cell : row) cells.add(new Field((HSSFCell) cell));
            return cells.iterator();
        }
    }

    static class Field implements Measurement {
        final HSSFCell cell;

        Field(HSSFCell cell) {
            this.cell = cell;
        }

        @Override
        public void setSettings(MeasurementSettings settings) {
            // settings must be a Style from this exporter, or the cast throws ClassCastException.
            cell.setCellStyle(((Style) settings).style);
        }

        @Override
        public double getValue() {
            // POI throws IllegalStateException when the cell holds text, as it does after
            // setValue.
            return cell.getNumericCellValue();
        }

        @Override
        public MeasurementSettings getSettings() {
            // The new wrapper's width and height start at 0, because those values live only in
            // Style objects and not in the POI style.
            return new Style(cell.getCellStyle());
        }

        /** The text the cell shows. */
        @Override
        public void setValue(String label) {
            cell.setCellValue(label);
        }
    }

    static class Style implements MeasurementSettings {
        final HSSFCellStyle style;
        /**
         * Width and height are kept only in this wrapper; none of the shown code passes them to
         * the sheet or the POI style.
         */
        private short width, height;

        Style(HSSFCellStyle style) {
            this.style = style;
        }

        @Override
        public String getName() {
            return style.getUserStyleName();
        }

        @Override
        public void setWidth(short width) {
            this.width = width;
        }

        @Override
        public void setHeight(short height) {
            this.height = height;
        }

        @Override
        public short getWidth() {
            return width;
        }

        /** Fill colour, an index of the workbook's palette. */
        @Override
        public void setColor(short color) {
            style.setFillForegroundColor(color);
        }

        @Override
        public void setPattern(short pattern) {
            // The short is mapped to FillPatternType by its code, and a code outside the enum's
            // range throws. The fill colour shows only with a pattern such as SOLID_FOREGROUND.
            style.setFillPattern(FillPatternType.forInt(pattern));
        }
    }
}
