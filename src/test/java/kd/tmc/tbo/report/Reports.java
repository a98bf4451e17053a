package kd.tmc.tbo.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.tmc.tbo.example.ReportRunner;

/**
 * Runs a report through the runner on a test store, with the given steps, and reads what it printed.
 */
final class Reports {

    private Reports() {
    }

    static String run(String store, String... steps) throws Exception {
        return run(store, input -> { }, steps);
    }

    static String run(String store, Consumer<JsonObject> edit, String... steps) throws Exception {
        JsonObject input = JsonParser.parseReader(new InputStreamReader(
                Reports.class.getResourceAsStream("/" + store + ".json"), StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(input);
        JsonArray array = new JsonArray();
        for (String step : steps) {
            array.add(JsonParser.parseString(step));
        }
        input.add("steps", array);
        Path file = Files.createTempFile(store, ".json");
        Files.writeString(file, input.toString(), StandardCharsets.UTF_8);
        try {
            return ReportRunner.run(file);
        } finally {
            Files.delete(file);
        }
    }

    /** A user's edit; a text value starting with "[" is a list of ids. */
    static String set(String field, Object value) {
        boolean text = value instanceof String && !((String) value).startsWith("[");
        return "{\"set\":\"" + field + "\",\"value\":" + (text ? "\"" + value + "\"" : value) + "}";
    }

    static final String QUERY = "{\"query\":true}";

    /** The printed result rows, in order, those of a report shown by a plug-in unindented. */
    static List<String> rows(String out) {
        return out.lines().map(String::strip).filter(l -> l.startsWith("row ")).collect(Collectors.toList());
    }

    /** The one row of the last query that holds all the given key=value parts. */
    static String row(String out, String... parts) {
        List<String> rows = lastQueryRows(out).stream()
                .filter(r -> Arrays.stream(parts).allMatch(p -> (r + " ").contains(" " + p + " ")))
                .collect(Collectors.toList());
        assertEquals(1, rows.size(), "rows with " + Arrays.toString(parts) + " in:\n" + out);
        return rows.get(0) + " ";
    }

    static List<String> lastQueryRows(String out) {
        return rows(out.substring(out.lastIndexOf("columns: ")));
    }

    /** The records of one entity of the store, for editing. */
    static JsonArray entity(JsonObject input, String name) {
        return input.getAsJsonObject("store").getAsJsonArray(name);
    }
}
