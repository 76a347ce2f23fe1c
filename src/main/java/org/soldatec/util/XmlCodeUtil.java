/*
 * Provides two pairs of string conversions for HTML entities. codeXml swaps a fixed set of
 * entities for bracketed placeholder tokens, and decodeXml swaps the tokens back. codeHTML and
 * decodeHTML escape and unescape characters through xmlMap, which pairs each entity with the text
 * it is turned into.
 */
package org.soldatec.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XmlCodeUtil {
	private static final String WORD_LT="[WORLD_LT]";
	private static final String WORD_GT="[WORLD_GT]";
	private static final String WORD_AMP="[WORLD_AMP]";
	private static final String WORD_QUOT="[WORLD_QUOT]";
	private static final String WORD_REG="[WORLD_REG]";
	private static final String WORD_COPY="[WORLD_COPY]";
	private static final String WORD_TRADE="[WORLD_TRADE]";
	private static final String WORD_ENSP="[WORLD_ENSP]";
	private static final String WORD_EMSP="[WORLD_EMSP]";
	private static final String WORD_NBSP="[WORLD_NBSP]";
	/**
	 * Pairs placeholder tokens with the entity text that decodeXml writes back for them.
	 */
	public final static Map<String,String> wordMap;
	/**
	 * Maps each entity to its character. &reg; and &trade; map to themselves, so the HTML methods
	 * leave them as they are, while &ensp;, &emsp; and &nbsp; all map to whitespace.
	 */
	public final static Map<String,String> xmlMap;
	 
	static{
		wordMap=new HashMap<String,String>();
		wordMap.put(WORD_LT, "&lt;");
		wordMap.put(WORD_GT, "&gt;");
		wordMap.put(WORD_AMP, "&amp;");
		wordMap.put(WORD_QUOT, "&quot;");
		wordMap.put(WORD_REG, "&reg;");
		wordMap.put(WORD_TRADE, "&trade;");
		wordMap.put(WORD_ENSP, "&ensp;");
		wordMap.put(WORD_EMSP, "&emsp;");
		wordMap.put(WORD_NBSP, "&nbsp;");
		xmlMap=new HashMap<String,String>();
		xmlMap.put("&amp;", "&");
		xmlMap.put("&lt;", "<");
		xmlMap.put("&gt;", ">");
		xmlMap.put("&quot;", "\"");
		xmlMap.put("&reg;", "&reg;");
		xmlMap.put("&trade;", "&trade;");
		xmlMap.put("&ensp;"," ");
		xmlMap.put("&emsp;","  ");
		xmlMap.put("&nbsp;"," ");
	}
	
	/**
	 * @desc  将html中的实体替换为占位符
	 * @Directory  org.soldatec.util.XmlCodeUtil.codeXml
	 * @param html
	 * @return String
	 */
	public static String codeXml(String html){ 
		 // String.replace changes every occurrence, so each loop normally ends after one pass.
		 // Entities are handled before &amp;, so "&amp;lt;" becomes "[WORLD_AMP]lt;" rather than a
		 // less-than token, and decodeXml restores it to "&amp;lt;".
		 while(html.indexOf("&lt;")>=0){ 
   			 html=html.replace("&lt;", WORD_LT); 
   		 } 
   		 while(html.indexOf("&gt;")>=0){ 
   			 html=html.replace("&gt;", WORD_GT); 
   		 } 
   		 while(html.indexOf("&amp;")>=0){ 
   			 html=html.replace("&amp;", WORD_AMP); 
   		 } 
   		 while(html.indexOf("&quot;")>=0){ 
   			 html=html.replace("&quot;", WORD_QUOT); 
   		 } 
   		 while(html.indexOf("&reg;")>=0){ 
   			 html=html.replace("&reg;", WORD_REG); 
   		 } 
   		 while(html.indexOf("&copy;")>=0){ 
   			 html=html.replace("&copy;", WORD_COPY); 
   		 } 
   		 while(html.indexOf("&trade;")>=0){ 
   			 html=html.replace("&trade;", WORD_TRADE); 
   		 } 
   		 while(html.indexOf("&ensp;")>=0){ 
   			 html=html.replace("&ensp;", WORD_ENSP); 
   		 } 
   		 while(html.indexOf("&emsp;")>=0){ 
   			 html=html.replace("&emsp;", WORD_EMSP); 
   		 } 
   		 while(html.indexOf("&nbsp;")>=0){ 
   			 html=html.replace("&nbsp;", WORD_NBSP); 
   		 }
   		 return html;
	}
	
	/**
	 * @desc  将占位符还原为html实体，与codeXml相反
	 * @Directory  org.soldatec.util.XmlCodeUtil.decodeXml
	 * @param html
	 * @return String
	 */
	public static String decodeXml(String html){
		// Applies the same tokens in reverse; input with no bracketed tokens comes back unchanged.
		while(html.indexOf(WORD_LT)>=0){
			html=html.replace(WORD_LT,"&lt;");
		}
		while(html.indexOf(WORD_GT)>=0){
			html=html.replace(WORD_GT,"&gt;");
		}
		while(html.indexOf(WORD_AMP)>=0){
			html=html.replace(WORD_AMP,"&amp;");
		}
		while(html.indexOf(WORD_QUOT)>=0){
			html=html.replace(WORD_QUOT,"&quot;");
		}
		while(html.indexOf(WORD_REG)>=0){
			html=html.replace(WORD_REG,"&reg;");
		}
		while(html.indexOf(WORD_COPY)>=0){
			html=html.replace(WORD_COPY,"&copy;");
		}
		while(html.indexOf(WORD_TRADE)>=0){
			html=html.replace(WORD_TRADE,"&trade;");
		}
		while(html.indexOf(WORD_ENSP)>=0){
			html=html.replace(WORD_ENSP,"&ensp;");
		}
		while(html.indexOf(WORD_EMSP)>=0){
			html=html.replace(WORD_EMSP,"&emsp;");
		}
		while(html.indexOf(WORD_NBSP)>=0){
			html=html.replace(WORD_NBSP,"&nbsp;");
		}
		return html;
	} 
	
	/**
	 * @desc 将html编码　先将'&'替换成'&amp;'，再将字符替换为对应实体
	 * @Directory  org.soldatec.util.XmlCodeUtil.codeHTML
	 * @param html
	 * @return String
	 */
	public static String codeHTML(String html){ 
		 // Ampersands are escaped first so the entities added next are not escaped again; "a<b &
		 // c" becomes "a&lt;b &amp; c".
		 html=html.replace("&", "&amp;");
		 Iterator it=xmlMap.keySet().iterator();
		 while (it.hasNext()) {
			String key = (String) it.next();
			String val = xmlMap.get(key);
			// The entry whose value is "&" is skipped because ampersands were already handled
			// above.
			if(!val.equals("&")){
				// Keys are visited in HashMap order; since several entities decode to spaces,
				// which entity plain spaces end up as depends on that order.
				html = html.replace(val, key);
			}
		 }
		 return html;
	}
	/**
	 * @desc  将编码的html转义恢复，与codeHTML相反
	 * @Directory  org.soldatec.util.XmlCodeUtil.decodeHTML
	 * @param html
	 * @return String
	 */
	public static String decodeHTML(String html){ 
		 // &amp; is undone first and the remaining entities are then replaced one by one, e.g.
		 // "&lt;b&gt;" becomes "<b>".
		 html=html.replace("&amp;", "&");
		 Iterator it=xmlMap.keySet().iterator();
		 while (it.hasNext()) {
			String key = (String) it.next();
			String val = xmlMap.get(key);
			if(!val.equals("&")){
				html=html.replace(key, val);
			} 
		 }
		 return html;
	}
	
	
}
