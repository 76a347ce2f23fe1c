/*
 * Renders a chart tag. It fetches result rows through the parent page using the request params
 * overlaid by the tag's attributes, picks a chart implementation by the tag's type attribute, and
 * returns that implementation's element as XML text. The constants name chart tag attributes, and
 * getParamValue is a static helper for reading one from a parameter map with a fallback.
 */
package org.soldatec.core.html.component;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.html.component.highcharts.HighchartsBuilder;
import org.soldatec.core.html.component.highcharts.IHighcharts;
import org.soldatec.exception.ZReportException;

/**
 * Highcharts
 * <type:pie|bar</type> 类型
 * <queryname></queryname>
 * <valueField></valueField>  -- 值的表达式
 */
public class Highcharts extends Component {

    /**
     * 图形相关的部分属性
     *
     */


    public static final String ATR_CHART_TYPE = "type";
    public static final String ATR_CHART_CLASS = "class";

    public static final String ATR_CHART_TITLE = "title";
    public static final String ATR_CHART_SUBTITLES = "subtitles";

    public static final String ATR_CHART_WIDTH = "width";

    public static final String ATR_CHART_HEIGHT = "height";

    // values
    public static final String ATR_CHART_VALUEFIELD = "valueField";
    // group 一般来说是一个性质类型的 放x轴上的
    public static final String ATR_CHART_GROUPFIELD = "groupField";
    //   assort 是一个系列分类 一般来说放图例上信息的是组合的
    public static final String ATR_CHART_CATALOGFIELD = "catalogField";

    // value代表的意义
    public static final String ATR_CHART_VALUETITLE = "valueTitle";
    // group代表的意义
    public static final String ATR_CHART_GROUPTITLE = "groupTitle";
    // 单击事件
    public static final String ATR_CHART_CLICK = "click";
// 透明度
    public static final String ATR_CHART_ALPHA = "alpha";

    public static final String ATR_CHART_ORIENT = "orient";

    public static final String ATR_CHART_LABELFORMATE = "labelFormat";

    public static final String ATR_CHART_LEGENDLABELFORMATE = "legendLabelFormat";

    public static final String ATR_CHART_EXPLODEPERCENT = "explodePercent";

    public static final String ATR_CHART_EXPLODVALUE = "explodeValue";

    public static final String ATR_CHART_LEGENDLABELROTATE = "legendlabelRotate";
    public static final String ATR_CHART_LABELVISIABLE = "labelVisiable";
    public static final String ATR_CHART_LABELROTATE = "labelRotate";




    public Highcharts(Page page) {
        super(page);
    }

    /**
     * Scans every key instead of a direct get so that, with igronCase true, a key differing only
     * in letter case is found; the first match in the map's iteration order wins. No match, a null
     * value or an empty string all give defaultValue: with igronCase true, key "Width" finds
     * "width" mapped to "300" and returns "300", but returns the default if that value is "". Keys
     * must be Strings or the cast fails.
     */
    public static String getParamValue(Map param, String key, String defaultValue, boolean igronCase) {
        Iterator it = param.keySet().iterator();
        while (it.hasNext()) {
            String k = (String) it.next();
            // && binds tighter than ||, so this reads as an exact match when case matters or a
            // case-insensitive match when it does not.
            if (key.equals(k) && !igronCase
                    || key.toLowerCase().equals(k.toLowerCase()) && igronCase) {
                Object obj = param.get(k);
                if (obj == null || obj.toString().equals("")) {
                    return defaultValue;
                } else {
                    return obj.toString();
                }
            }
        }
        return defaultValue;
    }


    public String generate(Report report, Element tag, Map params) throws ZReportException {
        String queryname = Report.getAttributeValue(tag, "queryname", null);
        String type = Report.getAttributeValue(tag, ATR_CHART_TYPE, null);
        // Without a queryname attribute the report's own SQL name is used.
        if (queryname == null) {
            queryname = report.getSqlName();
        }
        Map localparams = new HashMap();
        localparams.putAll(params);
        localparams.putAll(getTagParams(tag));
        // Rows are fetched before the type is checked, so the query still runs when the type turns
        // out to be unknown.
        Collection result = parentPage.getData(report, queryname, localparams);


        IHighcharts chart = HighchartsBuilder.createHightcharts(type);
        // An unrecognized type gives no chart, and generate then returns null instead of markup.
        if(chart==null)return null;
        // The chart builds its element from the original tag, the merged params and the fetched
        // rows.
        Element el= chart.generate(tag,localparams,result);

        return el.asXML();
    }
}
