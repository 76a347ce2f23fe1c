/*
 * Produces a div with a script that draws a pie chart from a collection of rows. Rows are bucketed
 * by the evaluated groupField, and valueField is evaluated once per bucket to give a slice. The
 * slice values are summed in Java and the sum is written into the label formatter, so each label
 * can show a percentage. An optional explodeValue marks slices to be pulled out and selected. The
 * chart function is named after the element id and queued on CRUD.initFunctions, and the div
 * copies the tag's attributes.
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

public class Highcharts_pie implements IHighcharts {
	/**
	 * Counter shared by all calls on this class; a tag without an id gets highcharts_pie_N, where
	 * N is the counter after this call.
	 */
	private static int id=0;
	/**
	 * Escapes text for a quoted JavaScript literal in a script element; null is returned
	 * unchanged. For example, a"b becomes a\"b, and < becomes \x3C.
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
		// Writing the generated id back onto the tag lets the attribute copy below put it on the
		// div that renderTo names.
		if(idAtr==null){
			tagid="highcharts_pie_"+id;
			tag.addAttribute("id", tagid);
		}else{
			tagid=idAtr.getValue();
		}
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
		// Falls back to the lower-case key valuetitle, then to an empty string, so valuetitle is
		// non-null from here on.
		String valuetitle = params.get("valueTitle")==null?null:(String) params.get("valueTitle");
		if(valuetitle==null)
			valuetitle=params.get("valueTitle".toLowerCase())==null?"":(String) params.get("valueTitle".toLowerCase());
		if(valuetitle!=null)
			valuetitle =HtmlCalculator.getInstance().generateReportExpValue(valuetitle, null, result, params);
		Highcharts.getParamValue(params, "click", null, true);
		String groupfield =Highcharts.getParamValue(params, "groupField", "",true);
		String valuefield =Highcharts.getParamValue(params, "valueField", null, true);
		// No valueField means no chart; null is returned.
		if(valuefield==null)
			return null;
		// explodeValue is itself an expression, evaluated once with no current row.
		String explodeType=Highcharts.getParamValue(params, "explodeValue", null, true);
		if(explodeType!=null){
			explodeType=HtmlCalculator.getInstance().generateReportExpValue(explodeType, null, result, params);
		}
		List<String> groupList=new ArrayList<String>();
		Map<String,List> valueMap=new HashMap<String,List>();
		Iterator it = result.iterator();
		// Rows are bucketed by group alone, in first-seen order; groups X,Y,X give slices [X,Y],
		// with two rows under X.
		while(it.hasNext()){
			Object obj=it.next();
			String group=HtmlCalculator.getInstance().generateReportExpValue(groupfield, obj, result, params);
			if(!groupList.contains(group))
				groupList.add(group);
			List oldVal=valueMap.get(group);
			if(oldVal!=null){
				oldVal.add(obj);
				valueMap.put(group, oldVal);
			}else{
				List list=new ArrayList();
				list.add(obj);
				valueMap.put(group, list);
			}
		}
		double total=0;
		String series="[";
		
		// The pie has a single series, named after the evaluated title.
		series+="{type:'pie',name:'"+escapeJs(title)+"',data:[";
		Iterator<String> it_g=groupList.iterator();
		while(it_g.hasNext()){
			String g=it_g.next();
			String v="0";
			List values=valueMap.get(g);
			if(values!=null&&values.size()>0){
				Object firstObj=values.get(0);
				v=HtmlCalculator.getInstance().generateReportExpValue(valuefield, firstObj, values, params);
			}
			// A slice is exploded when the trimmed explodeValue equals either its value text or
			// its group name. So explodeValue X pulls out slice X, and explodeValue 10 pulls out
			// every slice whose value text is exactly 10.
			if(explodeType!=null&&(explodeType.trim().equals(v)||explodeType.trim().equals(g))){
				series+="{name:'"+escapeJs(g)+"',y:"+v+",sliced:true,selected:true}";
			}else
				series+="['"+escapeJs(g)+"',"+v+"]";
			// Every value, including the 0 for an empty bucket, is parsed as a double to build the
			// total; non-numeric text throws NumberFormatException.
			double doubleValue = Double.parseDouble(v);
			total+=doubleValue;
			if(it_g.hasNext())
				series+=",";
		}
		
		series+="]}]";
		StringBuffer js=new StringBuffer();
		js.append("function createHighcharts_"+tagid+"(){ \n");
		js.append("new Highcharts.Chart({\n");
        js.append("chart: { renderTo: '"+tagid+"',plotShadow:true},\n");
        js.append("title: { text: '"+escapeJs(title)+"' },\n");
        js.append("subtitle: { text: '"+escapeJs(subtitles)+"' },\n");
        js.append("tooltip: {formatter: function() { return this.point.name+': ' + this.y +' ';} },\n");
        // The Java total is embedded as a literal divisor. Slices 30 and 10 give total 40.0, so
        // the first label reads 30(75 %). parseInt truncates, so a share of 1 in 3 shows 33 %.
        js.append("plotOptions: {pie: {allowPointSelect: true, cursor: 'pointer', dataLabels: { enabled: true, color: '#000000', connectorColor: '#000000', formatter: function() { return  this.point.name +'\\n: '+this.y+'('+ parseInt(this.y/"+total+"*100) +' %)'; } } } },\n");
        js.append("series:"+series+"\n");
		js.append("});\n");
		js.append("}");
		// The drawing function is only queued on CRUD.initFunctions, not invoked here.
		js.append("CRUD.initFunctions.push(createHighcharts_"+tagid+");\n");
		Element res=DocumentHelper.createElement("div");
		List attrs = tag.attributes();
		// Attributes are cloned before being added to the div, since dom4j attributes belong to a
		// single element.
		for (Iterator it1 = attrs.iterator(); it1.hasNext();) {
			Attribute atr = (Attribute) it1.next();
			atr=(Attribute) atr.clone();
			res.add(atr);
		}
		Element jsEl=DocumentHelper.createElement("script");
		jsEl.setText(js.toString());
		res.add(jsEl);
		return res;
	}
}
