/*
 * Declares a writer that creates settings and per-language category groups and writes its content
 * to an OutputStream.
 */
package app.model;

import java.io.IOException;
import java.io.OutputStream;

public interface Exporter {

    MeasurementSettings createSettings();

    void write(OutputStream output) throws IOException;

    CategoryGroup createCategoryGroup(String language);
}
