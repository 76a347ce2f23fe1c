/*
 * Turns a report tag's attributes and query result into a JFreeChart, then delivers it either as
 * HTML or as one PNG. getChart picks an IChart implementation from the "type" attribute, either a
 * built-in name or a class name loaded by reflection, and sets the title font. generate queries
 * data through the parent page, saves the chart as a PNG with ServletUtilities, and rewrites the
 * tag into an img element plus an optional image map. getImages renders each tag marked
 * component="chart" in a named report, and showReport stacks those images vertically into a single
 * PNG response.
 */
package org.soldatec.core.html.component;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.encoders.EncoderUtil;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.chart.title.TextTitle;
import org.soldatec.config.sysmanager.SysManager;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.html.component.charts.IChart;
import org.soldatec.core.html.component.charts.PieChart;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.datasource.DataProcessorFactory;
import org.soldatec.exception.ZReportException;

public class Chart  extends Component{
	/**
	 * Names of tag attributes read through getParamValue; the chart implementations receive the
	 * same attribute map and may read the rest.
	 */
	public static final String ATR_CHART_TYPE="type";
	public static final String ATR_CHART_CLASS="class";
	public static final String ATR_CHART_TITLE="title";
	public static final String ATR_CHART_SUBTITLES="subtitles";
	public static final String ATR_CHART_WIDTH="width";
	public static final String ATR_CHART_HEIGHT="height";
	
	public static final String ATR_CHART_VALUEFIELD="valueField";
	public static final String ATR_CHART_GROUPFIELD="groupField";
	public static final String ATR_CHART_CATALOGFIELD="catalogField";
	public static final String ATR_CHART_VALUETITLE="valueTitle";
	public static final String ATR_CHART_GROUPTITLE="groupTitle";
	public static final String ATR_CHART_ALPHA="alpha";
	public static final String ATR_CHART_ORIENT="orient";
	public static final String ATR_CHART_LABELFORMATE="labelFormat";
	public static final String ATR_CHART_LEGENDLABELFORMATE="legendLabelFormat";
	public static final String ATR_CHART_EXPLODEPERCENT="explodePercent";
	public static final String ATR_CHART_EXPLODVALUE="explodeValue";
	public static final String ATR_CHART_LEGENDLABELROTATE="legendlabelRotate";
	public static final String ATR_CHART_LABELVISIABLE="labelVisiable";
	public static final String ATR_CHART_LABELROTATE="labelRotate";
	public static final String ATR_CHART_OUTLINE="outLine";
	public static final String ATR_CHART_DOMAINLINE="domainLine";
	public static final String ATR_CHART_SHAPEVISIABLE="shapeVisiable";
	public static final String ATR_CHART_LINEVISIABLE="lineVisiable";	
	public static final String ATR_CHART_PERIODTYPE="periodType";	
	public static final String ATR_CHART_URL="url";	
	public static final String ATR_CHART_PARAMS="params";	
	public static final String ATR_CHART_TARGET="target";	
	
	/**
	 * Recognised values of the "type" attribute; the 2d and 3d variants map to the same IChart
	 * class as the plain name, which receives the raw type string to tell them apart.
	 */
	public static final String VAL_CHART_TYPE_DEF="def";
	public static final String VAL_CHART_TYPE_PIE="pie";
	public static final String VAL_CHART_TYPE_2DPIE="2dpie";
	public static final String VAL_CHART_TYPE_3DPIE="3dpie";
	public static final String VAL_CHART_TYPE_BAR="bar";
	public static final String VAL_CHART_TYPE_2DBAR="2dbar";
	public static final String VAL_CHART_TYPE_3DBAR="3dbar";
	public static final String VAL_CHART_TYPE_LINE="line";
	public static final String VAL_CHART_TYPE_2DLINE="2dline";
	public static final String VAL_CHART_TYPE_3DLINE="3dline";
	public static final String VAL_CHART_TYPE_SERIES="series";
	public static final String VAL_CHART_TYPE_AREA="area";	
	public static final String VAL_CHART_TYPE_MULTI="multi";
	public static final String VAL_CHART_TYPE_METER="meter";
	
	public Chart(Page parentPage) {
		super(parentPage);
	}

	
	/**
	 * Shared bold fonts at sizes 12, 14 and 16 in one family; they are public and non-final, so
	 * reassigning one affects every user.
	 */
	public static Font font12=new Font("宋体",Font.BOLD,12);
	public static Font font14=new Font("宋体",Font.BOLD,14);
	public static Font font16=new Font("宋体",Font.BOLD,16);
	
	/**
	 * Returns null when a custom chart class cannot be loaded or instantiated, so callers must be
	 * ready for a null chart as well as for a ZReportException.
	 */
	static public JFreeChart getChart(Map tagAttributes,Collection result,Map params )
	{
		// A missing "type" attribute defaults to a bar chart.
		String type=getParamValue(tagAttributes, ATR_CHART_TYPE, VAL_CHART_TYPE_BAR,true);
		
		IChart charter=null;
		
		if(type==null)
			charter=new org.soldatec.core.html.component.charts.BarChart();
		else if(type.trim().equals(VAL_CHART_TYPE_PIE)||type.trim().equals(VAL_CHART_TYPE_2DPIE)||type.trim().equals(VAL_CHART_TYPE_3DPIE))
			charter=new PieChart();
		else if(type.trim().equals(VAL_CHART_TYPE_BAR)||type.trim().equals(VAL_CHART_TYPE_2DBAR)||type.trim().equals(VAL_CHART_TYPE_3DBAR))
			charter=new org.soldatec.core.html.component.charts.BarChart();
		else if(type.trim().equals(VAL_CHART_TYPE_LINE)||type.trim().equals(VAL_CHART_TYPE_2DLINE)||type.trim().equals(VAL_CHART_TYPE_3DLINE))
			charter=new org.soldatec.core.html.component.charts.LineChart();
		else if(type.trim().equals(VAL_CHART_TYPE_SERIES))
			charter=new org.soldatec.core.html.component.charts.SeriesChart();
		else if(type.trim().equals(VAL_CHART_TYPE_AREA))
			charter=new org.soldatec.core.html.component.charts.AreaChart();
		else if(type.trim().equals(VAL_CHART_TYPE_MULTI))
			charter=new org.soldatec.core.html.component.charts.MultiChart();
		else if(type.trim().equals(VAL_CHART_TYPE_METER))
			charter=new org.soldatec.core.html.component.charts.MeterChart();
		else
		{
			//属性定义的不是已有chart，可能属于用户自己编写的，动态加载
			try {
				// Any type that is not a built-in name is treated as a fully qualified class name
				// and created through its no-argument constructor.
				Object obj=Class.forName(type.trim()).newInstance();
				if(obj instanceof IChart)
				{
					charter=(IChart)obj;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		String width=getParamValue(tagAttributes, ATR_CHART_WIDTH, "800", true);
		String height=getParamValue(tagAttributes, ATR_CHART_HEIGHT, "400", true);
		
		
		
		JFreeChart chart=null;
		try {
			// The untrimmed type is passed on so that one IChart class can choose between, for
			// example, 2D and 3D pie rendering.
			chart = charter.getChart(type, result, params, tagAttributes);
			
			TextTitle tt=chart.getTitle();
			// Replaces whatever title font the implementation set with a bold size-16 font of the
			// same family as font16.
			tt.setFont(new Font("宋体",Font.BOLD,16));
		} catch (ZReportException e) {
			e.printStackTrace();
			// Rethrowing without a throws clause compiles only because ZReportException is
			// unchecked.
			throw e;
		}
		
		return chart;
	}
	
	
	/**
	 * Renders every chart tag of the named report off-screen, in document order, one image per
	 * tag.
	 */
	public List<BufferedImage> getImages(String name,Map params) throws ZReportException
	{
		Report report=SysManager.loadReport(name);
		List<BufferedImage> imageList=new ArrayList<BufferedImage>();
		
		try
		{	
		
  			Element htmlEl=report.getHtmlElement();
			// Selects elements whose "component" attribute is "chart"; with none, an empty list is
			// returned rather than an error.
			List<Element> chartEls=Report.getAllElementsByAttributeValue(htmlEl, "component", new String[]{"chart"});
			if(chartEls==null||chartEls.size()<=0)
				return imageList;
			
			for (Element tag:chartEls)
			{				
				// Copies each tag attribute into a name-to-string map, the form getChart and the
				// chart classes read.
				Map tagAttributes=new HashMap();
				List atrList=tag.attributes();
				Iterator it=atrList.iterator();
				while(it.hasNext())
				{
					Attribute atr=(Attribute)it.next();
					String attrName=atr.getName();
					String attrValue=atr.getValue();
					tagAttributes.put(attrName, attrValue);
				}
				// A tag without "queryname" uses the report's default query.
				String queryname=Report.getAttributeValue(tag, "queryname",report.getSqlName());
				String sql=report.getSql();
				String datasource=null;
				if(queryname!=null)
				{
					sql=report.getSqlContent(queryname);
					datasource=report.getSqlAttribute(queryname, "datasource");
					
					
				}
				// The caller's parameters are copied and then overlaid with the tag's own
				// parameters, so tag values win on duplicate keys and the caller's map stays
				// unchanged.
				Map localparams=new HashMap(params);
				localparams.putAll(getTagParams(tag));
				
				
				AbstractDataProcessor ds=DataProcessorFactory.getDataProcessor(report,queryname);
				
				// Paging is taken from the merged parameters and passed to the query as page
				// number and page size.
				int[] pageAndSize=AbstractDataProcessor.getPageAndPageSize(localparams);
				
				Collection result=ds.query(report, queryname, localparams, pageAndSize[0], pageAndSize[1]);
				// The chart receives the caller's params, not the merged localparams, so tag-level
				// overrides reach only the query.
				JFreeChart chart=getChart(tagAttributes, result, params);
				
				String width=getParamValue(tagAttributes, ATR_CHART_WIDTH, "800", true);
				String height=getParamValue(tagAttributes, ATR_CHART_HEIGHT, "400", true);
				// For width="600" and height="300" this yields a 600x300 ARGB image; a non-numeric
				// value throws NumberFormatException, which the catch below wraps.
				int w=Integer.valueOf(width);
				int h=Integer.valueOf(height);
				
				StandardEntityCollection sec = new StandardEntityCollection();
				ChartRenderingInfo info = new ChartRenderingInfo(sec);
				
        		BufferedImage bi=chart.createBufferedImage(w, h, BufferedImage.TYPE_INT_ARGB, info);
        		imageList.add(bi);
			}
			
		}catch(Exception e)
		{
			// A failure on any one tag aborts the whole list, and the cause is wrapped in
			// ZReportException.
			throw new ZReportException(e);
		}
		return imageList;
	}
	
	/**
	 * Builds the HTML for one chart tag: an img pointing at the saved PNG, followed by an image
	 * map when a "url" attribute is set.
	 */
	@Override
	public String generate(Report report, Element tag,Map  params) throws ZReportException {
		String queryname=Report.getAttributeValue(tag, "queryname",null);
		if(queryname==null)
			queryname=report.getSqlName();
		
		// Tag parameters are added after the request parameters, so they override them on
		// duplicate keys.
		Map localparams=new HashMap();
		localparams.putAll(params);
		localparams.putAll(this.getTagParams(tag));
		// Data comes through the parent page here, whereas getImages calls the data processor
		// directly.
		Collection result=this.parentPage.getData(report, queryname, localparams);
		
		String tagStr="";
		
		Map tagAttributes=new HashMap();
		List atrList=tag.attributes();
		Iterator it=atrList.iterator();
		while(it.hasNext())
		{
			Attribute atr=(Attribute)it.next();
			String attrName=atr.getName();
			String attrValue=atr.getValue();
			tagAttributes.put(attrName, attrValue);
		}
		JFreeChart chart=null;
		try {
			chart = getChart(tagAttributes, result, params);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed chart becomes a div holding the exception message instead of an exception,
			// so the rest of the page still renders.
			return "<div>"+e.getMessage()+"</div>";
		}
		
		//清楚此控件的属性集
		while(tag.attributes().size()>0)
		{
			// Repeatedly removing index 0 empties the tag; tagAttributes already holds a copy, so
			// the values stay available below.
			Attribute atr=(Attribute)tag.attribute(0);
			tag.remove(atr);
		}
		
		String width=getParamValue(tagAttributes, ATR_CHART_WIDTH, "800", true);
		String height=getParamValue(tagAttributes, ATR_CHART_HEIGHT, "400", true);
		int w=Integer.valueOf(width);
		int h=Integer.valueOf(height);
		
		StandardEntityCollection sec = new StandardEntityCollection();
		ChartRenderingInfo info = new ChartRenderingInfo(sec);
		
		String fileName="";
        try {
			// ServletUtilities writes the PNG to a temporary file and returns its name; with a
			// null session the file is not tied to a session. On IOException the tag renders as an
			// empty string.
			fileName = ServletUtilities.saveChartAsPNG(chart, Integer.valueOf(width), Integer.valueOf(height), info, null);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
        String graphURL="";
        // For webroot "/app" and servletpath "/report" this gives
        // "/app/report?method=displaychart&filename=" followed by the saved file name.
        graphURL=(String)params.get("webroot")+(String)params.get("servletpath")+  "?method=displaychart&filename=" + fileName;
		String url=getParamValue(tagAttributes, ATR_CHART_URL, null, true);
		// Links in the image map open in a new window unless the tag sets "target".
		String target=getParamValue(tagAttributes, ATR_CHART_TARGET, "_blank", true);
		String mapstr="";
		if(url!=null)
		{
			// The map is named after the file, which is why usemap below is set to "#" plus the
			// same file name.
			mapstr=ChartUtilities.getImageMap(fileName, info);
			try {
				// Each child of the map, one per chart entity, gets the target attribute; if
				// parsing fails the map string is kept unmodified.
				Document doc=DocumentHelper.parseText(mapstr);
				Element root=doc.getRootElement();
				List list=root.elements();
				Iterator elIt=list.iterator();
				while(elIt.hasNext())
				{
					Element el=(Element)elIt.next();
					el.addAttribute("target", target);
				}
				mapstr=doc.asXML();
			} catch (DocumentException e) {
				e.printStackTrace();
			}
			
			Attribute mapAttr=tag.attribute("usemap");
			if(mapAttr!=null)
				tag.remove(mapAttr);
			tag.addAttribute("usemap", "#"+fileName);
			
		}
		
		
		Attribute srcAttr=tag.attribute("src");
		if(srcAttr!=null)
			tag.remove(srcAttr);
		tag.addAttribute("src", graphURL);
		
		// A fresh img element takes over whatever attributes remain on the tag, that is, src and,
		// when a map exists, usemap.
		Element imgEl=DocumentHelper.createElement("img");
		Iterator imgIt=tag.attributes().iterator();
		while(imgIt.hasNext())
		{
			Attribute atr=(Attribute)imgIt.next();
			String name=atr.getName();
			String value=atr.getStringValue();
			imgEl.addAttribute(name, value);
		}
		
		// The map string is empty when no url was given, leaving only the img markup and a
		// trailing newline.
		tagStr=imgEl.asXML()+"\n"+mapstr;
		
		return tagStr;
	}
	
	public void showReport(HttpServletResponse response,String name,Map params) throws ZReportException
	{
		List<BufferedImage> imageList=getImages(name,params);
		
		
		//计算总宽度，总高度
		int maxWidth=0;
		// Canvas width is the widest chart and height is the sum of all heights; charts of 800x400
		// and 600x300 give an 800x700 canvas.
		int allHeight=0;
		Iterator it=imageList.iterator();
		while(it.hasNext())
		{
			BufferedImage bi=(BufferedImage)it.next();
			if(bi.getWidth()>maxWidth)
				maxWidth=bi.getWidth();
			allHeight+=bi.getHeight();
		}
		
		//图片间距
		int space=20;
		// Needs at least one image, because the BufferedImage constructor throws
		// IllegalArgumentException for a width or height of 0.
		BufferedImage imageNew=new BufferedImage(maxWidth,allHeight,BufferedImage.TYPE_INT_ARGB );
		int top=0;
		it=imageList.iterator();
		while(it.hasNext())
		{
			BufferedImage img=(BufferedImage)it.next();
			int w=img.getWidth();
			int h=img.getHeight();

			// Pixels are copied as one row-major block at x=0; a narrower chart leaves the area to
			// its right transparent, since a new ARGB image starts fully transparent.
			int[] imageArray = new int[w * h];
			imageArray=img.getRGB(0, 0, w, h, imageArray, 0, w); 
			imageNew.setRGB(0, top, w, h, imageArray, 0, w);
			// The next chart starts directly below this one, with no gap between images.
			top+=h;
		}
		
		
		try {
			// The content type is set before the output stream is taken so the response header
			// carries it.
			response.setContentType("image/png");
			OutputStream out = response.getOutputStream();

          // 将图像输出到Servlet输出流中。
          EncoderUtil.writeBufferedImage(imageNew, "png", out );

		} catch (IOException e) {
			// Write errors are only printed; the caller is not told that the image failed to send.
			e.printStackTrace();
		}
	}

}
