package app.data2;

public abstract class StyleIds2 {
  /**
   * A single style resource identifier, stored as a mutable int like the string ids.
   */
  public static int a = 2131952741;

}
