/*
 * Renders a tag and its row collection as a div containing a script that draws a line chart. Rows
 * are bucketed by two evaluated expressions: catalogField names the line and groupField the x
 * category. valueField is evaluated once per bucket to give each point. The arrays are assembled
 * as JavaScript text inside a function named after the element id, and that function is queued on
 * CRUD.initFunctions rather than run. The div copies every attribute of the tag, so its id matches
 * the chart's render target.
 */
package org.soldatec.core.html.component.highcharts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.soldatec.cal.HtmlCalculator;
import org.soldatec.core.html.component.Highcharts;

public class Highcharts_line implements IHighcharts {
	/**
	 * Class-wide counter, raised on every generate call; it supplies defaults such as
	 * highcharts_line_2 on the second call when the tag has no id.
	 */
	private static int id=0;
	/**
	 * Escapes text for a quoted JavaScript literal inside a script element and passes null
	 * through. Backslash and both quote characters get a backslash prefix, and the markup
	 * characters get hex escapes so no closing script tag can appear.
	 */
	private static String escapeJs(String s){
		if(s==null)
			return null;
		StringBuilder sb=new StringBuilder(s.length());
		for(int i=0;i<s.length();i++){
			char ch=s.charAt(i);
			switch(ch){
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '<': sb.append("\\x3C"); break;
			case '>': sb.append("\\x3E"); break;
			case '&': sb.append("\\x26"); break;
			default:
				if(ch<0x20||ch==0x2028||ch==0x2029)
					sb.append(String.format("\\u%04x",(int)ch));
				else
					sb.append(ch);
			}
		}
		return sb.toString();
	}
	@SuppressWarnings("unchecked")
	@Override
	public Element generate(Element tag, Map params, Collection result) {
		id++;
		String tagid=null;
		Attribute idAtr = tag.attribute("id");
		// The generated id is also written onto the source tag, so the cloned attributes later
		// carry it to the div that renderTo names.
		if(idAtr==null){
			tagid="highcharts_line_"+id;
			tag.addAttribute("id", tagid);
		}else{
			tagid=idAtr.getValue();
		}
		// Only the first row is used, as context for the title and subtitle expressions; with no
		// rows it is null.
		Object row = result!=null&&result.size()>0?result.iterator().next():null;
		String title =(String) params.get("title");
		if(title!=null)
           title =HtmlCalculator.getInstance().generateReportExpValue(title, row, result, params);
		else
		   title="";
		String subtitles = (String) params.get("subtitles");
		if(subtitles!=null)
			subtitles =HtmlCalculator.getInstance().generateReportExpValue(subtitles, row, result, params);
		else
			subtitles="";
		String grouptitle =Highcharts.getParamValue(params, "groupTitle", "", true);
		if(grouptitle!=null)
			grouptitle =HtmlCalculator.getInstance().generateReportExpValue(grouptitle, null, result, params);
		// valueTitle is read straight from params, falling back to the lower-case key valuetitle
		// and then to an empty string, so it is never null when the check below runs.
		String valuetitle = params.get("valueTitle")==null?null:(String) params.get("valueTitle");
		if(valuetitle==null)
			valuetitle=params.get("valueTitle".toLowerCase())==null?"":(String) params.get("valueTitle".toLowerCase());
		if(valuetitle!=null)
			valuetitle =HtmlCalculator.getInstance().generateReportExpValue(valuetitle, null, result, params);
		String click =Highcharts.getParamValue(params, "click", null, true);
		String catalogfield =Highcharts.getParamValue(params, "catalogField", "", true);
		String groupfield =Highcharts.getParamValue(params, "groupField", "",true);
		String valuefield =Highcharts.getParamValue(params, "valueField", null, true);
		// Without a valueField the method returns null and no element is produced.
		if(valuefield==null)
			return null;
		List<String> catalogList=new ArrayList<String>();
		List<String> groupList=new ArrayList<String>();
		Map<String,List> valueMap=new HashMap<String,List>();
		Iterator it = result.iterator();
		// Each row is evaluated for its catalog (one line per catalog) and group (one x category
		// per group); both lists keep first-seen order. Rows with the same pair share a bucket
		// keyed catalog;group, so rows (A,X),(A,X),(B,Y) give buckets A;X with two rows and B;Y
		// with one.
		while(it.hasNext()){
			Object obj=it.next();
			String catalog=HtmlCalculator.getInstance().generateReportExpValue(catalogfield, obj, result, params);
			if(!catalogList.contains(catalog))
				catalogList.add(catalog);
			String group=HtmlCalculator.getInstance().generateReportExpValue(groupfield, obj, result, params);
			if(!groupList.contains(group))
				groupList.add(group);
			String key=catalog+";"+group;
			List oldVal=valueMap.get(key);
			if(oldVal!=null){
				oldVal.add(obj);
				valueMap.put(key, oldVal);
			}else{
				List list=new ArrayList();
				list.add(obj);
				valueMap.put(key, list);
			}
		}
		// Categories are written escaped and single-quoted in first-seen order; groups X and it's
		// give ['X','it\'s'].
		String xAxis="[";
        Iterator<String> it_g=groupList.iterator();
		while(it_g.hasNext()){
			String g=it_g.next();
			xAxis+="'"+escapeJs(g)+"'";
			if(it_g.hasNext())
				xAxis+=",";
		}
		xAxis+="]";
		// For every line one value is emitted per category, in category order, with 0 where the
		// pair has no rows. In the example, A gets [v,0] and B gets [0,v].
		String series="[";
		Iterator<String> it_c=catalogList.iterator();
		while(it_c.hasNext()){
			String c=it_c.next();
			series+="{name:'"+escapeJs(c)+"',data:[";
			Iterator<String> it2=groupList.iterator();
			while(it2.hasNext()){
				String g=it2.next();
				String key=c+";"+g;
				List values=valueMap.get(key);
				String v="0";
				if(values!=null&&values.size()>0){
					Object firstObj=values.get(0);
					// The bucket's first row is the evaluation row and the bucket is the
					// collection, so the expression only sees rows of this pair. Its text is
					// inserted unquoted as a JavaScript number.
					v=HtmlCalculator.getInstance().generateReportExpValue(valuefield, firstObj, values, params);
				}
				series+=""+v;
				if(it2.hasNext())
					series+=",";
			}
			series+="]}";
			if(it_c.hasNext())
				series+=",";
		}
		series+="]";
		StringBuffer js=new StringBuffer();
		js.append("function createHighcharts_"+tagid+"(){ \n");
		js.append("new Highcharts.Chart({\n");
        js.append("chart: { renderTo: '"+tagid+"', defaultSeriesType: 'line' },\n");
        js.append("title: { text: '"+escapeJs(title)+"' },\n");
        js.append("subtitle: { text: '"+escapeJs(subtitles)+"' },\n");
        js.append("xAxis: {categories: "+xAxis+"},\n");
        js.append("yAxis: { min: 0, title: { text: '"+escapeJs(valuetitle)+"' } },\n");
        js.append("tooltip: {formatter: function() { return this.series.name+': '+ this.x +': '+ this.y +' ';} },\n");
        // Data labels are enabled for line points and mouse tracking is turned off for line
        // series; click is inserted as raw JavaScript under the series point events.
        js.append("plotOptions: { line: { dataLabels: { enabled: true }, enableMouseTracking: false},series: {cursor: 'pointer',point:{events:{click:"+click+"}}},marker: { lineWidth: 1 } },\n");
        js.append("series:"+series+"\n");
		js.append("});\n");
		js.append("}");
		// The function is only defined and queued on CRUD.initFunctions; nothing here invokes it.
		js.append("CRUD.initFunctions.push(createHighcharts_"+tagid+");\n");
		Element res=DocumentHelper.createElement("div");
		// Each attribute is cloned because a dom4j attribute cannot have two parents; the div ends
		// up with the tag's id and other attributes.
		List attrs = tag.attributes();
		for (Iterator it2 = attrs.iterator(); it2.hasNext();) {
			Attribute atr = (Attribute) it2.next();
			atr=(Attribute) atr.clone();
			res.add(atr);
		}
		Element jsEl=DocumentHelper.createElement("script");
		jsEl.setText(js.toString());
		res.add(jsEl);
		return res;
	}
}
