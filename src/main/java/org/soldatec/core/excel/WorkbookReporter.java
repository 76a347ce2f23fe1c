/*
 * Builds an HSSF Excel report by copying rows of a template sheet into an output workbook and
 * filling each cell from query results and request parameters. The `showReportToWorkbook`
 * overloads load the template, read the band settings (detail, summary, total and group columns),
 * count the rows and then call `writeWorkBook`, which creates one output sheet per `sheetsize`
 * rows. For each sheet, `writeSheet` walks the template rows. The detail band is repeated once per
 * data row, the summary and total bands are written once, and every other row is copied once.
 * `copyRow` then turns each template cell's text into a value, using a lookup map and the
 * `fieldTypes` taken from the first data row. All run state sits in instance fields, so one
 * instance serves one report run, and `showReportToWorkbook` must run before anything else reads
 * those fields.
 */
package org.soldatec.core.excel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFFooter;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.soldatec.cal.CommonCalculator;
import org.soldatec.cal.ExcelCalculator;
import org.soldatec.commons.ZReportContext;
import org.soldatec.config.sysmanager.entity.Report;
import org.soldatec.core.BaseReporter;
import org.soldatec.core.html.component.Page;
import org.soldatec.datasource.AbstractDataProcessor;
import org.soldatec.datasource.DataProcessorFactory;
import org.soldatec.exception.ZReportException;
import org.soldatec.log.LogHelper;
import org.soldatec.util.ByteCodeUtil;
import org.soldatec.util.DateUtil;

/**
 * Instance fields carry the report, parameters, template and output workbook between the private
 * steps, so methods here read them rather than taking them as arguments.
 */
public class WorkbookReporter extends BaseReporter
{
    /**
     * Source of query rows; `getData` is called with the current `params`, whose `page` and
     * `pagesize` entries `writeWorkBook` sets per sheet.
     */
    private Page page = new Page();
    
    private Map params;
    
    /**
     * Holds each request parameter again under the key `$P{name}`, so template cells holding that
     * text resolve straight to the parameter value.
     */
    private Map properties = new HashMap();

    private Report report;

    private String queryname;

    /**
     * Template row numbers from the `detailrows` attribute, 1-based; only the first and last
     * entries are used to bound the band.
     */
    private int[] detailrows;

    private int[] summaryrows;

    private int[] totalrows;
    
    /**
     * 1-based column numbers whose runs of equal values are merged vertically after each sheet is
     * written.
     */
    private int[] groupcells;

    
    /**
     * Maximum data rows per output sheet; it defaults to 65535 when the report sets no
     * `sheetsize`.
     */
    private int sheetsize;

    private int rowindex = 0;
    
    /**
     * Total row count of the query, from `$COUNT{*}`; it decides how many sheets are created.
     */
    private int rowcount = 0;
    
    /**
     * Highest column index holding a cell in any template row, found in `writeWorkBook` before any
     * copying starts.
     */
    private int modelcellcount = 0;
    
    private int modelsheetid = 0;

    /**
     * Template workbook that rows, styles and fonts are read from; it is never written to.
     */
    private HSSFWorkbook model_wb;

    private HSSFWorkbook workbook = null;

    /**
     * Maps upper-cased expressions such as `$F{NAME}` or `$SUM{NAME}` to a type code in string
     * form; it is rebuilt from the first row of each detail pass.
     */
    private Map fieldTypes = new HashMap();


    /**
     * Names of every output sheet created, in creation order, such as `Sheet1_1` and `Sheet1_2`.
     */
    private List sheetnames = new ArrayList();
    
    private HSSFWorkbook getModelWorkbook()
    {
        return this.model_wb;
    }
    
    /**
     * Returns the rows from `start` to `end` inclusive and keeps `null` entries for rows missing
     * in the template. `copyRow` skips those `null` entries, but they still count toward the band
     * height.
     */
    private List<HSSFRow>   getModelRows(HSSFSheet modelsheet,int start,int end)
    {
        List<HSSFRow> list = new ArrayList<HSSFRow>();
        for(int i=start;i<=end;i++)
        {
            HSSFRow r = modelsheet.getRow(i);
            list.add(r);
        }
        return list;
    }
	/**
	 * Uses `modelcellcount`, so it must run after `writeWorkBook` has scanned the template; the
	 * loop copies widths of columns 0 to `modelcellcount - 1`.
	 */
	private void copyColumnWidth(HSSFSheet modelsheet, HSSFSheet mysheet) {
		for (int i = 0; i < modelcellcount; i++) {
			int w = modelsheet.getColumnWidth(i);

			mysheet.setColumnWidth(i, w);
		}

		// Copies the page layout along with the widths (margins, footer text, print setup and
		// horizontal centering), so every generated sheet prints like the template.
		mysheet.setMargin(HSSFSheet.BottomMargin, modelsheet
				.getMargin(HSSFSheet.BottomMargin));
		mysheet.setMargin(HSSFSheet.LeftMargin, modelsheet
				.getMargin(HSSFSheet.LeftMargin));
		mysheet.setMargin(HSSFSheet.RightMargin, modelsheet
				.getMargin(HSSFSheet.RightMargin));
		mysheet.setMargin(HSSFSheet.TopMargin, modelsheet
				.getMargin(HSSFSheet.TopMargin));

		HSSFFooter footer = modelsheet.getFooter();
		HSSFFooter myfooter = mysheet.getFooter();
		myfooter.setCenter(footer.getCenter());
		myfooter.setLeft(footer.getLeft());
		myfooter.setRight(footer.getRight());

		HSSFPrintSetup ps = modelsheet.getPrintSetup();
		HSSFPrintSetup myps = mysheet.getPrintSetup();
		myps.setHeaderMargin(ps.getHeaderMargin());
		myps.setFooterMargin(ps.getFooterMargin());
		myps.setLandscape(ps.getLandscape());
		myps.setPaperSize(ps.getPaperSize());

		myps.setFitWidth(ps.getFitWidth());
		myps.setFitHeight(ps.getFitHeight());
		myps.setHResolution(ps.getHResolution());
		myps.setVResolution(ps.getVResolution());

		mysheet.setHorizontallyCenter(modelsheet.getHorizontallyCenter());
	}
	    
    /**
     * Repeats a template row break at the same offset inside the copied band. For example, a break
     * at template row 5 in band 4..6 written at output row 20 becomes a break at row 21.
     */
    private void copyRowbreak(HSSFSheet modelsheet,HSSFSheet mysheet,int model_rs,int model_re,int myrow)
    {
        int[] rbs = modelsheet.getRowBreaks();
        if(rbs == null) return;
        for(int i=0;i<rbs.length;i++)
        {
            if(rbs[i]>=model_rs&&rbs[i]<=model_re)
            {
                mysheet.setRowBreak(rbs[i]-model_rs+myrow);
            }
        }
    }
    
    // Merges consecutive rows with equal values in each group column.
    private void megetdRegionOfGroups(HSSFSheet mysheet) {
    	// Starts with no group columns configured, in which case the method does nothing.
    	if(groupcells!=null&&groupcells.length>0){
	    	// `rowid[i]` is the first row of the current run in group column `i`; `lastvalue[i]`
	    	// is that run's text. The placeholder start value makes the first row open a new run.
	    	int[] rowid = new int[groupcells.length];
	    	String[]  lastvalue = new String[groupcells.length];
	    	for(int i=0;i<groupcells.length;i++)
	    	{
	    		rowid[i] = 0;
	    		lastvalue[i] = "###################";
	    	}
	    	// `currentrow` counts rows in iterator order. It equals the row index only when the
	    	// output rows are contiguous from 0, which is how `writeSheet` writes them.
	    	int currentrow = 0;
	    	Iterator it = mysheet.rowIterator();
	    	while(it.hasNext())
	    	{
	    		HSSFRow row = (HSSFRow)it.next();
	    		for(int i=0;i<groupcells.length;i++)
	    		{
	    			// Group settings are 1-based, hence the `- 1`. An empty text cell is created
	    			// where none exists, so blank rows compare as "" and can join a run.
	    			HSSFCell cell = row.getCell(groupcells[i]-1);
	    			if (cell == null) {
	    				cell = row.createCell(groupcells[i]-1);
	    				cell.setCellValue(new HSSFRichTextString(""));
	    			}
	    			String val = getCellStringValue(cell);
	    			
	                // A changed value closes the previous run. For example, values A, A, A, B in
	                // rows 0 to 3: at row 3 the run 0..2 is longer than one row, so it is merged
	                // and centered, and a new run starts at 3.
	                if(!val.equals(lastvalue[i]))
	                {
		                if(rowid[i]<currentrow -1)
		                {
		                    CellRangeAddress reg = new CellRangeAddress(rowid[i],currentrow-1,groupcells[i]-1,groupcells[i]-1);
		                    mysheet.addMergedRegion(reg);
		                    HSSFCell regcell = (HSSFCell)mysheet.getRow(rowid[i]).getCell(groupcells[i]-1);
		                    regcell.getCellStyle().setVerticalAlignment(CellStyle.VERTICAL_CENTER);
		                }
		                rowid[i] = currentrow;
		                lastvalue[i] = val;
	                }
	    		}
	    		
				currentrow++;
	    	}
	        // Closes the run still open at the last row, because the loop only merges when a value
	        // changes.
	        for(int i=0;i<groupcells.length;i++)
	        {
                if(rowid[i]<currentrow-1)
                {
                    CellRangeAddress reg = new CellRangeAddress(rowid[i],currentrow-1,groupcells[i]-1,groupcells[i]-1);
                    mysheet.addMergedRegion(reg);
                    
                    // Makes sure both the top and bottom cells of the final run exist before its
                    // top cell is vertically centered.
                    HSSFCell lastCell = mysheet.getRow(currentrow -1).getCell(groupcells[i]-1);
        			if (lastCell == null) {
        				lastCell = mysheet.getRow(currentrow -1).createCell(groupcells[i]-1);
        				lastCell.setCellValue(new HSSFRichTextString(""));
        			}
        			
                    HSSFCell firstCell = mysheet.getRow(rowid[i]).getCell(groupcells[i]-1);
        			if (firstCell == null) {
        				firstCell = mysheet.getRow(rowid[i]).createCell(groupcells[i]-1);
        				firstCell.setCellValue(new HSSFRichTextString(""));
        			}
                    firstCell.getCellStyle().setVerticalAlignment(CellStyle.VERTICAL_CENTER);
                }
	        }
        }
    }
    
    // Copies the model's merged regions lying within the given rows, shifted to the target row.
    private void copyMegetdRegion(HSSFSheet modelsheet,HSSFSheet mysheet,int model_rs,int model_re,int myrow)
    {
        // Probes merged-region indexes 0 to 1199 one by one. An index that throws is ignored, so
        // regions at higher indexes are not copied.
        for(int i=0;i<1200;i++)
        {
            try
            {
                CellRangeAddress reg = modelsheet.getMergedRegion(i);
                if(reg==null) continue;
                // Only regions lying wholly inside the band are copied, shifted by `myrow -
                // model_rs`. For example, a region spanning rows 4..5 in band 4..6 copied to row
                // 20 becomes rows 20..21.
                if(reg.getFirstRow()>=model_rs&&reg.getLastRow()<=model_re)
                {
                    int h = reg.getFirstRow()-model_rs;
                    int h2 = reg.getLastRow()-model_rs;
                    // Skips regions that span a single cell, since merging one cell has no effect.
                    if(myrow+h<myrow+h2||reg.getFirstColumn()<reg.getLastColumn())
                    {
                        CellRangeAddress r = new CellRangeAddress(myrow+h,myrow+h2,reg.getFirstColumn(),reg.getLastColumn());
                        mysheet.addMergedRegion(r);
                    }
                    
                }
            } catch (Exception e)
            {
            }
            
        }
    }
    
    /**
     * Writes the template rows to consecutive output rows starting at `newrow`, all resolved with
     * the same value map.
     */
    private void copyRows(List<HSSFRow> rows,HSSFSheet sheet,int newrow,Map params)
    {
        if(rows==null) return;
        for(HSSFRow row:rows)
        {
            copyRow(row,sheet,newrow++,params);
        }
    }
    
    /**
     * Turns Java's scientific notation back into plain digits so that large numbers read as their
     * text. For example, "1.234567E7" matches and becomes "12345670", while "12.0" has no exponent
     * and is returned unchanged. The "#" pattern drops any fraction.
     */
    public static String getNumericValue(String account) {
        String regex = "^((\\d+.?\\d+)[Ee]{1}(\\d+))$";
        Pattern pattern = Pattern.compile(regex);
        Matcher m = pattern.matcher(account);
        boolean b = m.matches();
        
        if(b) {
            DecimalFormat df = new DecimalFormat("#");
            account =  df.format(Double.parseDouble(account));
        }
        
        return account;
    }
    /**
     * Produces the text used as a lookup key for a cell. A `null` or blank cell gives "". Numeric
     * cells, and formulas with a numeric cached result, give their number passed through
     * `getNumericValue`. Other cells give their string, falling back to the numeric value and then
     * to "".
     */
    private String getCellStringValue(HSSFCell cell) {
		if (cell == null) {
			return "";
		}
		String key = "";
		if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
			key = "" + cell.getNumericCellValue();
            key = this.getNumericValue(key);
		} else if (cell.getCellType() == HSSFCell.CELL_TYPE_FORMULA && cell.getCachedFormulaResultType() == HSSFCell.CELL_TYPE_NUMERIC) {
			key = "" + cell.getNumericCellValue();
            key = this.getNumericValue(key);
		} else if (cell.getCellType() == HSSFCell.CELL_TYPE_BLANK) {
			key = "";
		} else {
			try {
				key = cell.getRichStringCellValue().toString();
			} catch (Exception e) {
				try {
					key = "" + cell.getNumericCellValue();
				} catch (Exception ee) {
					key = "";
				}
			}
		}
		return key;
    }
    /**
     * Copies one template row into `my_row_id` of the output sheet, cell by cell up to
     * `modelcellcount`, and skips template cells that do not exist.
     */
    private void copyRow(HSSFRow model_row,HSSFSheet my_sheet,int my_row_id,Map params)
    {
        if(model_row == null) return;
        model_row.getRowNum();
        HSSFRow myrow = my_sheet.getRow(my_row_id);
        if(myrow == null)
            myrow = my_sheet.createRow(my_row_id);
        myrow.setHeight(model_row.getHeight());
        for(int cellid=0;cellid<=this.modelcellcount;cellid++)
        {
            HSSFCell model_cell = model_row.getCell(cellid);
            if(model_cell == null) continue;
            HSSFCell mycell = myrow.getCell(cellid);
            if(mycell == null)
                mycell = myrow.createCell(cellid);
            mycell.setCellType(model_cell.getCellType());
            
            HSSFCellStyle style = model_cell.getCellStyle();
            
            // Takes the output style and font at the same index as the template's. When both
            // workbooks are built from the same template bytes, as in the two-argument overload,
            // these indexes point to matching entries. The attributes are then copied over.
            HSSFCellStyle mystyle = this.workbook.getCellStyleAt(style.getIndex());
            if (mystyle == null)
            {
                mystyle = this.workbook.createCellStyle();
            }
            mystyle.setBorderBottom(style.getBorderBottom());
            mystyle.setBorderLeft(style.getBorderLeft());
            mystyle.setBorderTop(style.getBorderTop());
            mystyle.setBorderRight(style.getBorderRight());
            mystyle.setDataFormat(style.getDataFormat());
            mystyle.setAlignment(style.getAlignment());
                      

            mystyle.setFillBackgroundColor(style.getFillBackgroundColor());
            mystyle.setFillForegroundColor(style.getFillForegroundColor());
            mystyle.setVerticalAlignment(style.getVerticalAlignment());

            
            HSSFFont cellFont = this.getModelWorkbook().getFontAt(model_cell.getCellStyle().getFontIndex());


            HSSFFont myfont = this.workbook.getFontAt(cellFont.getIndex());
            if (myfont == null) {
                myfont = this.workbook.createFont();
            }
            
            myfont.setBoldweight(cellFont.getBoldweight());
            myfont.setColor(cellFont.getColor());
            myfont.setFontName(cellFont.getFontName());
            myfont.setFontHeight(cellFont.getFontHeight());
            myfont.setFontHeightInPoints(cellFont.getFontHeightInPoints());
            myfont.setItalic(cellFont.getItalic());
            myfont.setStrikeout(cellFont.getStrikeout());
            myfont.setTypeOffset(cellFont.getTypeOffset());
            mystyle.setFont(myfont);                       
            
            
            // The template cell's text is the key: it is first looked up directly in `params` (the
            // value map built by the caller).
            String key = this.getCellStringValue(model_cell);
            if(key != null)
            {
                Object val = params.get(key);
                if(val == null)
                {
                	 boolean isNumber = false;
                	 try{
                		 Double.parseDouble(val.toString());
                		 isNumber = true;
                	 }catch(Exception e){
                		 isNumber =false;
                	 }
                	 // When the lookup misses and the text contains "$", the whole text is
                	 // evaluated as a report expression with the request parameters. If nothing is
                	 // found, the template text itself is written.
                	 if(!isNumber&&key.indexOf("$")>=0)
                    val = ExcelCalculator.getInstance().generateReportExpValue_excel(key,null,null,params);
                }
                
                if(val == null) val = key;
                if(val == null) val = "";
                
                // The type comes from `fieldTypes` using the trimmed, upper-cased cell text. Text
                // that is not a field expression finds no entry and falls through to the generic
                // branches.
                Object type = fieldTypes.get(key.trim().toUpperCase());
                
               // Date (91) and timestamp (93) values are parsed first with a date-time pattern,
               // then with "yyyy-MM-dd". If both parsing attempts fail, the value is written as
               // parameter-substituted text.
               if(type != null && (type.equals("91")||type.equals("93")))
                {
                    try
                    {
                        Date d = DateUtil.stringToDate(val.toString(),"yyyy-MM-dd hh24:mm:ss");
                        mycell.setCellValue(d);

                        	
                    } catch (Exception ex)
                    {
                        try{
                        Date d = DateUtil.stringToDate(val.toString(),"yyyy-MM-dd");
                        mycell.setCellValue(d);
                        
                        }catch(Exception es){
                            
                            val = CommonCalculator.getInstance().generateReportParameters(val.toString(), params);
                            mycell.setCellValue(new HSSFRichTextString(val.toString()));
                        }
                        
                    }
                }
                else if(type != null && (type.equals("4")||type.equals("8")||type.equals("6")))
                {
			        // Integer, double and float codes (4, 8, 6) become numeric cells through
			        // `BigDecimal`. For example, "12.5" is written as 12.5, while text that is not
			        // a number falls back to a string cell.
			        try{
                        BigDecimal bd = new BigDecimal(val.toString());
                        bd.setScale(4,  BigDecimal.ROUND_HALF_UP);
                        mycell.setCellValue(bd.doubleValue());
                    } catch (Exception ex)
                    {
                        
                        val = CommonCalculator.getInstance().generateReportParameters(val.toString(), params);
                        mycell.setCellValue(new HSSFRichTextString(val.toString()));
                    }
                }
                else
                {
                    
                    // A Blob (2004) or binary (-2) value is drawn as a picture anchored at this
                    // cell instead of being written as a cell value. A `String` is converted to
                    // bytes with `getBytes()` first.
                    if(type != null&& type.equals("2004"))
                    {
                        if(val instanceof Blob)
                            this.writePicture(workbook, my_sheet, my_row_id, cellid, (Blob)val);
                    }
                    else if(type != null&& type.equals("-2"))
                    {
                    	if(val instanceof byte[])
                    	{
                    		this.writePicture(workbook, my_sheet, my_row_id, cellid, (byte[])val);
                    	}else if(val instanceof String){
                    		this.writePicture(workbook, my_sheet, my_row_id, cellid, val.toString().getBytes());
                    	}
                    }
                    else if(model_cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC && key.equals(val.toString()))
                    {
                        mycell.setCellValue(model_cell.getNumericCellValue());
                    }
                    else
                    {
                        val = CommonCalculator.getInstance().generateReportParameters(val.toString(),params);
                        mycell.setCellValue(new HSSFRichTextString(val.toString()));
                    }
                }
            }
            
            // The style is set after the value, for every existing template cell, including cells
            // whose value was drawn as a picture.
            mycell.setCellStyle(mystyle);
            
        }
    }
    
    
    /**
     * Anchors the image across the full width and height of the single cell at `row` and `cell`,
     * and creates the drawing layer on the first call. The bytes are added as JPEG, and any
     * failure propagates to the caller.
     */
    private boolean writePicture(HSSFWorkbook wb,HSSFSheet sheet,int row,int cell,byte[] bytes)
    {
        if(bytes == null)
            return false;
        try
        {
            HSSFClientAnchor anchor = new HSSFClientAnchor(0,0,1023,255,(short)cell,row,(short)cell,row);
            anchor.setAnchorType(3);
            HSSFPatriarch patriarch = sheet.getDrawingPatriarch(); 
            if(patriarch == null)
                patriarch = sheet.createDrawingPatriarch(); 
            patriarch.createPicture(anchor,wb.addPicture(bytes,HSSFWorkbook.PICTURE_TYPE_JPEG));
            return true;
        }catch(Throwable e)
        {
            throw e;
        }
    }
    
    /**
     * Decodes the Blob image and re-encodes it as JPEG, then anchors it from the given cell over
     * two columns and eight rows. An `IOException` returns `false`; an `SQLException` is printed
     * and also ends in `false`.
     */
    private boolean writePicture(HSSFWorkbook wb,HSSFSheet sheet,int row,int cell,Blob blob)
    {
        
        if(blob == null)
            return false;
        
        BufferedImage bufferImg = null;
        try
        {
            ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
            bufferImg = ImageIO.read(blob.getBinaryStream());
            ImageIO.write(bufferImg, "jpeg", byteArrayOut);
            
            bufferImg.getWidth();
            bufferImg.getHeight();
            HSSFClientAnchor anchor = new HSSFClientAnchor(10,10,10,10,(short)cell,row,(short)(cell+2),row+8);
            anchor.setAnchorType(3);
            HSSFPatriarch patriarch = sheet.getDrawingPatriarch(); 
            if(patriarch == null)
                patriarch = sheet.createDrawingPatriarch(); 
            patriarch.createPicture(anchor,wb.addPicture(byteArrayOut.toByteArray(),HSSFWorkbook.PICTURE_TYPE_JPEG));
            return true;
        } catch (IOException e)
        {
            e.printStackTrace();
            return false;
        } catch (SQLException e)
        {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Writes the detail band once per data row, stacking copies one after another from `rowid`. It
     * returns the first free row after the last copy.
     */
    private int writeDetail(int start,int end,HSSFSheet sheet,int rowid) throws ZReportException
    {
        HSSFSheet modelsheet = this.getModelWorkbook().getSheetAt(modelsheetid);
        List<HSSFRow> modelRows = getModelRows(modelsheet,start,end);;
        // `sep` marks cell boundaries, so the template texts and the evaluated result can be split
        // back into matching pieces.
        String sep = "zreport";
        String exp="";
        // All cell texts of the detail rows joined into one expression, evaluated once per data row
        for(HSSFRow row:modelRows)
        {
            Iterator it = row.cellIterator();
            while(it.hasNext())
            {
                HSSFCell cell = (HSSFCell)it.next();
                String val = getCellStringValue(cell);
                exp += sep+val;
            }
            
        }
        Collection values = this.page.getData(report,queryname , params);
        
        int c = 0;
        for(Iterator it=values.iterator();it.hasNext();)
        {
        	Object object = it.next();
        	// Column types are taken from the first data row only and reused for every later row.
        	if(c == 0)
        	{
        		this.generateFieldTypes((Map)object);
        	}
            
            // Maps each template text to its evaluated text. For example, cells `$F{NAME}` and
            // `$F{AGE}` give exp "zreport$F{NAME}zreport$F{AGE}". If that evaluates to
            // "zreportabczreport30", the map gets `$F{NAME}`→"abc" and `$F{AGE}`→"30", plus ""→""
            // from the leading separator.
            String valueExp = ExcelCalculator.getInstance().generateReportExpValue_excel(exp,object,values,params);
            String [] keys =exp.split(sep);
            String[] vals = valueExp.split(sep);
            Map totalMap = new HashMap();
            if(keys!=null&&keys.length>0)
            {
                // `Math.min` keeps the pairing within bounds when `split` drops trailing empty
                // pieces from one side.
                for(int i=0;i<Math.min(keys.length, vals.length);i++)
                {
                    totalMap.put(keys[i],vals[i]);
                }
            }
            // Parameter entries (`$P{...}`) are added last, so they win over a detail text with
            // the same key.
            totalMap.putAll(this.properties);
            copyRows(modelRows,sheet,rowid,totalMap);
            // Merged regions and row breaks are copied at each band's own offset, so every
            // repeated copy keeps the template's layout.
            copyMegetdRegion(modelsheet,sheet,start,end,rowid);
            copyRowbreak(modelsheet,sheet,start,end,rowid);
            rowid = rowid + modelRows.size();
            c++;
        }
        return rowid;
    }
    // Maps field expressions to java.sql.Types codes derived from the values of a data row.
    private Map generateFieldTypes(Map obj)
    {
    	// Cleared first so types left over from an earlier sheet's detail pass do not linger.
    	this.fieldTypes.clear();
    	for(Iterator it = obj.keySet().iterator();it.hasNext();)
        {
            Object key = it.next();
            Object val = obj.get(key);
            
            // 12 is the default code, used for `null` and any class not listed below; `BigDecimal`
            // is grouped with `Double` under 8.
            int type = 12;
            if(val != null&&val instanceof java.sql.Date)
                type = 91;
            else if(val != null&&val instanceof java.sql.Timestamp)
                type = 93;
            else if(val != null&&val instanceof java.lang.Double)
                type = 8;
            else if(val != null&&val instanceof java.lang.Float)
                type = 6;
            else if(val != null&&val instanceof java.lang.Integer)
                type = 4;
            else if(val != null&&val instanceof java.math.BigDecimal)
                type = 8;
            else if(val != null&&val instanceof java.sql.Blob)
                type = 2004;
            else if(val != null&&val instanceof java.sql.Clob)
                type = 2005;
            else if(val != null&&val instanceof byte[])
                type = -2;
            else 
            	type = 12;
            {
				key = ("" + key).toUpperCase();
				// Registers each field under the field reference and all four aggregate forms, so
				// cells holding `$SUM{X}` get the same type as `$F{X}`.
				fieldTypes.put("$F{" + key + "}", "" + type);
				fieldTypes.put("$SUM{" + key + "}", "" + type);
				fieldTypes.put("$AVG{" + key + "}", "" + type);
				fieldTypes.put("$MAX{" + key + "}", "" + type);
				fieldTypes.put("$MIN{" + key + "}", "" + type);
			
            }
        }
    	return fieldTypes;
    }
    
    /**
     * Writes the summary band once. Its expressions are evaluated with no current row and with the
     * whole query collection, then copied at `rowid`; the method returns the next free row.
     */
    private int writeSummary(int start,int end,HSSFSheet sheet,int rowid) throws ZReportException
    {
        
        HSSFSheet modelsheet = this.getModelWorkbook().getSheetAt(modelsheetid);
        String sep = "#zreport_sep#";
        String exp="";
        List<HSSFRow> modelRows = getModelRows(modelsheet,start,end);;   
        for(HSSFRow row:modelRows)
        {
            Iterator it = row.cellIterator();
            while(it.hasNext())
            {
                HSSFCell cell = (HSSFCell)it.next();
                String val = getCellStringValue(cell);
                exp += sep+val;
            }
            
        }
        Collection result = this.page.getData(report,queryname,params);
        
        String valueExp = ExcelCalculator.getInstance().generateReportExpValue_excel(exp,null,result,params);
        String [] keys =exp.split(sep);
        String[] vals = valueExp.split(sep);
        Map totalMap = new HashMap();
        if(keys!=null&&keys.length>0)
        {
            for(int i=0;i<Math.min(keys.length, vals.length);i++)
            {
                totalMap.put(keys[i],vals[i]);
            }
        }
        totalMap.putAll(this.properties);
        copyRows(modelRows,sheet,rowid,totalMap);
        this.copyMegetdRegion(modelsheet,sheet,start,end,rowid);
        this.copyRowbreak(modelsheet,sheet,start,end,rowid);
        rowid = rowid + modelRows.size();
        return rowid;
    }
    
    /**
     * Writes the total band once and returns the next free row. Unlike the other bands, only
     * string cells enter the expression here.
     */
    private int writeTotal(int start,int end,HSSFSheet sheet,int rowid) throws ZReportException
    {
        
        HSSFSheet modelsheet = this.getModelWorkbook().getSheetAt(modelsheetid);
        List<HSSFRow> modelRows = getModelRows(modelsheet,start,end);;   
        String sep = "#zreport_sep#";
        String exp="";
        for(HSSFRow row:modelRows)
        {
            Iterator it = row.cellIterator();
            while(it.hasNext())
            {
                HSSFCell cell = (HSSFCell)it.next();
                if(cell.getCellType()==HSSFCell.CELL_TYPE_STRING)
                {
                    String val = cell.getRichStringCellValue().toString();
                    exp += sep+val;
                }
                
            }
            
        }
        // Aggregate expressions such as $SUM{FIELD} are computed by the data processor
        List<String> expList = new ArrayList<String>();
        // Collects every aggregate token such as `$SUM{AMOUNT}` or `$COUNT{*}` in the order it
        // appears. `ds.total` returns one result per token in that same order.
        Pattern p = Pattern.compile("\\$"+Report.arrayToReg(Report.PREFIX_FUNCTIONS)+"\\{\\s*[\\w\\*]*\\s*\\}");
        Matcher m = p.matcher(exp);
        String prefix = "";
        while(m.find())
        {
            String tok = m.group();
            expList.add(tok.trim());
            prefix = prefix + tok.trim();
        }
        String[] exps = new String[expList.size()];
        expList.toArray(exps);
        
        AbstractDataProcessor ds = DataProcessorFactory.getDataProcessor(report, queryname);
        String[] total = ds.total(report,queryname,params,exps);
        
        String valueExp = exp;
        // Each token is replaced textually by its result, a `null` result becomes "", and an empty
        // result array turns every token into "0". Only after that is the rest of the text
        // evaluated.
        for (int i=0;i<exps.length;i++)
        {
            if(total!=null&&total.length>0)
            {
                valueExp = valueExp.replace(exps[i],total[i]==null?"":total[i]);
            }
            else
            {
                valueExp = valueExp.replace(exps[i],"0");
            }
        }
        valueExp = ExcelCalculator.getInstance().generateReportExpValue_excel(valueExp,null,null,params);
        String [] keys =exp.split(sep);
        String[] vals = valueExp.split(sep);
        Map totalMap = new HashMap();
        if(keys!=null&&keys.length>0)
        {
            for(int i=0;i<Math.min(keys.length, vals.length);i++)
            {
                totalMap.put(keys[i],vals[i]);
            }
        }
        // The raw request parameters are added under their plain names, not the `$P{}` keys used
        // by the detail and summary bands.
        totalMap.putAll(this.params);
        copyRows(modelRows,sheet,rowid,totalMap);
        this.copyMegetdRegion(modelsheet,sheet,start,end,rowid);
        this.copyRowbreak(modelsheet,sheet,start,end,rowid);
        rowid = rowid + modelRows.size();
        return rowid;
    }
    
    /**
     * Walks the template rows in order, writing each band when its first row is reached. A band's
     * remaining template rows are skipped through its counter.
     */
    private void writeSheet(HSSFSheet sheet) throws ZReportException
    {
        int rowid = 0;
        int detailTimes = 0;
        int summaryTimes = 0;
        int totalTimes = 0;

        HSSFSheet modelsheet = this.getModelWorkbook().getSheetAt(modelsheetid);
        int modelrowid = 0;
        while(modelrowid<=modelsheet.getLastRowNum())
        {
            // Band bounds are 1-based in the settings, hence the `- 1`. For example, detailrows
            // "3,4" covers template rows 2..3. When ranges overlap, detail is checked before
            // summary, and summary before total.
            if(detailrows!=null&&modelrowid>=detailrows[0]-1&&modelrowid<=detailrows[detailrows.length-1]-1)
            {
                if(detailTimes==0)
                    rowid = writeDetail(detailrows[0]-1,detailrows[detailrows.length-1]-1,sheet,rowid);
                detailTimes++;
            }
            else if(summaryrows!=null&&modelrowid>=summaryrows[0]-1&&modelrowid<=summaryrows[summaryrows.length-1]-1)
            {
                if(summaryTimes==0)
                    rowid = writeSummary(summaryrows[0]-1,summaryrows[summaryrows.length-1]-1,sheet,rowid);
                summaryTimes++;
            }
            else if(totalrows!=null&&modelrowid>=totalrows[0]-1&&modelrowid<=totalrows[totalrows.length-1]-1)
            {
                if(totalTimes==0)
                    rowid = writeTotal(totalrows[0]-1,totalrows[totalrows.length-1]-1,sheet,rowid);
                totalTimes++;
            }else
            {
                // A row outside every band is copied once, filled from the parameters merged with
                // the first data row's fields, so headers can show values from the first record.
                Collection result = this.page.getData(report,queryname, params);
                Map otherParams = new HashMap();
                otherParams.putAll(params);
                if(result!=null&&result.size()>0)
                {
                    Map firstrow = (Map)(Map)result.iterator().next();
                    otherParams.putAll(firstrow);
                }
                List<HSSFRow> modelRows = getModelRows(modelsheet,modelrowid,modelrowid);;

                copyRows(modelRows,sheet,rowid,otherParams);
                this.copyMegetdRegion(modelsheet,sheet,modelrowid,modelrowid,rowid);
                this.copyRowbreak(modelsheet,sheet,modelrowid,modelrowid,rowid);
                rowid = rowid + modelRows.size();
            }          
            modelrowid++;
        }
        
    }
    
    private void writeWorkBook() throws ZReportException
    {
    	
        
        String sheetName = this.getModelWorkbook().getSheetName(modelsheetid);
        HSSFSheet modelsheet = this.getModelWorkbook().getSheetAt(modelsheetid);
        Iterator it = modelsheet.rowIterator();
        while(it.hasNext())
        {
            HSSFRow row = (HSSFRow)it.next();
            // Scans columns 0 to 254 of every template row so that `modelcellcount` covers the
            // widest row.
            for(int i=0;i<255;i++)
            {
                HSSFCell cell = row.getCell(i);
                if(cell!= null&&this.modelcellcount<i)
                    modelcellcount = i;
                    
            }
        }
        
        String p = (String)this.params.get("page");

        
        // Integer division plus one gives the sheet count. For example, 130000 rows with
        // `sheetsize` 65535 gives 130000/65535 = 1, plus 1, which is 2 sheets.
        int lastsheet = Math.round(rowcount/sheetsize+1);
        for(int sheetid = 1;sheetid<=lastsheet;sheetid++)
        {
            
            // `page` and `pagesize` are set before `writeSheet`, which passes `params` to every
            // `page.getData` call made for that sheet.
            params.put("page",""+sheetid);
            params.put("pagesize", ""+sheetsize);
            // Output sheets are named after the template sheet with a 1-based suffix, and an
            // existing sheet of that name is reused.
            String name = sheetName + "_"+sheetid+"";
            HSSFSheet sheet = this.workbook.getSheet(name);
            if(sheet == null)
                sheet = this.workbook.createSheet(name);
            sheetnames.add(name);
            
            copyColumnWidth(this.getModelWorkbook().getSheetAt(modelsheetid),sheet);
            
            writeSheet(sheet);
            
            // Group merging runs on the finished sheet, because it compares values across all
            // written rows.
            megetdRegionOfGroups(sheet);
            
            // The page cache is cleared after each sheet, before the next sheet sets new `page`
            // values.
            page.clearCache();
        }    
    }
    /**
     * Uses `model` as the source and `dist` as the target; the two should be distinct workbook
     * objects, because sheets are removed from `dist`.
     */
    public HSSFWorkbook showReportToWorkbook(Report report, Map params,HSSFWorkbook model,HSSFWorkbook dist) throws ZReportException
    {
        this.report = report;
        String details = report.getExcelAttribute("detailrows");
        
        // Each band setting is a comma list such as "3, 5". A blank entry leaves 0 in its slot,
        // and a non-integer entry throws `NumberFormatException` out of this method.
        if(details!=null&&details.trim().length()>0)
        {
            String [] drs = details.trim().split(",");
            detailrows = new int[drs.length];
            for(int i=0;i<drs.length;i++)
            {
                if(drs[i].trim().equals(""))
                    continue;
                
                int r = Integer.parseInt(drs[i].trim());
                detailrows[i] = r;
            }
        }
        
        String summarys = report.getExcelAttribute("summaryrows");
        if(summarys!=null&&summarys.trim().length()>0)
        {
            String[] drs = summarys.trim().split(",");
            summaryrows = new int[drs.length];
            for(int i=0;i<drs.length;i++)
            {
                if(drs[i].trim().equals(""))
                    continue;
                
                int r = Integer.parseInt(drs[i].trim());
                summaryrows[i] = r;
            }
        }
        
        String totals = report.getExcelAttribute("totalrows");
        if(totals!=null&&totals.trim().length()>0)
        {
            String[] drs = totals.trim().split(",");
            totalrows = new int[drs.length];
            for(int i=0;i<drs.length;i++)
            {
                if(drs[i].trim().equals(""))
                    continue;
                
                int r = Integer.parseInt(drs[i].trim());
                totalrows[i] = r;
            }
        }
        String groups = report.getExcelAttribute("groupcells");
        if(groups!=null&&groups.trim().length()>0)
        {
            String[] drs = groups.trim().split(",");
            groupcells = new int[drs.length];
            for(int i=0;i<drs.length;i++)
            {
                if(drs[i].trim().equals(""))
                    continue;
                
                int r = Integer.parseInt(drs[i].trim());
                groupcells[i] = r;
            }
        }
        
        queryname = report.getExcelAttribute("queryname");
        // Without a `queryname` attribute, the report's own SQL name is used for all queries.
        if(queryname==null) queryname = report.getSqlName();
        
        
        AbstractDataProcessor data = DataProcessorFactory.getDataProcessor(report,queryname);
        // The row count is taken before any sheet is written, because `writeWorkBook` needs it to
        // decide the sheet count.
        String [] total = data.total(report,queryname,params,new String[]{"$COUNT{*}"});
        this.rowcount = Integer.parseInt(total[0]);
        String sts = report.getExcelAttribute("sheetsize");
        if(sts==null||sts.trim().equals("")) sts = "65535";
        sheetsize = Integer.parseInt(sts.trim());
        
        
        this.params = params;

        for(Iterator it = params.keySet().iterator();it.hasNext();)
        {
            Object key = it.next();
            Object val = params.get(key);
            this.properties.put("$P{"+key+"}", val);
        }
        
        
        
        this.model_wb = model;
        this.workbook = dist;
        int i = 0;
        try
        {
            
            // Tries to remove the sheet at index 0 ten times, ignoring failures. This empties a
            // `dist` holding up to ten sheets, such as the template's own sheets, before the
            // generated ones are added.
            while(i<10)
            {
                try{
                this.workbook.removeSheetAt(0);}catch (Exception e) {
                }
                i++;
                
            }
            // Failures during writing are logged and then rethrown to the caller.
            this.writeWorkBook();
        } catch (Exception e1)
        {
            LogHelper.log(e1);
            throw e1;
        }
        
        return this.workbook;
    }
    /**
     * Builds the template and output workbooks and then delegates to the four-argument overload.
     */
    public HSSFWorkbook showReportToWorkbook(Report report, Map params) throws ZReportException
    {
        this.report = report;
        try
        {
            String tempfile = report.getExcelAttribute("template");
            String content = report.getExcelContent();
            // A configured template file is loaded relative to the web path. Otherwise, Base64
            // workbook content stored in the report is used, and when neither exists both
            // workbooks start empty.
            if(tempfile!=null&&!tempfile.trim().equals("")||content==null||content.trim().equals(""))
            {
            	if (tempfile != null && !tempfile.trim().equals("")) {
					String model_path;
					model_path = ZReportContext.contextParams.getWebpath()
							+ tempfile;
					// The same source is read twice so the model and output are separate objects;
					// sheets removed from the output do not affect the model.
					this.workbook = new HSSFWorkbook(new FileInputStream(new File(
							model_path)));
					this.model_wb = new HSSFWorkbook(new FileInputStream(new File(
							model_path)));
				}
            	else
            	{
            		this.workbook = new HSSFWorkbook();
            		this.model_wb = new HSSFWorkbook();
            	}
            }
            else
            {
				byte[] bytes = ByteCodeUtil.decodeFromBase64(content
						.getBytes());
				this.workbook = new HSSFWorkbook(new ByteArrayInputStream(
						bytes));
				this.model_wb = new HSSFWorkbook(new ByteArrayInputStream(
						bytes));
			}
        } catch (Exception e1)
        {
            // Load errors are only logged, and the call below still runs with whatever workbooks
            // were set.
            LogHelper.log(e1);
        }
        
        
        return showReportToWorkbook(report,params,this.model_wb,this.workbook);
    }
    
    

    
    /**
     * Builds the workbook and writes it to `os`. A write failure is logged rather than thrown, and
     * `page.destory()` runs whether or not writing succeeds.
     */
    public void showReport(OutputStream os, Report report, Map params) throws ZReportException
    {
        this.showReportToWorkbook(report, params);
        try
        {
            this.workbook.write(os);
            
        } catch (IOException e)
        {
            LogHelper.log(e);
        } finally
        {
        	page.destory();
        }
        
    }
    
    

    
}
