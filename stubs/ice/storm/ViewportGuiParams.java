/*
 * Stand-in for part of the browser engine that loads the scripter: the features of a window's
 * frame, as window.open and the dialog methods ask for them.
 */
package ice.storm;

import java.lang.reflect.Field;

public class ViewportGuiParams {

    public boolean scrollbars, modal, center, dialogHide, help, scroll, status, unadorned,
        location, toolbar, menubar, dialog;

    public int edge, width, height;

    /**
     * Sets the field of that name: booleans from yes/no/1/0/true/false, ints from the leading
     * digits ("200px" gives 200). dialogWidth and dialogHeight set width and height. Other names
     * and values are ignored.
     */
    public void setValue(String name, String value) {
        if (name.equals("dialogWidth")) {
            name = "width";
        } else if (name.equals("dialogHeight")) {
            name = "height";
        }
        try {
            Field f = ViewportGuiParams.class.getField(name);
            if (f.getType() == Boolean.TYPE) {
                String v = value.toLowerCase();
                if (v.equals("yes") || v.equals("1") || v.equals("true")) {
                    f.setBoolean(this, true);
                } else if (v.equals("no") || v.equals("0") || v.equals("false")) {
                    f.setBoolean(this, false);
                }
            } else {
                int end = 0;
                while (end < value.length() && Character.isDigit(value.charAt(end))) {
                    end++;
                }
                if (end > 0) {
                    f.setInt(this, Integer.parseInt(value.substring(0, end)));
                }
            }
        } catch (NoSuchFieldException e) {
            // not a feature of the stand-in
        } catch (IllegalAccessException e) {
            // all fields are public
        }
    }
}
