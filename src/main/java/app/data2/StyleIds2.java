/*
 * Holds static int style resource ids read from the generated R.style class, plus one literal int
 * field a.
 */
package app.data2;

import com.melleza.R;

public abstract class StyleIds2 {
  public static int a = 2131952741;

    public static int AboveRightAnimationWindow = R.style.AboveRightAnimationWindow;
    public static int popup_animation = R.style.popup_animation;
    public static int PopupAnimation = R.style.PopupAnimation;
    public static int popupAnimation = R.style.popupAnimation;
}
