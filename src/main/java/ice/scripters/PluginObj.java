/*
 * Exposes a PilotInfo to scripts as an indexed list of MIME type objects plus three read-only
 * named properties: description, filename and name. The constructor builds the list once from the
 * supported content types and drops any type containing '*'. Name lookups go through toDynamicId,
 * which picks a candidate by string length and then confirms it by comparison. Known ids are
 * answered from PilotInfo, writes to them are refused, and other names fall through to
 * DynamicList.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.PilotInfo;
import ice.util.Defs;

final class PluginObj extends DynamicList
{
    PilotInfo pilotInfo;

    /**
     * One MimeTypeObj per supported content type without a '*', in source order; its length is the
     * list length reported to scripts.
     */
    MimeTypeObj[] types;

    PluginObj(PilotInfo pilotInfo)
    {
        this.pilotInfo = pilotInfo;

        final String[] mimes = pilotInfo.getSupportedContentTypes();
        final int len = mimes.length;
        MimeTypeObj[] objs = new MimeTypeObj[len];

        int nt = 0;
        for(int f = 0; f != len; ++f)
        {
            final String curMime = mimes[f];
            // skip wildcard content types
            if(curMime.indexOf('*') >= 0)
                continue;

            objs[nt++] = new MimeTypeObj(curMime, this);
        }

        // Trims the array when anything was skipped, so getLength and script_item never see
        // trailing null slots.
        if(nt != len)
        {
            MimeTypeObj[] nobjs = new MimeTypeObj[nt];
            System.arraycopy(objs, 0, nobjs, 0, nt);
            objs = nobjs;
        }

        this.types = objs;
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
        {
            // can't set  methods
            return 1;
        }
        // Known fields are read-only; the write is refused with 1 and nothing changes.
        if(did > 0)
            return 1;
        return super.setDynamicValue(name, value, dynEnv);
    }

    private static final int Field_description = 1;
    private static final int Field_filename = 2;
    private static final int Field_name = 3;

    private Object getDynamicValue(int id, DynEnv dynEnv)
    {
        switch(id)
        {
            case Field_description:
                return pilotInfo.getDescription();
            case Field_filename:
                // The filename property reports the class name held by PilotInfo.
                return pilotInfo.getClassName();
            case Field_name:
                return pilotInfo.getName();
        }
        return null;
    }

    protected int getLength()
    {
        return types.length;
    }

    protected Object script_item(int index, DynEnv dynEnv)
    {
        // Negative or too-large indices give NOT_FOUND rather than throwing.
        if(0 <= index && index < types.length)
            return types[index];
        else
            return Defs.NOT_FOUND;
    }

    protected Object script_namedItem(String name, DynEnv dynEnv)
    {
        return Defs.NOT_FOUND;
    }

    public String script_toString(DynEnv dynEnv)
    {
        return "[Object Plugin]";
    }

    /**
     * Length selects at most one candidate and the comparison confirms it: "nane" has length 4, is
     * checked against "name", fails, and gives 0. The identity test short-circuits for the
     * constant itself, and equals handles other strings.
     */
    private static int toDynamicId(String s)
    {
        int ret = 0;
        String name = null;
        switch(s.length())
        {
            default:
                break;
            case 4:
                name = PluginObj.F_name;
                ret = Field_name;
                break;
            case 8:
                name = PluginObj.F_filename;
                ret = Field_filename;
                break;
            case 11:
                name = PluginObj.F_description;
                ret = Field_description;
                break;
        }
        if(name == null || (name != s && !name.equals(s)))
            ret = 0;
        return ret;
    }

    private static final String
        F_description = "description",
        F_filename = "filename",
        F_name = "name";

}
