/*
 * Takes a one-time snapshot of the default AWT toolkit's screen size and colour model and shows it
 * to scripts as six read-only integer properties. availHeight and availWidth equal the full screen
 * size, and colorDepth and pixelDepth both come from the colour model's pixel size. toDynamicId
 * maps names to ids by length, uses the first character for the three 10-letter names, and
 * confirms each match by comparison. Reads are wrapped through DynEnv.wrapInt, writes to known
 * names return 2, and unknown names go to DynamicObject.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.ColorModel;

final class ScreenObj extends DynamicObject
{
    /**
     * Filled only in the constructor, so later changes to the screen are not reflected.
     */
    private int
        availHeight, availWidth,
        colorDepth, height, pixelDepth,
        width;

    ScreenObj()
    {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension scSize = tk.getScreenSize();
        this.height = scSize.height;
        this.width = scSize.width;
        // The available area is the full screen size; nothing is subtracted.
        this.availHeight = height;
        this.availWidth = width;
        ColorModel cm = tk.getColorModel();
        this.pixelDepth = cm.getPixelSize();
        // Both depths read the same pixel size from the toolkit's colour model.
        this.colorDepth = cm.getPixelSize();
    }

    // the slots are readOnly
    public boolean readOnlySlots()
    {
        return true;
    }

    public Object getDynamicValue(String name, DynEnv dynEnv)
    {
        final int did = toDynamicId(name);
        if(did < 0)
            return dynEnv.wrapMethod(this, name);
        if(did > 0)
            return getDynamicValue(did, dynEnv);
        return super.getDynamicValue(name, dynEnv);
    }

    public int setDynamicValue(String name, Object value, DynEnv dynEnv)
    {
        final int did = toDynamicId(name);
        if(did < 0)
            return 2;
        // Every known field is delegated to setDynamicValue(int), which returns 2 unconditionally
        // and leaves the stored value untouched.
        if(did > 0)
            return setDynamicValue(did, value, dynEnv);
        return super.setDynamicValue(name, value, dynEnv);
    }

    private static final int Field_availHeight = 1;
    private static final int Field_availWidth = 2;
    private static final int Field_colorDepth = 3;
    private static final int Field_height = 4;
    private static final int Field_pixelDepth = 5;
    private static final int Field_width = 6;

    private Object getDynamicValue(int id, DynEnv dynEnv)
    {
        // Known ids are wrapped as script integers; an unknown id returns an unwrapped null.
        int value = 0;
        switch(id)
        {
            case Field_availHeight:
                value = this.availHeight;
                break;
            case Field_availWidth:
                value = this.availWidth;
                break;
            case Field_colorDepth:
                value = this.colorDepth;
                break;
            case Field_height:
                value = this.height;
                break;
            case Field_pixelDepth:
                value = this.pixelDepth;
                break;
            case Field_width:
                value = this.width;
                break;
            default:
                return null;
        }
        return dynEnv.wrapInt(value);
    }

    private int setDynamicValue(int id, Object value, DynEnv dynEnv)
    {
        return 2;
    }

    private static int toDynamicId(String s)
    {
        int ret = 0;
        String name = null;
        switch(s.length())
        {
            default:
                break;
            case 5:
                name = ScreenObj.F_width;
                ret = Field_width;
                break;
            case 6:
                name = ScreenObj.F_height;
                ret = Field_height;
                break;
            // Three names share length 10, so the first character decides: "colorDepth" goes
            // through 'c' to Field_colorDepth, and "xxxxxxxxxx" leaves name null, giving 0.
            case 10:
                switch(s.charAt(0))
                {
                    default:
                        break;
                    case 'a':
                        name = ScreenObj.F_availWidth;
                        ret = Field_availWidth;
                        break;
                    case 'c':
                        name = ScreenObj.F_colorDepth;
                        ret = Field_colorDepth;
                        break;
                    case 'p':
                        name = ScreenObj.F_pixelDepth;
                        ret = Field_pixelDepth;
                        break;
                }
                break;
            case 11:
                name = ScreenObj.F_availHeight;
                ret = Field_availHeight;
                break;
        }
        // Rejects same-length strings that differ from the candidate, so 0 means the name is not a
        // screen field.
        if(name == null || (name != s && !name.equals(s)))
            ret = 0;
        return ret;
    }

    private static final String
        F_availHeight = "availHeight",
        F_availWidth = "availWidth",
        F_colorDepth = "colorDepth",
        F_height = "height",
        F_pixelDepth = "pixelDepth",
        F_width = "width";

}
