/*
 * Declares a value with attached MeasurementSettings; the value is set from a String and read as a
 * double.
 */
package app.model;

public interface Measurement {
    void setSettings(MeasurementSettings settings);

    double getValue();

    MeasurementSettings getSettings();

    void setValue(String label);
}
