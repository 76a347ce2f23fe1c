/*
 * Turns a report tag into an embedded chart: generate picks the query, fetches rows through the
 * parent page and passes them to getChartTag. getChartTag writes a block of helper scripts only
 * while the page context has no "hasflex" entry, then appends the JavaScript rendered by the
 * graph. getGraph copies the tag's XML attributes into a map and sends type "pie" to getGraph_pie
 * and every other type to getGraph_xy. Both builders group rows by expressions evaluated through
 * HtmlCalculator, take each group's value from its first row, rotate colours through
 * DEFAULT_COLORS and can attach an onclick that calls loadData with a link built from a template.
 */
package org.soldatec.core.html.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.html.component.flexcharts.IGraph;
import org.soldatec.core.html.component.flexcharts.PieGraph;
import org.soldatec.core.html.component.flexcharts.XYGraph;
import org.soldatec.core.html.component.flexcharts.com.PieElement;
import org.soldatec.core.html.component.flexcharts.com.PieValue;
import org.soldatec.core.html.component.flexcharts.com.Value;
import org.soldatec.core.html.component.flexcharts.com.X_axis;
import org.soldatec.core.html.component.flexcharts.com.X_legend;
import org.soldatec.core.html.component.flexcharts.com.Y_axis;
import org.soldatec.core.html.component.flexcharts.com.Y_legend;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.XmlCodeUtil;

public class Flexchart extends Component {
    public Flexchart(Page page) {
        super(page);
    }

    /**
     * Static and public, so every Flexchart shares it; both builders use occurence + 1 as the
     * chart id when params holds no zreport_flexdata_id.
     */
    public static int occurence=0;



    // 图形属性
    public static final String ATR_CHART_TYPE = "type";
    public static final String ATR_CHART_CLASS = "class";
    // 图形标题
    public static final String ATR_CHART_TITLE = "title";
    /**
     * 副标题，用 ; 分隔
     */
    public static final String ATR_CHART_SUBTITLES = "subtitles";
    // 宽度
    public static final String ATR_CHART_WIDTH = "width";
    // 高度
    public static final String ATR_CHART_HEIGHT = "height";
    // values
    public static final String ATR_CHART_VALUEFIELD = "valueField";
    // group 一般来说是一个性质类型的 放x轴上的
    public static final String ATR_CHART_GROUPFIELD = "groupField";
    // assort 是一个系列分类 一般来说放图例上信息的是组合的
    public static final String ATR_CHART_CATALOGFIELD = "catalogField";
    // value代表的意义
    public static final String ATR_CHART_VALUETITLE = "valueTitle";
    // group代表的意义
    public static final String ATR_CHART_GROUPTITLE = "groupTitle";
    // 透明度
    public static final String ATR_CHART_ALPHA = "alpha";
    // 图例位置
    public static final String ATR_CHART_ORIENT = "orient";
    // 图例拼串format
    public static final String ATR_CHART_LABELFORMATE = "labelFormat";
    public static final String ATR_CHART_LEGENDLABELFORMATE = "legendLabelFormat";
    // 饼图突出显示的部分百分比
    public static final String ATR_CHART_EXPLODEPERCENT = "explodePercent";
    // 饼图组与组之间的间隙值 (百分比)
    public static final String ATR_CHART_EXPLODVALUE = "explodeValue";
    // 图例旋转角度
    public static final String ATR_CHART_LEGENDLABELROTATE = "legendlabelRotate";
    // 图例是否可见
    public static final String ATR_CHART_LABELVISIABLE = "labelVisiable";
    public static final String ATR_CHART_LABELROTATE = "labelRotate";
    // 边框是否隐藏
    public static final String ATR_CHART_OUTLINE = "outLine";
    // 水平线（坐标轴） 是否隐藏
    public static final String ATR_CHART_DOMAINLINE = "domainLine";
    // 拐点是否隐藏
    public static final String ATR_CHART_SHAPEVISIABLE = "shapeVisiable";
    // 线是否隐藏
    public static final String ATR_CHART_LINEVISIABLE = "lineVisiable";
    //环比 ，同比周期
    public static final String ATR_CHART_PERIODTYPE = "periodType";

    //点击事件
    //点击柱子或者扇形块触发的事件路径
    public static final String ATR_CHART_URL = "url";
    //除了当前点参数之外的
    public static final String ATR_CHART_PARAMS = "params";

    public static final String ATR_CHART_TARGET = "target"; // 点击后跳转的目标

    // “缺省”类型 xml 待定
    public static final String VAL_CHART_TYPE_DEF = "def";
    // 饼图
    public static final String VAL_CHART_TYPE_PIE = "pie";
    //二维饼图
    public static final String VAL_CHART_TYPE_2DPIE = "2dpie";
    // 三维饼图
    public static final String VAL_CHART_TYPE_3DPIE = "3dpie";
    // 柱图
    public static final String VAL_CHART_TYPE_BAR = "bar";
    // 二维柱图
    public static final String VAL_CHART_TYPE_2DBAR = "2dbar";
    // 三维柱图
    public static final String VAL_CHART_TYPE_3DBAR = "3dbar";
    //线图
    public static final String VAL_CHART_TYPE_LINE = "line";
    //二维线图
    public static final String VAL_CHART_TYPE_2DLINE = "2dline";
    //三维线图
    public static final String VAL_CHART_TYPE_3DLINE = "3dline";
    // 折线图
    public static final String VAL_CHART_TYPE_SERIES = "series";
    // 基本面积图
    public static final String VAL_CHART_TYPE_AREA = "area";
    // 组合图
    public static final String VAL_CHART_TYPE_MULTI = "multi";
    // 仪表盘图
    public static final String VAL_CHART_TYPE_METER = "meter";

    /**
     * Colours are picked by index modulo the array length, so with five entries the sixth series
     * or slice (i = 5, 5 % 5 = 0) reuses "0x80a033".
     */
    public static final String[] DEFAULT_COLORS = {"0x80a033", "0x9933CC", "#FF0000","#00FF00","#0000FF"};


    /**
     * The queryname attribute takes precedence over the report's own SQL name.
     */
    public String generate(Report report, Element tag, Map params) throws ZReportException {

        String queryname = Report.getAttributeValue(tag, "queryname", null);
        if (queryname == null) {
            queryname = report.getSqlName();
        }
        // Caller params go in first and tag params second, so a tag parameter overrides a caller
        // value with the same key; only the data query sees this merged map, because getChartTag
        // below gets the original params.
        Map localparams = new HashMap();
        localparams.putAll(params);
        localparams.putAll(getTagParams(tag));
        Collection result = parentPage.getData(report, queryname, localparams);
        return getChartTag(tag, result, params);
    }

    /**
     * flex 的饼图
     *
     * @param result
     * @param tagAttributes
     * @param params
     * @param type
     * @return IGraph
     */
    public IGraph getGraph_pie(Collection result, Map tagAttributes, Map params, String type) {
        // Defaults are an empty title and a 600 by 400 size when the tag omits them.
        String title = getParamValue(tagAttributes, Flexchart.ATR_CHART_TITLE, "", true);
        String width = getParamValue(tagAttributes, Flexchart.ATR_CHART_WIDTH, "600", true);
        String height = getParamValue(tagAttributes, Flexchart.ATR_CHART_HEIGHT, "400", true);
        String valuefield = getParamValue(tagAttributes, Flexchart.ATR_CHART_VALUEFIELD, null, true);
        String groupfield = getParamValue(tagAttributes, Flexchart.ATR_CHART_GROUPFIELD, null, true);
        String link = getParamValue(tagAttributes, "link", null, true);
        // 把放在值放一个MAP中
        List<String> groupList = new ArrayList();
        Map valMap = new HashMap();
        int count = 0;
        for (Iterator it = result.iterator(); it.hasNext(); ) {
            Map obj = (Map) it.next();
            String group = "";
            // When groupfield is null, every row lands under "" in valMap, but groupList stays
            // empty, so the slice loop below runs zero times.
            if (groupfield != null) {
                group = HtmlCalculator.getInstance().generateReportExpValue(groupfield, obj, result, params);
                if (!groupList.contains(group)) {
                    groupList.add(group);
                }
            }
            // 本记录的值
            Object oldGroup = valMap.get(group);
            // 原先没有这个值，就添加
            if (oldGroup != null) {
                List list = (List) oldGroup;
                list.add(obj);
                valMap.put(group, list);
            } else {
                List list = new LinkedList();
                list.add(obj);
                valMap.put(group, list);
            }
        }
        // mapToBean copies matching tag attributes onto the bean; a failure is only printed, and
        // the title, size and background set at the end overwrite those fields either way.
        PieGraph g = new PieGraph();
        try {
            this.mapToBean(tagAttributes, g);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // One PieElement holds every slice, and its text and type are the chart title and type.
        List<org.soldatec.core.html.component.flexcharts.com.PieElement> elements = new ArrayList();//饼图的组合类
        org.soldatec.core.html.component.flexcharts.com.PieElement el = new org.soldatec.core.html.component.flexcharts.com.PieElement();
        el.setText(title);
        el.setType(type);
        List<org.soldatec.core.html.component.flexcharts.com.PieValue> values = new ArrayList();
        int i = 0;
        for (Iterator it_g = groupList.iterator(); it_g.hasNext(); ) {
            Object group = it_g.next();
            Object list = valMap.get(group);
            // "0" is used when a group has no rows.
            String v = "0";
            if (list != null) {
                List value = (List) list;
                if (value != null) {
                    // The value expression is evaluated with the group's first row as the current
                    // row and the group's whole row list as the collection.
                    v = HtmlCalculator.getInstance().generateReportExpValue(valuefield, value.iterator().next(), value, params);//只计算第一条
                }
            }
            org.soldatec.core.html.component.flexcharts.com.PieValue value = new org.soldatec.core.html.component.flexcharts.com.PieValue();
            if (link != null) {
                // #val# becomes the slice value, and both #x_label# and #key# become the group
                // name; for example "?g=#key#&v=#val#" with group 2009 and value 5 gives
                // "?g=2009&v=5".
                String lk = link.replace("#val#", v).replace("#x_label#", group.toString()).replace("#key#", group.toString());
                // The attribute text is XML-decoded and any remaining "&amp;" is collapsed to "&"
                // so the query string works when used from JavaScript.
                lk = XmlCodeUtil.decodeXml(lk).replace("&amp;", "&");//在JS中表现为 &花掉了
                //如果是个全页面地址
                if (lk.trim().toLowerCase().indexOf("http://") != 0) {
                    //如果是问号开头
                    if (lk.trim().indexOf("?") == 0) {
                        // With webroot "/app" and servletpath "/rpt", "?id=1" becomes
                        // "/app/rpt?id=1".
                        lk = "" + params.get("webroot") + params.get("servletpath") + lk;
                    } else if (lk.trim().indexOf("?") < 0 && lk.trim().indexOf("/") < 0) {
                        // A bare query such as "id=1", containing neither "?" nor "/", becomes
                        // "/app/rpt?id=1" in the same setting.
                        lk = "" + params.get("webroot") + params.get("servletpath") + "?" + lk;
                    } else if (lk.trim().indexOf("/") == 0) {
                        // A path from the root such as "/x.do" becomes "/app/x.do"; any other
                        // form, like "a/b?c", falls through unchanged.
                        lk = "" + params.get("webroot") + lk;
                    }
                }
                // The key names the target chart and rides on the link, so a loaded response can
                // be tied back to the chart that was clicked.
                String key = this.getParamValue(params, "zreport_flexdata_id", (occurence + 1) + "",true).trim();

                // "?" found after the first character means a query string already exists, so the
                // id is appended with "&"; otherwise it starts one with "?".
                if (lk.indexOf("?") > 0) {
                    lk += "&zreport_flexdata_id=" + key;
                } else {
                    lk += "?zreport_flexdata_id=" + key;
                }
                // Both the div id and the URL sit inside double-quoted JavaScript literals, so
                // they are escaped with escapeJs before being joined.
                String function = "loadData(\"my_chart" + escapeJs(key) + "\",\"" + escapeJs(lk) + "\")";
                value.setOnclick(function);
            }
            value.setValue(v);
            // i counts slices in groupList order, so colours follow first-seen group order.
            value.setColour(DEFAULT_COLORS[i % DEFAULT_COLORS.length]);
            value.setLabel(escapeJs(group.toString()));
            values.add(value);
            i++;
        }
        el.setValues(values);
        elements.add(el);
        g.setElements(elements);
        org.soldatec.core.html.component.flexcharts.com.Title t = new org.soldatec.core.html.component.flexcharts.com.Title();
        t.setText(title);
        g.setTitle(t);
        g.setWidth(width);
        g.setHeight(height);
        // The background colour is fixed and does not come from any tag attribute.
        g.setBg_colour("#f8f8d8");
        return g;
    }


    /**
     * flex的XY 制表 -目前分XYGraph 和 AreaGraph
     *
     * @param result    结果集合
     * @param tagAttributes  配置参数
     * @param params    上下文变量
     * @param type      图形种类
     * @return
     */
    public IGraph getGraph_xy(Collection result, Map tagAttributes, Map params, String type) {
        String title = getParamValue(tagAttributes, Flexchart.ATR_CHART_TITLE, "", true);
        String width = getParamValue(tagAttributes, Flexchart.ATR_CHART_WIDTH, "600", true);
        String height = getParamValue(tagAttributes, Flexchart.ATR_CHART_HEIGHT, "400", true);
        String valuefield = getParamValue(tagAttributes, Flexchart.ATR_CHART_VALUEFIELD, null, true);
        // catalogfield names the series, and groupfield names the x-axis position; both default to
        // null, which puts all rows under "".
        String catalogfield = getParamValue(tagAttributes, Flexchart.ATR_CHART_CATALOGFIELD, null, true);
        String groupfield = getParamValue(tagAttributes, Flexchart.ATR_CHART_GROUPFIELD, null, true);
        String groupTitle = getParamValue(tagAttributes, Flexchart.ATR_CHART_GROUPTITLE, null, true);
        String valueTitle = getParamValue(tagAttributes, Flexchart.ATR_CHART_VALUETITLE, null, true);
        String link = getParamValue(tagAttributes, "link", null, true);
        // 把放在值放一个MAP中
        List<String> catalogList = new ArrayList();
        List<String> groupList = new ArrayList();
        // MAP 的结构为catalog group list 或有序列集合
        Map valMap = new HashMap();
        int count = 0;
        for (Iterator it = result.iterator(); it.hasNext(); ) {
            Map obj = (Map) it.next();
            String catalog = "";
            String group = "";
            // catalog 是系列名 group 是组名 如 牛奶 2009 11000
            if (catalogfield != null) {
                catalog = HtmlCalculator.getInstance().generateReportExpValue(catalogfield, obj, result, params);
            }
            if (groupfield != null) {
                group = HtmlCalculator.getInstance().generateReportExpValue(groupfield, obj, result, params);
            }
            if (!catalogList.contains(catalog)) {
                catalogList.add(catalog);
            }
            if (!groupList.contains(group)) {
                groupList.add(group);
            }
            // 本记录的值
            Object oldGroup = valMap.get(catalog);
            // 原先没有这个catalog，就添加
            if (oldGroup != null) {
                Map map = (Map) oldGroup;
                Object oldList = map.get(group);
                // 原先没有这个catalog ，group 就添加
                if (oldList != null) {
                    List list = (List) oldList;
                    list.add(obj);
                    map.put(group, list);
                } else {
                    List list = new LinkedList();
                    list.add(obj);
                    map.put(group, list);
                }
            } else {
                Map map = new HashMap();
                List list = new LinkedList();
                list.add(obj);
                map.put(group, list);
                valMap.put(catalog, map);
            }
        }
        XYGraph g = new XYGraph();
        try {
            this.mapToBean(tagAttributes, g);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<org.soldatec.core.html.component.flexcharts.com.Element> elements = new ArrayList();
        // min and max start at the opposite extremes; if no value parses or there are no series,
        // they are written out unchanged as Integer.MIN_VALUE and Integer.MAX_VALUE.
        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        // 根据系列不同分组 找出系列的最大最小值
        int i = 0;
        // Each series gets one value per entry of groupList, in the same order as the x-axis
        // labels, so series stay aligned even when a series lacks some groups.
        for (Iterator it = catalogList.iterator(); it.hasNext(); ) {
            String catalogKey = (String) it.next();
            org.soldatec.core.html.component.flexcharts.com.Element element = new org.soldatec.core.html.component.flexcharts.com.Element();
            element.setType(type);
            element.setColour(DEFAULT_COLORS[i % DEFAULT_COLORS.length]);
            element.setText(catalogKey);
            List<org.soldatec.core.html.component.flexcharts.com.Value> values = new ArrayList();
            List<String> labels = new ArrayList();
            for (Iterator it_g = groupList.iterator(); it_g.hasNext(); ) {
                String groupKey = (String) it_g.next();
                // 根据系列取所有的组
                Object cv = valMap.get(catalogKey);
                if(cv!=null){
                    Object list = ((Map) cv).get(groupKey);
                    // 根据组取所有的值
                    String v = "0";
                    if (list != null) {
                        List valueList = (List) list;
                        if (valueList != null) {
                            // 只取第一条记录
                            v = HtmlCalculator.getInstance().generateReportExpValue(valuefield, valueList.iterator().next(), valueList, params);
                        }
                    }
                    org.soldatec.core.html.component.flexcharts.com.Value value = new org.soldatec.core.html.component.flexcharts.com.Value();
                    value.setTop(v);
                    value.setColour(DEFAULT_COLORS[i % DEFAULT_COLORS.length]);
                    // 最大值最小值的计算
                    try {
                        // The comparison uses the full double, but the stored bound is truncated
                        // toward zero: "12.7" makes max 12 and "-3.5" makes min -3.
                        if (min > Double.parseDouble(v)) {
                            min = Double.valueOf(v).intValue();
                        }
                        if (max < Double.parseDouble(v)) {
                            max = Double.valueOf(v).intValue();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 如果有挂链接的属性，则
                    if (link != null) {
                        // Here #key# is the series name and #x_label# is the group, unlike the pie
                        // case, where both are the group.
                        String lk = link.replace("#val#", v).replace("#x_label#", groupKey).replace("#key#", catalogKey);
                        lk = XmlCodeUtil.decodeXml(lk).replace("&amp;", "&");
                        // Only a link starting with "?" is prefixed with webroot and servletpath;
                        // bare queries and root paths are left as written.
                        if (lk.trim().indexOf("?") == 0) {
                            lk = "" + params.get("webroot") + params.get("servletpath") + lk;
                        }

                        // The id and onclick are built the same way as in the pie builder.
                        String key = this.getParamValue(params, "zreport_flexdata_id", (occurence + 1) + "",true).trim();

                        if (lk.indexOf("?") > 0) {
                            lk += "&zreport_flexdata_id=" + key;
                        } else {
                            lk += "?zreport_flexdata_id=" + key;
                        }
                        String function = "loadData(\"my_chart" + escapeJs(key) + "\",\"" + escapeJs(lk) + "\")";
                        value.setOnclick(function);
                    }
                    values.add(value);
                }
            }
            element.setValues(values);
            elements.add(element);
            i++;
        }
        g.setElements(elements);
        org.soldatec.core.html.component.flexcharts.com.Title title2 = new org.soldatec.core.html.component.flexcharts.com.Title();
        title2.setText(title);
        g.setTitle(title2);
        g.setWidth(width);
        g.setHeight(height);
        X_axis x_axis = new X_axis();
        // The x labels come from groupList in the same order used to fill each series' values.
        x_axis.setLabels(groupList);
        g.setX_axis(x_axis);//设置组与分类
        Y_axis y_axis = new Y_axis();
        // The y-axis bounds are the truncated extremes found across all series.
        y_axis.setMax(String.valueOf(max));
        y_axis.setMin(String.valueOf(min));
        g.setY_axis(y_axis);
        X_legend x_legend = new X_legend();
        x_legend.setText(groupTitle);
        g.setX_legend(x_legend);
        Y_legend y_legend = new Y_legend();
        y_legend.setText(valueTitle);
        g.setY_legend(y_legend);
        // The type is set on the graph as well as on each element.
        g.setType(type);
        return g;
    }
     /**
     * 返回相应的图形类
     *
     * @param tag

     * @param result 结果集
     * @param params 上下文变量
     * @return
     */
    public IGraph getGraph(Element tag, Collection result, Map params) {
        // Every attribute of the tag is copied by name; no attribute names are filtered.
        Map tagAttributes = new HashMap();
        // 保存这前图形的标签属性
        List atrList = tag.attributes();
        for (Iterator it = atrList.iterator(); it.hasNext();) {
            Attribute atr = (Attribute) it.next();
            // 把属性放在 MAP;
            String n = atr.getName();
            String v = atr.getValue();
            tagAttributes.put(n, v);
        }
        // The default type is "bar", and only the exact value "pie" picks the pie builder, so
        // "2dpie" or "3dpie" go through the XY builder.
        String type = getParamValue(tagAttributes, Flexchart.ATR_CHART_TYPE, Flexchart.VAL_CHART_TYPE_BAR, true);
        IGraph g = null;

        if (type != null && type.equals(Flexchart.VAL_CHART_TYPE_PIE)) {
            g = getGraph_pie(result, tagAttributes, params, type);
        } else {
            g = getGraph_xy(result, tagAttributes, params, type);
        }
        return g;
    }
     /**
     * 生成图形 的最终结果
     *
     * @param tag
     * @param result
     * @param params
     * @return
     */
    public String getChartTag(Element tag, Collection result, Map params) {

        String tagStr = "";
        // The base URL is webroot followed by servletpath and serves the two script files below
        // through its method=js parameter.
        String url = (String) params.get("webroot") + (String) params.get("servletpath");
        //增加两个引用
        if (this.parentPage.context.get("hasflex")==null) {
            tagStr += "<script type=\"text/javascript\" src=\"" + url + "?method=js&name=js/flexjs/json/json2.js\"></script>\n";
            tagStr += "<script type=\"text/javascript\" src=\"" + url + "?method=js&name=js/flexjs/swfobject.js\"></script>\n";
            tagStr += "<script>\n";
            // findSWF reads the embedded object from window on browsers whose appName contains
            // "Microsoft", and from document otherwise.
            tagStr += " function findSWF(obj) {    \n" +
                    "   if (navigator.appName.indexOf(\"Microsoft\")!= -1) {  \n" +
                    "     return window[obj];                         \n" +
                    "   } else {                                            \n" +
                    "     return document[obj];                       \n" +
                    "   }                                                   \n" +
                    " }                                                     \n";
            tagStr += "function setData(){} \n";
            tagStr += " ";
            // loadData fetches the URL with GET and hands the response text to the load method of
            // the SWF element named by chartDiv; onclick handlers built above call it with
            // "my_chart" plus the id.
            tagStr += "function loadData(chartDiv,url){var callback=function(xmlHttp){ var json=xmlHttp.responseText; var t=findSWF(chartDiv);   x = t.load(json); }; new Ajax.Request(url,{method:'get',onSuccess:callback} ); }\n";
            tagStr += "";
            tagStr += "</script>";
        }
        IGraph g = getGraph(tag, result, params);
        // The graph's own JavaScript follows the helper block, so the helpers are declared before
        // any chart markup that refers to them.
        tagStr += g.renderJS(params);
        // This is set after every chart, so every later chart in the same context skips the helper
        // block.
        this.parentPage.context.put("hasflex","1");
        return tagStr;
    }

    /**
     * Escapes text for use inside a quoted JavaScript string; s must be non-null. For example, He
     * said "hi" becomes He said \"hi\", and "<" and ">" become \x3c and \x3e so the text cannot
     * close an enclosing script tag.
     */
    private static String escapeJs(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                // The backslash is handled per character, so the backslashes added by the other
                // cases are never escaped again.
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\x27"); break;
                case '<': sb.append("\\x3c"); break;
                case '>': sb.append("\\x3e"); break;
                case '\r': sb.append("\\r"); break;
                case '\n': sb.append("\\n"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
