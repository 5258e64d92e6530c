package app.model;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes settings and grouped categories for a given language to a stream.
 */
public interface Exporter {

    MeasurementSettings getSettings();

    void export(OutputStream output) throws IOException;

    CategoryGroup getGroup(String language);
}
