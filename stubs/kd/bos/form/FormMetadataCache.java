// Stand-in for the host report platform, written from this project's calls.
package kd.bos.form;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads a form's layout, forms/&lt;formId&gt;.json on the class path.
 */
public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(getLayout(formId).get("appId").getAsString());
    }

    public static JsonObject getLayout(String formId) {
        InputStream in = FormMetadataCache.class.getResourceAsStream("/forms/" + formId + ".json");
        if (in == null) {
            throw new IllegalArgumentException("no layout for form " + formId);
        }
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
