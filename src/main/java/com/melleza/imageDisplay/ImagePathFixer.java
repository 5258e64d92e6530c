package com.melleza.imageDisplay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Edits attachment lists, arrays of objects keyed by their own index ([{"0":path},{"1":path}]). */
public class ImagePathFixer {

    /** The list without the entry at index, the later entries renumbered. */
    public JSONArray removeAt(JSONArray paths, int index) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < paths.length(); i++) {
            if (i == index) continue;
            // Keys follow the new position: removing index 1 from [{"0":a},{"1":b},{"2":c}] gives
            // [{"0":a},{"1":c}]. Only the path is copied; other keys such as mediaType are
            // dropped.
            result.put(new JSONObject().put("" + result.length(), paths.getJSONObject(i).getString("" + i)));
        }
        return result;
    }
}
