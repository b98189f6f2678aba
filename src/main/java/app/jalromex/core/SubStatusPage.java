/*
 * Holds one page of sub-statuses as code and label pairs, together with the page's last, first and
 * empty flags, built from a paged JSON reply by fromJson.
 */
package app.jalromex.core;

import io.jalromex.util.log.LogService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SubStatusPage {
    public final ArrayList<StringPair> substatuses;
    public final boolean isLast;
    public final boolean isFirst;
    public final boolean isEmpty;

    public SubStatusPage(ArrayList<StringPair> substatuses, boolean isLast, boolean isFirst, boolean isEmpty) {
        this.substatuses = substatuses;
        this.isLast = isLast;
        this.isFirst = isFirst;
        this.isEmpty = isEmpty;
    }

    public static SubStatusPage fromJson(JSONObject json) throws JSONException {
        JSONArray jsonArray = json.getJSONArray("content");
        ArrayList<StringPair> substatuses = new ArrayList<>();

        // Each item must have id, languageType, code, label and companyId, but only code and label
        // are kept. A JSONException in any item ends the loop and is logged, so with three items
        // where the second lacks label, only the first is kept.
        try {
            for(int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = jsonObject.getInt("id");
                String languageType = jsonObject.getString("languageType");
                String code = jsonObject.getString("code");
                String label = jsonObject.getString("label");
                int companyId = jsonObject.getInt("companyId");
                substatuses.add(new StringPair(code, label));
            }
        } catch (JSONException e) {
            LogService.error("Substatus", "Error parsing substatuses from JSON Array");
        }

        // The content array and these flags are read outside the try, so if any is missing the
        // exception reaches the caller.
        boolean isLast = json.getBoolean("last");
        boolean isFirst = json.getBoolean("first");
        boolean isEmpty = json.getBoolean("empty");
        return new SubStatusPage(substatuses, isLast, isFirst, isEmpty);
    }
}
