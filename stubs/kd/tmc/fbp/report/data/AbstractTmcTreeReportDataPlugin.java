// Stand-in for the treasury common library's tree report base, written from this project's calls.
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * A tree report's data plug-in: the host calls query, then getColumns.
 */
public abstract class AbstractTmcTreeReportDataPlugin {

    /** 汇总级次：0 明细，1 小计，2 合计 */
    protected String sumField = "sumlevel";
    /** An expression that gives each row a distinct value. */
    protected String uniqueRow = "uniqueid()";

    private ReportQueryParam queryParam;

    public DataSet query(ReportQueryParam param, Object selected) throws Throwable {
        this.queryParam = param;
        DataSet ds = queryDataSet(param);
        Map<String, Object> paramMap = transQueryParam(param);
        ds = isNeedOrgTree() ? linkOrgTree(ds) : ds.addFields(new String[]{"0", uniqueRow, "'0'", "'0'"},
                new String[]{sumField, "rowid", "pid", "isgroupnode"});
        ds = addSubRowDataSet(ds, paramMap);
        ds = addSumRowDataSet(ds, paramMap);
        return reDealResultDataSet(ds, param);
    }

    /**
     * Each row's rowid is its org; its pid the nearest ancestor org that has a row too, else "0"; a row with rows
     * below it is a group node.
     */
    private DataSet linkOrgTree(DataSet ds) {
        Set<Long> orgs = new HashSet<>();
        for (Row row : ds) {
            orgs.add(row.getLong("org"));
        }
        Set<String> parents = new HashSet<>();
        List<Object[]> rows = new ArrayList<>();
        int width = ds.getRowMeta().getFields().length;
        for (Row row : ds) {
            Object[] values = new Object[width + 4];
            for (int i = 0; i < width; i++) {
                values[i] = row.get(i);
            }
            String pid = "0";
            DynamicObject org = TmcOrgDataHelper.getOrgById(row.getLong("org"));
            while (org != null && org.get("parent") != null) {
                long parentId = org.getLong("parent");
                if (orgs.contains(parentId)) {
                    pid = String.valueOf(parentId);
                    break;
                }
                org = TmcOrgDataHelper.getOrgById(parentId);
            }
            parents.add(pid);
            values[width] = 0;
            values[width + 1] = String.valueOf(row.getLong("org"));
            values[width + 2] = pid;
            rows.add(values);
        }
        Map<String, Object[]> byOrg = new HashMap<>();
        for (Object[] values : rows) {
            values[width + 3] = parents.contains(values[width + 1]) ? "1" : "0";
            byOrg.put((String) values[width + 1], values);
        }
        // A group node holds its own amounts and those of every org row below it.
        List<String> names = Arrays.asList(ds.getRowMeta().getFieldNames());
        List<Integer> amounts = new ArrayList<>();
        for (String amountField : sumAmountFields()) {
            if (names.contains(amountField)) {
                amounts.add(names.indexOf(amountField));
            }
        }
        List<Object[]> own = new ArrayList<>();
        for (Object[] values : rows) {
            own.add(values.clone());
        }
        for (Object[] values : own) {
            Object[] parent = byOrg.get((String) values[width + 2]);
            while (parent != null) {
                for (int i : amounts) {
                    parent[i] = add(parent[i], values[i]);
                }
                parent = byOrg.get((String) parent[width + 2]);
            }
        }
        List<Field> fields = new ArrayList<>(Arrays.asList(ds.getRowMeta().getFields()));
        fields.add(new Field(sumField, DataType.IntegerType));
        fields.add(new Field("rowid", DataType.StringType));
        fields.add(new Field("pid", DataType.StringType));
        fields.add(new Field("isgroupnode", DataType.StringType));
        return Algo.create(getClass().getName()).createDataSet(rows, new RowMeta(fields.toArray(new Field[0])));
    }

    private static Object add(Object sum, Object value) {
        if (value == null) {
            return sum;
        }
        BigDecimal amount = new BigDecimal(value.toString());
        return sum == null ? amount : new BigDecimal(sum.toString()).add(amount);
    }

    public abstract DataSet queryDataSet(ReportQueryParam param) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    protected Map<String, Object> transQueryParam(ReportQueryParam param) {
        Map<String, Object> paramMap = new LinkedHashMap<>();
        for (FilterItemInfo item : param.getFilter().getFilterItems()) {
            paramMap.put(item.getPropName(), item.getValue());
        }
        return paramMap;
    }

    /**
     * The orgs chosen in filter_org; without any, those the current user is authorized for.
     */
    protected List<Long> getQueryOrgIds(ReportQueryParam param) {
        FilterItemInfo item = param.getFilter().getFilterItem("filter_org");
        Object value = item == null ? null : item.getValue();
        List<Long> orgIds = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object org : (Collection<?>) value) {
                orgIds.add(org instanceof DynamicObject ? ((DynamicObject) org).getLong("id") : ((Number) org).longValue());
            }
        }
        if (orgIds.isEmpty()) {
            orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), null, null, "47150e89000000ac");
        }
        return orgIds;
    }

    /**
     * One subtotal row per group, with the fields of ds in their order: the group fields kept, the amounts summed,
     * the label in nameField, sumlevel 1, every other field null.
     */
    protected DataSet addSubTotalDataSet(DataSet ds, List<String> groups, List<String> amountFields, String nameField) {
        String label = ResManager.loadKDString("小计", "AbstractTmcTreeReportDataPlugin_0", "tmc-fbp-report", new Object[0]);
        return summarize(ds, groups, amountFields, nameField, label, 1);
    }

    /**
     * Appends one total row: sumAmountFields summed over the detail rows that hang in no org row (a group node
     * already holds the rows below it), the label in sumNameField, sumlevel 2.
     */
    protected DataSet addSumRowDataSet(DataSet ds, Map<String, Object> paramMap) {
        String label = ResManager.loadKDString("合计", "AbstractTmcTreeReportDataPlugin_1", "tmc-fbp-report", new Object[0]);
        DataSet detail = ds.copy().filter(sumField + " = 0 and pid = '0'");
        return ds.union(summarize(detail, Collections.emptyList(), sumAmountFields(), sumNameField(), label, 2));
    }

    private DataSet summarize(DataSet ds, List<String> groups, List<String> amountFields, String nameField,
                              String label, int level) {
        var grouped = ds.groupBy(groups.toArray(new String[0]));
        amountFields.forEach(grouped::sum);
        List<String> items = new ArrayList<>();
        for (String name : ds.getRowMeta().getFieldNames()) {
            if (name.equals(nameField)) {
                items.add("'" + label + "' as " + name);
            } else if (name.equals(sumField)) {
                items.add(level + " as " + name);
            } else if (groups.contains(name) || amountFields.contains(name)) {
                items.add(name);
            } else if (level == 2 && name.equals("rowid")) {
                items.add(uniqueRow + " as rowid");
            } else if (level == 2 && name.equals("pid")) {
                items.add("'0' as pid");
            } else {
                items.add("null as " + name);
            }
        }
        return grouped.finish().select(items.toArray(new String[0]));
    }

    protected DataSet addSubRowDataSet(DataSet ds, Map<String, Object> paramMap) {
        return ds;
    }

    public DataSet reDealResultDataSet(DataSet ds, ReportQueryParam param) {
        return ds;
    }

    protected boolean isNeedOrgTree() {
        return false;
    }

    protected boolean isNeedDimCurrency() {
        return true;
    }

    protected boolean isNeedCurrencyUnit() {
        return true;
    }

    protected boolean isText(String field) {
        return false;
    }

    protected List<String> getSelectFields() {
        return new ArrayList<>();
    }

    public List<String> groupFields() {
        return new ArrayList<>();
    }

    public String sumNameField() {
        return null;
    }

    public List<String> sumAmountFields() {
        return new ArrayList<>();
    }
}
