/*
 * Declares a named set of short width, height, color and pattern values, of which only the width
 * can be read back.
 */
package app.model;

public interface MeasurementSettings {

    String getName();

    void setWidth(short width);

    void setHeight(short height);

    short getWidth();

    void setColor(short color);

    void setPattern(short pattern);
}
