/*
 * Replays one user's session against a report form and logs what the user would see. run reads an
 * input JSON holding the user, org, an optional today, store records, custom params and steps. The
 * constructor builds the data model and controls from the form layout and fires the form plug-in's
 * opening events, and step replays each action. The runner is both the view and the data model
 * handed to the plug-in, so its setValue, getControl, showForm and tip calls come back here and go
 * to one shared log. query rebuilds the layout columns, turns every field into a filter item, lets
 * the form plug-in check and adjust the items, runs the data plug-in and prints each row's shown
 * cells. A report that the plug-in opens runs in a nested runner seeded with the handed filters,
 * and its log is indented into this one.
 */
package kd.tmc.tbo.example;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DataStore;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * Plays the host report platform for one report: opens its form from the layout, applies a user's steps from an
 * input file and prints what the user would see.
 */
public class ReportRunner implements IReportView, IDataModel {

    /**
     * Holds every logged line, each ending in a newline; run returns it, a failed run quotes it,
     * and a nested report's lines are copied in with an indent.
     */
    private final StringBuilder out = new StringBuilder();
    /**
     * The one sink handed to every control, so their notices and the runner's own lines appear in
     * call order.
     */
    private final Consumer<String> log = line -> out.append(line).append('\n');
    /**
     * The form layout: its fields build the model, its columns build the list, and its formPlugin
     * and dataPlugin entries name the classes created by reflection.
     */
    private final JsonObject layout;
    /**
     * Layout field JSON by key, in layout order; convert reads each field's kind and entity here,
     * and query adds filter items in this order.
     */
    private final Map<String, JsonObject> fields = new LinkedHashMap<>();
    /**
     * A control per field key, plus the list, filter and toolbar controls; getControl answers
     * plug-ins from this map, so a key not held here gives null.
     */
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final FormShowParameter showParameter = new FormShowParameter();
    /**
     * One property per layout field, a ComboProp when the field has items; property-changed and F7
     * events take their property from here.
     */
    private final DynamicObjectType type;
    /**
     * The form's single data entity; getValue and setValue read and write it, and query reads it
     * for filters.
     */
    private final DynamicObject data;
    /**
     * Gets a new model on every query that succeeds, and its columns are reset to the layout
     * before each query.
     */
    private final ReportList list;
    private final AbstractReportFormPlugin plugin;
    /**
     * Read once after opening from setTreeReportList; when true, each printed row starts with its
     * rowid and pid.
     */
    private boolean tree;
    /**
     * Depth of nested beginInit calls; while it is above zero, setValue still stores and logs but
     * does not call the plug-in's propertyChanged.
     */
    private int initDepth;

    /**
     * Runs each argument as an input path in turn, under a header line; an exception in one file
     * ends the loop for the files after it.
     */
    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            System.out.println("=== " + arg);
            System.out.print(run(Paths.get(arg)));
        }
    }

    /**
     * Runs one input file and returns what was printed.
     */
    public static String run(Path input) throws IOException, ReflectiveOperationException {
        // The input must hold user, org, form, store and steps; customParams and today may be left
        // out.
        JsonObject in = JsonParser.parseString(Files.readString(input, StandardCharsets.UTF_8)).getAsJsonObject();
        // The request context and the store are set before the form opens, so the opening events
        // already run under this user and org and read these records.
        RequestContext.set(new RequestContext(in.get("user").getAsLong(), in.get("org").getAsLong()));
        // Without a today entry, null is passed to TcDateUtils.setToday.
        TcDateUtils.setToday(in.has("today") ? LocalDate.parse(in.get("today").getAsString()) : null);
        DataStore.load(in.getAsJsonObject("store"));
        Map<String, Object> customParams = new LinkedHashMap<>();
        if (in.has("customParams")) {
            // Values go through toJava, so a whole number becomes a Long, a decimal becomes a
            // BigDecimal and an array becomes a list.
            in.getAsJsonObject("customParams").entrySet().forEach(e -> customParams.put(e.getKey(), toJava(e.getValue())));
        }
        // A top-level form has no handed filters, so its opening values come only from the layout
        // defaults and the plug-in.
        ReportRunner runner = new ReportRunner(in.get("form").getAsString(), customParams, null);
        try {
            for (JsonElement step : in.getAsJsonArray("steps")) {
                runner.step(step.getAsJsonObject());
            }
        } catch (RuntimeException e) {
            throw new IllegalStateException("failed after:\n" + runner.out, e);
        }
        return runner.out.toString();
    }

    /**
     * Opens a form; handed holds the filter items that a plug-in showing the form hands it, bound to the fields
     * of the same name.
     */
    private ReportRunner(String formId, Map<String, Object> customParams, FilterInfo handed)
            throws ReflectiveOperationException {
        // The layout must give name, appId and fields here; an absent entry throws before the
        // plug-in exists.
        layout = FormMetadataCache.getLayout(formId);
        showParameter.setFormId(formId);
        showParameter.setFormName(layout.get("name").getAsString());
        showParameter.setAppId(layout.get("appId").getAsString());
        // Custom params reach the show parameter before the plug-in is created, so the plug-in can
        // read them from its first event.
        customParams.forEach(showParameter::setCustomParam);
        log.accept("open " + formId + " " + showParameter.getFormName());
        type = new DynamicObjectType(formId);
        for (JsonElement element : layout.getAsJsonArray("fields")) {
            JsonObject field = element.getAsJsonObject();
            String key = field.get("key").getAsString();
            String kind = field.get("kind").getAsString();
            fields.put(key, field);
            // items is an array of [value, caption] pairs that becomes the combo's value list.
            if (field.has("items")) {
                List<ValueMapItem> items = new ArrayList<>();
                for (JsonElement item : field.getAsJsonArray("items")) {
                    JsonArray pair = item.getAsJsonArray();
                    items.add(new ValueMapItem(pair.get(0).getAsString(), new LocaleString(pair.get(1).getAsString())));
                }
                type.getProperties().add(new ComboProp(key, items));
            } else {
                type.getProperties().add(new DataEntityProperty(key));
            }
            // The control is chosen in this order: kind date first, then any field with items as a
            // combo, then basedata and mulbasedata; every other field gets a plain FieldEdit.
            controls.put(key, "date".equals(kind) ? new DateEdit(key, log)
                    : field.has("items") ? new ComboEdit(key, log)
                    : "basedata".equals(kind) ? new BasedataEdit(key, log)
                    : "mulbasedata".equals(kind) ? new MulBasedataEdit(key, log)
                    : new FieldEdit(key, log));
        }
        // Created only after all properties are added, so every field has a slot.
        data = new DynamicObject(type);
        for (Map.Entry<String, JsonObject> field : fields.entrySet()) {
            // Defaults go through convert. An absent default becomes null, which turns into false
            // for a checkbox and into an empty collection for multi-basedata. A basedata id is
            // looked up in the store and throws if its record is missing.
            data.set(field.getKey(), convert(field.getKey(), toJava(field.getValue().get("default"))));
        }
        // The list starts with the layout columns and an empty model, so a click before any query
        // sees zero rows.
        list = new ReportList("reportlistap", log);
        list.getColumns().addAll(buildColumns(layout.getAsJsonArray("columns")));
        list.setReportModel(new ListModel(new ArrayList<>(), new ReportQueryParam()));
        controls.put("reportlistap", list);
        // The filter control's search runs the same query as a query step.
        controls.put("reportfilterap", new ReportFilter("reportfilterap", log, this::query));
        controls.put("toolbarap", new Control("toolbarap", log));

        // The plug-in class needs a no-argument constructor, and reflective failures propagate out
        // of the constructor.
        plugin = (AbstractReportFormPlugin) Class.forName(layout.get("formPlugin").getAsString())
                .getDeclaredConstructor().newInstance();
        // The opening calls keep a fixed order: view, listeners, beforeBindData, default query
        // param, handed filters, afterBindData, then the tree flag.
        plugin.setView(this);
        EventObject event = new EventObject(this);
        plugin.registerListener(event);
        plugin.beforeBindData(event);
        plugin.initDefaultQueryParam(new ReportQueryParam());
        // Handed filters are set between beginInit and endInit, so no propertyChanged fires for
        // them; an item whose name is not a field of this form is skipped, because convert would
        // throw on it.
        if (handed != null) {
            beginInit();
            for (FilterItemInfo item : handed.getFilterItems()) {
                if (fields.containsKey(item.getPropName())) {
                    setValue(item.getPropName(), item.getValue());
                }
            }
            endInit();
        }
        plugin.afterBindData(event);
        TreeReportListEvent treeEvent = new TreeReportListEvent(list);
        plugin.setTreeReportList(treeEvent);
        // The flag is read once here; later queries only use it to prefix rows.
        tree = treeEvent.isTreeReportList();
        log.accept("tree list: " + tree);
    }

    /**
     * Builds new column objects from the layout JSON, recursing into children: an entry with
     * children becomes a group with its own key and caption, and any other entry becomes a leaf
     * column.
     */
    private List<AbstractReportColumn> buildColumns(JsonArray array) {
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject json = element.getAsJsonObject();
            if (json.has("children")) {
                ReportColumnGroup group = new ReportColumnGroup();
                group.setFieldKey(json.get("key").getAsString());
                group.setCaption(new LocaleString(json.get("caption").getAsString()));
                group.getChildren().addAll(buildColumns(json.getAsJsonArray("children")));
                columns.add(group);
            } else {
                ReportColumn column = new ReportColumn();
                column.setFieldKey(json.get("key").getAsString());
                column.setCaption(new LocaleString(json.get("caption").getAsString()));
                columns.add(column);
            }
        }
        return columns;
    }

    /**
     * Rebuilds the column tree as new group and leaf objects, keeping the key, the caption and,
     * for leaves, the zero-show flag, so the data plug-in's getColumns works on its own objects
     * and not on the list's columns. Every entry must be a group or a ReportColumn, or the cast
     * throws.
     */
    private static List<AbstractReportColumn> copyColumns(List<AbstractReportColumn> columns) {
        List<AbstractReportColumn> copy = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                ReportColumnGroup group = new ReportColumnGroup();
                group.setFieldKey(((ReportColumnGroup) column).getFieldKey());
                group.setCaption(column.getCaption());
                group.getChildren().addAll(copyColumns(((ReportColumnGroup) column).getChildren()));
                copy.add(group);
            } else {
                ReportColumn source = (ReportColumn) column;
                ReportColumn target = new ReportColumn();
                target.setFieldKey(source.getFieldKey());
                target.setCaption(source.getCaption());
                target.setZeroShow(source.isZeroShow());
                copy.add(target);
            }
        }
        return copy;
    }

    /**
     * A step is a JSON object handled by the first key it has, checked in the order set, scheme,
     * query, click, link, picker, viewDetail; a step with none of these keys is only echoed. A
     * KDBizException becomes an error line and the run goes on, while any other exception ends the
     * run.
     */
    private void step(JsonObject step) {
        log.accept("> " + step);
        // The host restores the list's state on each request.
        ((ListModel) list.getReportModel()).restore();
        try {
            if (step.has("set")) {
                // One field change: convert, log if the value changed, then propertyChanged.
                setValue(step.get("set").getAsString(), toJava(step.get("value")));
            } else if (step.has("scheme")) {
                // Each scheme entry is set in turn, and each one can fire propertyChanged; the
                // plug-in then gets afterSetModelValue with a record holding the values as the
                // model now has them.
                DynamicObject scheme = new DynamicObject(new DynamicObjectType("scheme"));
                for (Map.Entry<String, JsonElement> e : step.getAsJsonObject("scheme").entrySet()) {
                    setValue(e.getKey(), toJava(e.getValue()));
                    scheme.set(e.getKey(), getValue(e.getKey()));
                }
                plugin.afterSetModelValue(scheme);
            } else if (step.has("query")) {
                query();
            } else if (step.has("click")) {
                // rows lists indexes into the current list; toJava reads them as Longs and they
                // are narrowed to int, so the step must give a rows array.
                List<Object> rows = (List<Object>) toJava(step.get("rows"));
                list.getEntryState().setSelectedRows(rows.stream().mapToInt(r -> ((Number) r).intValue()).toArray());
                // The click reaches itemClick only when the plug-in registered the toolbar;
                // otherwise the step logs nothing after its echo.
                if (plugin.getItemClickControls().contains("toolbarap")) {
                    plugin.itemClick(new ItemClickEvent(controls.get("toolbarap"), step.get("click").getAsString()));
                }
            } else if (step.has("link")) {
                // The row is built by the list model, so a basedata cell is already a record; an
                // index past the last row throws and ends the run.
                DynamicObject row = list.getReportModel().getRowData(step.get("row").getAsInt());
                for (HyperLinkClickListener listener : list.getHyperClickListeners()) {
                    listener.hyperLinkClick(new HyperLinkClickEvent(list, step.get("link").getAsString(), row));
                }
            } else if (step.has("picker")) {
                openPicker(step.get("picker").getAsString());
            } else if (step.has("viewDetail")) {
                String key = step.get("viewDetail").getAsString();
                // Listeners may cancel the event; the log line separates a cancelled default
                // detail from one that would open with the event's pk.
                BeforeF7ViewDetailEvent event = new BeforeF7ViewDetailEvent(controls.get(key), toJava(step.get("pk")));
                ((BasedataEdit) controls.get(key)).getBeforeF7ViewDetailListeners().forEach(l -> l.accept(event));
                log.accept(event.isCancel() ? "cancelled: default detail of " + key
                        : "show detail of " + key + " pk=" + event.getPkId());
            }
        } catch (KDBizException e) {
            log.accept("error: " + e.getMessage());
        }
    }

    /**
     * Builds the list parameter for the field's entity, lets each BeforeF7Select listener narrow
     * it, then logs both the list and the tree filters. The key must name a layout field with an
     * entity, and its control must cast to BasedataEdit.
     */
    private void openPicker(String key) {
        JsonObject field = fields.get(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(field.get("entity").getAsString());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(controls.get(key), type.getProperties().get(key), parameter);
        for (BeforeF7SelectListener listener : ((BasedataEdit) controls.get(key)).getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        log.accept("picker " + key + " (" + parameter.getFormId() + ") list filters: "
                + parameter.getListFilterParameter().getQFilters() + " tree filters: "
                + parameter.getTreeFilterParameter().getQFilters());
    }

    /**
     * The host's search: the query param from the model, the form's checks, the data plug-in's query and columns.
     */
    private void query() {
        // Each query starts again from the layout's columns, so no column change from an earlier
        // query carries over.
        list.getColumns().clear();
        list.getColumns().addAll(buildColumns(layout.getAsJsonArray("columns")));
        ReportQueryParam param = new ReportQueryParam();
        // Every field becomes a filter item, null values included, in layout order.
        for (String key : fields.keySet()) {
            param.getFilter().addFilterItem(key, queryValue(key));
        }
        // When the check refuses, only the stop is logged; the list keeps its previous rows and
        // model.
        if (!plugin.verifyQuery(param)) {
            log.accept("query stopped");
            return;
        }
        // beforeQuery may still change param before the data plug-in reads it.
        plugin.beforeQuery(param);
        List<Map<String, Object>> rows = new ArrayList<>();
        List<AbstractReportColumn> columns;
        try {
            // Creates a new data plug-in for each query; its rows are copied out of the DataSet
            // into maps keyed by the row meta's field names.
            AbstractTmcTreeReportDataPlugin dataPlugin = (AbstractTmcTreeReportDataPlugin) Class
                    .forName(layout.get("dataPlugin").getAsString()).getDeclaredConstructor().newInstance();
            DataSet result = dataPlugin.query(param, null);
            String[] names = result.getRowMeta().getFieldNames();
            for (Row row : result) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    values.put(names[i], row.get(i));
                }
                rows.add(values);
            }
            // getColumns is given a copy of the list's columns.
            columns = dataPlugin.getColumns(copyColumns(list.getColumns()));
        } catch (KDBizException e) {
            throw e;
        } catch (Throwable e) {
            log.accept("error: " + e);
            return;
        }
        plugin.afterCreateColumn(new CreateColumnEvent(list, columns));
        // The new model keeps this query's param, and restore copies that param before each later
        // step.
        list.setReportModel(new ListModel(rows, param));
        List<ReportColumn> leaves = new ArrayList<>();
        // describe fills leaves in display order; each row prints only these leaf keys and leaves
        // its other fields out.
        log.accept("columns: " + describe(columns, leaves));
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            StringBuilder line = new StringBuilder("row " + i + ":");
            if (tree) {
                // For example, rowid 101 under pid 100 prints as [101/100].
                line.append(" [").append(row.get("rowid")).append('/').append(row.get("pid")).append(']');
            }
            for (ReportColumn leaf : leaves) {
                Object value = row.get(leaf.getFieldKey());
                // A cell is left out when it is null, an empty string, or a numeric zero in a
                // column whose zero-show flag is off. A BigDecimal 0.00 has signum 0 and is hidden
                // in that case, while 1420000 prints as 1420000.00 through format.
                boolean zero = value instanceof Number && new BigDecimal(value.toString()).signum() == 0;
                if (value != null && !"".equals(value) && !(zero && !leaf.isZeroShow())) {
                    line.append(' ').append(leaf.getFieldKey()).append('=').append(format(value));
                }
            }
            log.accept(line.toString());
        }
    }

    /**
     * Returns the header text: a group prints as caption[children], a leaf as its key and caption,
     * joined by ", ". Leaves are appended depth-first, which is the order their cells print in.
     */
    private static String describe(List<AbstractReportColumn> columns, List<ReportColumn> leaves) {
        List<String> parts = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                ReportColumnGroup group = (ReportColumnGroup) column;
                parts.add(group.getCaption() + "[" + describe(group.getChildren(), leaves) + "]");
            } else {
                leaves.add((ReportColumn) column);
                parts.add(((ReportColumn) column).getFieldKey() + " " + column.getCaption());
            }
        }
        return String.join(", ", parts);
    }

    /**
     * A field's value as a query filter item: a record for basedata, the chosen records (or null) for
     * multi-basedata, and the org template's filter_org as org ids (or null).
     */
    private Object queryValue(String key) {
        // Each multi-basedata row is unwrapped through its fbasedataid, and an empty result counts
        // as unset. For filter_org the ids are read with getLong, so records 100 and 101 give the
        // list [100, 101].
        Object value = data.get(key);
        if (value instanceof MulBasedataDynamicObjectCollection) {
            DynamicObjectCollection records = new DynamicObjectCollection();
            ((MulBasedataDynamicObjectCollection) value).forEach(r -> records.add(r.getDynamicObject("fbasedataid")));
            if (records.isEmpty()) {
                return null;
            }
            return "filter_org".equals(key) ? records.stream().map(r -> r.getLong("id")).collect(Collectors.toList()) : records;
        }
        return value;
    }

    /**
     * Serves one query's rows and param to the list; current is the working copy that
     * getReportQueryParam hands out and that restore replaces.
     */
    private final class ListModel implements IReportListModel {

        private final List<Map<String, Object>> rows;
        private final ReportQueryParam param;
        private ReportQueryParam current;

        private ListModel(List<Map<String, Object>> rows, ReportQueryParam param) {
            this.rows = rows;
            this.param = param;
            // Restores at once, so current is ready before the first step.
            restore();
        }

        /**
         * Each request reads a copy of the query param as the last query left it.
         */
        private void restore() {
            // Each call starts a new param. List values other than record collections are copied
            // into new lists, so a change a plug-in makes to a list in current does not reach
            // param; records, record collections and other values are added as they are.
            current = new ReportQueryParam();
            for (FilterItemInfo item : param.getFilter().getFilterItems()) {
                Object value = item.getValue();
                current.getFilter().addFilterItem(item.getPropName(),
                        value instanceof List && !(value instanceof DynamicObjectCollection) ? new ArrayList<>((List<?>) value) : value);
            }
            // Custom params are copied entry by entry into the new param's map.
            current.getCustomParam().putAll(param.getCustomParam());
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        /**
         * The row's fields; a column that the layout marks basedata holds the store's record, and the tree's
         * group node flag is a boolean.
         */
        @Override
        public DynamicObject getRowData(int index) {
            // Builds a new record on each call. A basedata cell's value is read as a Long id and
            // replaced by DataStore.findById. isgroupnode becomes true only when its text is "1",
            // so Long 1 and "1" give true and "0" gives false.
            DynamicObject row = new DynamicObject(new DynamicObjectType("reportlistap"));
            for (Map.Entry<String, Object> e : rows.get(index).entrySet()) {
                Object value = e.getValue();
                if (value != null && isBasedataColumn(e.getKey())) {
                    value = DataStore.findById(Long.valueOf(value.toString()));
                } else if (value != null && "isgroupnode".equals(e.getKey())) {
                    value = "1".equals(value.toString());
                }
                row.set(e.getKey(), value);
            }
            return row;
        }

        @Override
        public ReportQueryParam getReportQueryParam() {
            return current;
        }
    }

    /**
     * Only top-level layout columns are checked, so a column inside a group is never treated as
     * basedata; the layout is scanned once per cell.
     */
    private boolean isBasedataColumn(String key) {
        for (JsonElement column : layout.getAsJsonArray("columns")) {
            if (key.equals(column.getAsJsonObject().get("key").getAsString()) && column.getAsJsonObject().has("basedata")) {
                return true;
            }
        }
        return false;
    }

    // ---- IDataModel

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        // The value is stored even when it is unchanged, but logging and propertyChanged happen
        // only when its identity changes. Records compare by pk and multi-basedata by their list
        // of pks, so setting filter_org to [100,101] twice logs once.
        Object converted = convert(key, value);
        Object old = data.get(key);
        data.set(key, converted);
        if (Objects.equals(identity(old), identity(converted))) {
            return;
        }
        log.accept("set " + key + " = " + format(converted));
        // During init the change is stored and logged, but the plug-in is not told.
        if (initDepth == 0) {
            plugin.propertyChanged(new PropertyChangedArgs(type.getProperties().get(key)));
        }
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        // Takes the same path as setValue, and convert turns the id into the store's record.
        setValue(key, id);
    }

    @Override
    public void beginInit() {
        // Calls nest, so each beginInit needs its own endInit before propertyChanged fires again.
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /**
     * A value as the field of its kind holds it.
     */
    private Object convert(String key, Object value) {
        // A key with no layout field throws IllegalArgumentException, which is not a business
        // error and so ends the run.
        JsonObject field = fields.get(key);
        if (field == null) {
            throw new IllegalArgumentException("no field " + key + " on " + type.getName());
        }
        switch (field.get("kind").getAsString()) {
            case "checkbox":
                // Checkbox: a Boolean stays as it is, a number is true when non-zero, and the
                // strings true and 1 are true; anything else, null included, is false.
                return value instanceof Boolean ? value : value instanceof Number ? ((Number) value).intValue() != 0
                        : "true".equals(value) || "1".equals(value);
            case "date":
                // Only strings are parsed, as yyyy-MM-dd; a Date or null passes through.
                return value instanceof String ? parseDate((String) value) : value;
            case "basedata":
                // Any value other than null or a record is taken as an id and looked up in the
                // field's entity.
                return value == null || value instanceof DynamicObject ? value : record(field, value);
            case "mulbasedata":
                MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
                // The value may be null for none, an array, a collection, or a single id or
                // record; for example, the list [100, 101] gives two rows.
                Collection<?> ids = value == null ? List.of() : value instanceof Object[] ? List.of((Object[]) value)
                        : value instanceof Collection ? (Collection<?>) value : List.of(value);
                for (Object id : ids) {
                    DynamicObject row = new DynamicObject(new DynamicObjectType(key));
                    // Each element may be a record or an id, and ids go through the store.
                    DynamicObject record = id instanceof DynamicObject ? (DynamicObject) id : record(field, id);
                    // A multi-basedata row hands on its record.
                    if (record.get("fbasedataid") != null) {
                        record = record.getDynamicObject("fbasedataid");
                    }
                    // The row keeps both the record and its pk under the column names that
                    // queryValue and identity read.
                    row.set("fbasedataid", record);
                    row.set("fbasedataid_id", record.getPkValue());
                    rows.add(row);
                }
                return rows;
            default:
                return value;
        }
    }

    private static DynamicObject record(JsonObject field, Object id) {
        // The id is read through its text as a Long, so 100, "100" and a BigDecimal of 100 all
        // work, while text such as 1.5 throws NumberFormatException; a missing record throws
        // IllegalArgumentException.
        DynamicObject record = DataStore.get(field.get("entity").getAsString(), Long.valueOf(id.toString()));
        if (record == null) {
            throw new IllegalArgumentException("no " + field.get("entity").getAsString() + " record " + id);
        }
        return record;
    }

    private static Object identity(Object value) {
        // Gives what setValue compares: a record collection maps to the identities of its rows'
        // fbasedataid, a record maps to its pk, and anything else maps to itself.
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(r -> identity(r.get("fbasedataid")))
                    .collect(Collectors.toList());
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    // ---- IReportView

    @Override
    public IDataModel getModel() {
        // The runner serves as its own data model.
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        // Unchecked cast, so asking for the wrong control type throws ClassCastException at the
        // caller.
        return (T) controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public void showTipNotification(String message) {
        log.accept("tip: " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Logs the form id, then the pk and status for a bill, then the open style's show type and
        // the custom params.
        StringBuilder line = new StringBuilder("show form " + parameter.getFormId());
        if (parameter instanceof BillShowParameter) {
            line.append(" pk=").append(((BillShowParameter) parameter).getPkId())
                    .append(" status=").append(((BillShowParameter) parameter).getStatus());
        }
        line.append(" showType=").append(parameter.getOpenStyle().getShowType())
                .append(" customParams=").append(parameter.getCustomParams());
        log.accept(line.toString());
        // Only a report parameter opens a nested run; any other form is only logged.
        if (parameter instanceof ReportShowParameter) {
            FilterInfo handed = ((ReportShowParameter) parameter).getQueryParam().getFilter();
            for (FilterItemInfo item : handed.getFilterItems()) {
                // Null and empty-string filter values are left out of the log but are still handed
                // on.
                if (item.getValue() != null && !"".equals(item.getValue())) {
                    log.accept("  query filter " + item.getPropName() + " = " + format(item.getValue()));
                }
            }
            // The host opens the report with the handed filters and runs its query as a click on search does.
            try {
                // The nested runner shares the static request context and store, so it sees the
                // same user and records; reflection errors are wrapped as IllegalStateException.
                ReportRunner shown = new ReportRunner(parameter.getFormId(), parameter.getCustomParams(), handed);
                try {
                    // A business error from the nested query is logged inside the nested log,
                    // while other errors propagate to the step.
                    shown.query();
                } catch (KDBizException e) {
                    shown.log.accept("error: " + e.getMessage());
                }
                // The nested log is copied line by line with a two-space indent.
                shown.out.toString().lines().forEach(l -> log.accept("  " + l));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        log.accept("visible " + visible + ": " + String.join(", ", keys));
    }

    @Override
    public void updateView(String key) {
        log.accept("update view " + key + " = " + format(data.get(key)));
    }

    // ---- values

    private static String format(Object value) {
        // Turns a value into log text. Null is empty, and a BigDecimal is rounded half-up to two
        // places, so 2.835 gives 2.84. A Date prints as yyyy-MM-dd, a multi-basedata row prints
        // its record, a record prints its number or else its pk, and a collection prints as [a,b]
        // with no spaces.
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).setScale(2, RoundingMode.HALF_UP).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) value;
            Object fbasedata = record.get("fbasedataid");
            return fbasedata != null ? format(fbasedata)
                    : String.valueOf(record.get("number") != null ? record.get("number") : record.getPkValue());
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(ReportRunner::format).collect(Collectors.joining(",", "[", "]"));
        }
        return value.toString();
    }

    private static Date parseDate(String text) {
        try {
            // Uses a new SimpleDateFormat on each call; text that does not parse throws
            // IllegalArgumentException, which ends the run.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object toJava(JsonElement element) {
        // Maps JSON to plain Java. Null or JSON null give null, arrays give lists, and booleans
        // and strings stay as they are. Whole numbers such as 500 give a Long, and other numbers
        // such as 1.5 give a BigDecimal. A JSON object is not a primitive, so it throws.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonArray()) {
            List<Object> values = new ArrayList<>();
            element.getAsJsonArray().forEach(e -> values.add(toJava(e)));
            return values;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            String text = primitive.getAsString();
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : new BigDecimal(text);
        }
        return primitive.getAsString();
    }
}
