/*
 * Fills an Excel 2007 workbook from a template workbook and a report definition, replacing
 * placeholder text in each copied template cell with values, pictures or codes. The public entry
 * points load the template twice, once as the model that is read and once as the output, then
 * parse the report's Excel attributes into fields. These attributes are the detail, summary and
 * total row bands, the group columns, the query names and the sheet size. writeWorkBook writes one
 * output sheet per page of query rows through writeSheet. writeSheet walks the template rows once,
 * expanding the detail band per record, the summary band once from the whole result and the total
 * band once from aggregate queries. copyRow turns each cell's text into text, numbers, dates or
 * pictures, and every writer depends on the instance fields set by showReportToWorkbook, which
 * must run first.
 */
package org.soldatec.core.excel;

import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.BarcodeQRCode;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.SQLException;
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

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.Units;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPrintSetup;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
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
import org.soldatec.util.XmlBeanUtil;

/**
 * 输出Excel 2007文件
 * 生成Excel文件
 */
public class XWorkbookReporter extends BaseReporter {

    /**
     * Data source for band and sheet data; getData is called with the report, query name and
     * params, its cache is cleared after each sheet, and destory is called once the workbook has
     * been written.
     */
    private Page page = new Page();

    /**
     * The caller's parameter map, kept by reference and changed in place: writeWorkBook puts
     * "page" and "pagesize" into it for each sheet, and writeSheet adds the first record's fields
     * where a key has no value yet.
     */
    private Map params;

    /**
     * Maps "$P{name}" to each caller parameter value; filled in showReportToWorkbook and merged
     * into the value maps of the detail and summary bands so such placeholders resolve by exact
     * text.
     */
    private Map properties = new HashMap();

    /**
     * Report definition that supplies the Excel attributes and is passed to every data and total
     * call.
     */
    private Report report;

    /**
     * Query for band data; falls back to the report's SQL name only when the "queryname" attribute
     * is null.
     */
    private String queryname;

    /**
     * Query for aggregate totals in the total band; falls back to queryname when its attribute is
     * null or blank.
     */
    private String queryname_total;

    /**
     * 1-based template row numbers from "detailrows"; only the first and last entries are used, as
     * inclusive bounds of the detail band, and blank entries stay 0.
     */
    private int[] detailrows;

    /**
     * 1-based bounds of the summary band, parsed the same way as detailrows.
     */
    private int[] summaryrows;

    /**
     * 1-based bounds of the total band, parsed the same way as detailrows.
     */
    private int[] totalrows;

    /**
     * 1-based column numbers whose vertically adjacent equal values are merged after each sheet is
     * written.
     */
    private int[] groupcells;

    /**
     * Records per output sheet; with rowcount it sets how many sheets are written, and defaults to
     * 65535.
     */
    private int sheetsize;

    private int rowindex = 0;

    /**
     * Row count of the main query from its $COUNT{*} total; stays 0 when no total comes back.
     */
    private int rowcount = 0;

    /**
     * Highest column index, at most 254, that holds a cell in any template row; copyRow copies
     * columns 0 through this index inclusive.
     */
    private int modelcellcount = 0;

    /**
     * Index of the template sheet read from the model workbook; it keeps its initial 0 in this
     * class.
     */
    private int modelsheetid = 0;

    /**
     * Template workbook read for cell text, styles, fonts, merged regions and row breaks;
     * writeSheet also creates empty rows in it to fill gaps.
     */
    private XSSFWorkbook model_wb;

    //创建一个Excel文件
    private XSSFWorkbook workbook = null;

    /**
     * 模板所有字段的类型
     */
    private Map fieldTypes = new HashMap();

    private XSSFWorkbook getModelWorkbook() {
        return model_wb;
    }

    /**
     * Returns template rows start through end inclusive, in order, with null entries where the
     * template has no row. Callers advance output rows by the list size, so gaps still take space:
     * start 4 and end 6 always give three entries.
     */
    private List<XSSFRow> getModelRows(XSSFSheet modelsheet, int start, int end) {
        List<XSSFRow> list = new ArrayList<XSSFRow>();
        for (int i = start; i <= end; i++) {
            XSSFRow r = modelsheet.getRow(i);
            list.add(r);
        }
        return list;
    }

    /**
     * Copies the widths of columns 0 up to but not including modelcellcount, then page margins,
     * footer texts, print settings and horizontal centering, from the template sheet to an output
     * sheet. writeWorkBook computes modelcellcount before calling this; with 0 no widths are
     * copied.
     */
    private void copyColumnWidth(
        XSSFSheet modelsheet,
        XSSFSheet mysheet) {
        for (int i = 0; i < modelcellcount; i++) {
            int w = modelsheet.getColumnWidth(i);
            mysheet.setColumnWidth(i, w);
        }

        //Margin
        mysheet.setMargin(
            (short) 3,
            modelsheet.getMargin((short) 3));
        // Margin indexes are POI's margin constants: 0 left, 1 right, 2 top, 3 bottom; bottom is
        // copied just above.
        mysheet.setMargin(
            (short) 0,
            modelsheet.getMargin((short) 0));
        mysheet.setMargin(
            (short) 1,
            modelsheet.getMargin((short) 1));
        mysheet.setMargin(
            (short) 2,
            modelsheet.getMargin((short) 2));
        //footer
        Footer footer = modelsheet.getFooter();
        // Only the left, center and right footer texts are copied; the header stays as the output
        // sheet has it.
        Footer myfooter = mysheet.getFooter();
        myfooter.setCenter(footer.getCenter());
        myfooter.setLeft(footer.getLeft());
        myfooter.setRight(footer.getRight());

        //print setup
        XSSFPrintSetup ps = modelsheet.getPrintSetup();
        // Margins, orientation, paper size, fit-to-page counts and print resolution are copied one
        // by one; other print settings are left as they are on the output sheet.
        XSSFPrintSetup myps = mysheet.getPrintSetup();
        myps.setHeaderMargin(ps.getHeaderMargin());
        myps.setFooterMargin(ps.getFooterMargin());
        myps.setLandscape(ps.getLandscape());
        myps.setPaperSize(ps.getPaperSize());
        myps.setFitWidth(ps.getFitWidth());
        myps.setFitHeight(ps.getFitHeight());
        myps.setHResolution(ps.getHResolution());
        myps.setVResolution(ps.getVResolution());

        mysheet.setHorizontallyCenter(
            modelsheet.getHorizontallyCenter());
    }

    private void copyRowbreak(
        XSSFSheet modelsheet,
        XSSFSheet mysheet,
        int model_rs,
        int model_re,
        int myrow) {
        // Re-creates template page breaks lying in rows model_rs..model_re at the same offset
        // below output row myrow. Example: a break at template row 9, band 5..10 written at output
        // row 30, gives a break at 30 + (9 - 5) = 34. Breaks outside the range are ignored, so
        // each band copy carries only its own breaks.
        int[] rbs = modelsheet.getRowBreaks();
        if (rbs == null) {
            return;
        }
        for (int i = 0; i < rbs.length; i++) {
            if (rbs[i] >= model_rs
                && rbs[i] <= model_re) {
                mysheet.setRowBreak(rbs[i] - model_rs + myrow);
            }
        }
    }

    /**
     *分组单元格合并
     */
    private void megetdRegionOfGroups(XSSFSheet mysheet) {
        // Merges, in each group column, every run of two or more adjacent rows with the same cell
        // text into one region and centers it vertically. Columns are tracked separately, so a
        // change in one column does not end a run in another. Returns at once when no group
        // columns are configured.
        if (groupcells == null || groupcells.length <= 0) {
            return;
        }
        //最后的行号
        int[] rowid = new int[groupcells.length];
        // Per group column, rowid holds the first output row of the current run and lastvalue its
        // text; the sentinel text makes the first row open a new run unless a cell holds exactly
        // that string.
        String[] lastvalue = new String[groupcells.length];
        for (int i = 0; i < groupcells.length; i++) {
            rowid[i] = 0;
            lastvalue[i] = "###################";
        }
        //当前行号
        int currentrow = 0;
        // currentrow is the position in the row iterator, not the row number, so merged
        // coordinates match the sheet only when its rows run from 0 without gaps.
        Iterator it = mysheet.rowIterator();
        while (it.hasNext()) {
            XSSFRow row = (XSSFRow) it.next();
            for (int i = 0; i < groupcells.length; i++) {
                // Group column numbers are 1-based, hence the -1. Missing cells are created with
                // empty text, so blank rows compare equal and can form a run of their own.
                XSSFCell cell = row.getCell(groupcells[i] - 1);
                //不允许存在单元格没有值
                if (cell == null) {
                    cell =
                        row.createCell(groupcells[i] - 1);
                    cell.setCellValue(new XSSFRichTextString(""));
                }
                String val = getCellStringValue(cell);
                if (!val.equals(lastvalue[i])) {
                    //合并前一个单元格
                    if (rowid[i] < currentrow - 1) {
                        CellRangeAddress reg =
                            new CellRangeAddress(
                                rowid[i],
                                currentrow - 1,
                                groupcells[i] - 1,
                                groupcells[i] - 1);
                        mysheet.addMergedRegion(reg);
                        XSSFCell regcell =
                            mysheet
                                .getRow(rowid[i])
                                .getCell(groupcells[i] - 1);
                        //垂直居中
                        regcell
                            .getCellStyle()
                        	.setVerticalAlignment((short) 1);
                    }
                    //重置check行号、cell值
                    rowid[i] = currentrow;
                    lastvalue[i] = val;
                }
            }
            currentrow++;
        }
        //合并最后的单元格
        for (int i = 0; i < groupcells.length; i++) {
            //合并前一个单元格
            if (rowid[i] < currentrow - 1) {
                // After the last row each column's open run is closed the same way; the cells at
                // both ends of the run are created with empty text when missing, and the top one
                // is centered.
                CellRangeAddress reg =
                    new CellRangeAddress(
                        rowid[i],
                        currentrow - 1,
                        groupcells[i] - 1,
                        groupcells[i] - 1);
                mysheet.addMergedRegion(reg);
                XSSFCell regcell_1 =
                    mysheet
                    .getRow(currentrow - 1)
                    .getCell(groupcells[i] - 1);
                    if (regcell_1 == null) {
                        regcell_1 =
                            mysheet
                                .getRow(currentrow - 1)
                                .createCell(groupcells[i] - 1);
                        regcell_1.setCellValue(new XSSFRichTextString(""));
                    }
                XSSFCell regcell_2 =
                    mysheet
                        .getRow(rowid[i])
                        .getCell(groupcells[i] - 1);
                if (regcell_2 == null) {
                    regcell_2 =
                        mysheet
                            .getRow(rowid[i])
                            .createCell(groupcells[i] - 1);
                    regcell_2.setCellValue(new XSSFRichTextString(""));
                }
                //垂直居中
                regcell_2.getCellStyle()
                	.setVerticalAlignment((short) 1);
            }
        }
    }

    /**
     * 判断指定的合并单元格是否存在
     * @param mysheet
     * @param firstrow
     * @param lastrow
     * @param firstcol
     * @param lastcol
     * @return
     */
    private boolean existsMegetdRegion(XSSFSheet mysheet, int firstrow, int lastrow, int firstcol, int lastcol) {
    	// Scans every merged region on the sheet for one with exactly these four bounds;
    	// overlapping or partly matching regions do not count. Each call costs time in proportion
    	// to the number of regions already on the sheet.
    	int c=mysheet.getNumMergedRegions();
    	for(int i=0;i<c;i++){
    		int fr=mysheet.getMergedRegion(i).getFirstRow();
    		int lr=mysheet.getMergedRegion(i).getLastRow();
    		int fc=mysheet.getMergedRegion(i).getFirstColumn();
    		int lc=mysheet.getMergedRegion(i).getLastColumn();
    		if(firstrow==fr && lastrow==lr && firstcol==fc && lastcol==lc){
    			return true;
    		}
    	}
    	return false;
    }

    //将模板指定行范围内的合并单元格复制到目标sheet,有复制时返回true
    private boolean copyMegetdRegion(XSSFSheet modelsheet, XSSFSheet mysheet, int model_rs, int model_re, int myrow) {
    	// Copies template merged regions that start on model_rs or lie wholly within
    	// model_rs..model_re, shifted by myrow - model_rs rows with columns unchanged. Example:
    	// region rows 5-6, columns 0-2, band 5..7, myrow 20 gives rows 20-21, columns 0-2.
    	// Identical regions already on the output sheet are not added twice. Returns true when any
    	// qualifying region was found, even if it already existed.
    	boolean has=false;
    	int c=modelsheet.getNumMergedRegions();
    	for(int i=0;i<c;i++){
    		// An exception on one region is swallowed so the remaining regions are still handled.
    		try{
    		CellRangeAddress reg=modelsheet.getMergedRegion(i);
    		// A region that starts on the first band row is taken even when it extends below
    		// model_re.
    		if(reg!=null && (reg.getFirstRow()==model_rs || (reg.getFirstRow()>=model_rs && reg.getLastRow()<=model_re))){
    			// h and h2 are the region's first and last row offsets inside the band; the next
    			// test keeps only regions covering more than one row or more than one column, so
    			// single-cell regions are dropped.
    			int h=reg.getFirstRow()-model_rs;
    			int h2=reg.getLastRow()-model_rs;
    			if(myrow+h<myrow+h2 || reg.getFirstColumn()<reg.getLastColumn()){
	    			int firstrow=myrow+h;
	    			int lastrow=myrow+h2;
	    			int firstcol=reg.getFirstColumn();
	    			int lastcol=reg.getLastColumn();
	    			CellRangeAddress r=new CellRangeAddress(firstrow,lastrow,firstcol,lastcol);
	    			if(!existsMegetdRegion(mysheet, firstrow, lastrow, firstcol, lastcol)){
	    				mysheet.addMergedRegion(r);
	    			}
	    			has=true;
    			}
    		}
    		}catch(Exception e){
    		}
    	}
    	return has;
	}

	/**
	 * Copies the listed template rows to consecutive output rows from newrow, all with the same
	 * values map; null entries produce nothing but still take an output row, because newrow
	 * advances for every entry.
	 */
	private void copyRows(XSSFSheet modelsheet, List modelRows, XSSFSheet sheet, int newrow, Map params) {
        if (modelRows == null)
            return;
        Iterator it = modelRows.iterator();
        while (it.hasNext()) {
            XSSFRow row = (XSSFRow) it.next();
            copyRow(modelsheet, row, sheet, newrow++, params);
        }
    }

    /**
     * Gives the cell text used as a placeholder key. Numbers go through double-to-string
     * concatenation, so 5 becomes "5.0"; formulas use their cached numeric or string result, else
     * ""; blank and null cells give "". Other types are read as rich text, then as a number, then
     * "" if both reads throw, so the result is never null.
     */
    private String getCellStringValue(XSSFCell cell) {
        if (cell == null) {
            return "";
        }
        String key = "";
        if (cell.getCellType() == XSSFCell.CELL_TYPE_NUMERIC) {
            key = "" + cell.getNumericCellValue();
        } else if (cell.getCellType() == XSSFCell.CELL_TYPE_FORMULA) {
            if (cell.getCachedFormulaResultType() == XSSFCell.CELL_TYPE_NUMERIC) {
                key = "" + cell.getNumericCellValue();
            } else if (cell.getCachedFormulaResultType() == XSSFCell.CELL_TYPE_STRING) {
                key = cell.getRichStringCellValue().toString();
            } else {
                key = "";
            }
        }else if (cell.getCellType() == XSSFCell.CELL_TYPE_BLANK) {
        	key="";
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
     * Returns {lastRow, lastColumn} of the merged region whose top-left corner is (row, cell), or
     * {row, cell} when none starts there. Callers add 1 to both to get the exclusive end corner of
     * a picture anchor that covers the whole region.
     */
    private int[] getEndRowCell(XSSFSheet modelsheet, int row, int cell) {
    	int lastrow=row;
    	int lastcell=cell;
    	int c=modelsheet.getNumMergedRegions();
    	for(int i=0;i<c;i++){
    		CellRangeAddress reg=modelsheet.getMergedRegion(i);
    		if(reg.getFirstRow()==row && reg.getFirstColumn()==cell){
    			lastrow=reg.getLastRow();
    			lastcell=reg.getLastColumn();
    			break;
    		}
    	}
    	return new int[]{lastrow,lastcell};
    }

    /**
     * Measures the cell, or the merged region starting at it, as {width, height}. Heights are
     * summed in points, with the sheet default for missing rows, and widths use getColumnWidth's
     * pixel estimate. Example: two 15-point rows and two 10-character columns give {160, 30}.
     */
    private double[] getWidthHeight(XSSFSheet sheet, int row, int cell) {
    	double width=0;
    	double height=0;
    	int lastrow=row;
    	int lastcell=cell;
    	int c=sheet.getNumMergedRegions();
    	for(int i=0;i<c;i++){
    		CellRangeAddress reg=sheet.getMergedRegion(i);
    		if(reg.getFirstRow()==row && reg.getFirstColumn()==cell){
    			lastrow=reg.getLastRow();
    			lastcell=reg.getLastColumn();
    			break;
    		}
    	}
    	for(int i=row;i<=lastrow;i++){
    		XSSFRow r=sheet.getRow(i);
    		if(r!=null){
    			height+=(r.getHeightInPoints());
    		}else{
    			height+=sheet.getDefaultRowHeightInPoints();
    		}
    	}
    	for(int i=cell;i<=lastcell;i++){
    		width+=(getColumnWidth(i, sheet));
    	}
    	return new double[]{width,height};
	}

	/**
     * 复制行到指定的行
     * @param model_row 模板要复制的行
     * @param my_row_id 复制到的行号
     */
    private void copyRow(
        XSSFSheet modelsheet,
        XSSFRow model_row,
        XSSFSheet my_sheet,
        int my_row_id, 
        Map params) {
        // Copies one template row to output row my_row_id: the row height first, then for each
        // column 0..modelcellcount its style, font and a value resolved from the cell's text.
        // Missing template cells are skipped, which leaves any existing output cell untouched, and
        // a null template row writes nothing.
        if (model_row == null)
            return;
        int model_row_id = model_row.getRowNum();

        // The output row and its cells are reused when they exist, so content already at this
        // index is overwritten rather than added to.
        XSSFRow myrow = my_sheet.getRow(my_row_id);
        if (myrow == null) {
            myrow = my_sheet.createRow(my_row_id);
        }
        myrow.setHeight(model_row.getHeight());
        for(int cellid=0;cellid<=modelcellcount;cellid++){
            XSSFCell model_cell = (XSSFCell) model_row.getCell(cellid);
            if(model_cell==null){
            	continue;
            }
            XSSFCell mycell = myrow.getCell(cellid);
            if (mycell == null) {
                mycell = myrow.createCell(cellid);
            }
            // The output cell starts with the template cell's type; the value set below may change
            // it.
            mycell.setCellType(model_cell.getCellType());
            XSSFCellStyle style = model_cell.getCellStyle();
            XSSFCellStyle mystyle = (XSSFCellStyle) style.clone();
            // The style used is the output workbook's style at the template style's index, which
            // lines up when both workbooks come from the same template source; its borders,
            // format, alignment and fill are then overwritten from the template style, which
            // affects every output cell sharing that index. A new style is created only when the
            // lookup gives null.
            mystyle = workbook.getCellStyleAt(style.getIndex());
            if(mystyle==null){
            	mystyle = workbook.createCellStyle();
            }
            //底边框
            mystyle.setBorderBottom(style.getBorderBottom());
            //左边框
            mystyle.setBorderLeft(style.getBorderLeft());
            //上边框
            mystyle.setBorderTop(style.getBorderTop());
            //右边框
            mystyle.setBorderRight(style.getBorderRight());
            mystyle.setDataFormat(style.getDataFormat());
            mystyle.setAlignment(style.getAlignment());
            //填充
            new XSSFColor();
            mystyle.setFillPattern(style.getFillPattern());
            mystyle.setFillBackgroundColor(style.getFillBackgroundColor());
            mystyle.setVerticalAlignment(
                style.getVerticalAlignment());
            //字体
            XSSFFont cellFont =
                getModelWorkbook().getFontAt(
                    model_cell
                        .getCellStyle()
                        .getFontIndex());
            // The template font is found by the style's font index in the model workbook; the
            // output font at the same index gets its weight, color, name, size, italic, strikeout
            // and offset, then is attached to the style.
            XSSFFont myfont =            	
                workbook.getFontAt(cellFont.getIndex());
            if (myfont == null) {
                myfont = workbook.createFont();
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
            // The template cell text is the lookup key into the values map passed in, band results
            // or params.
            String key = getCellStringValue(model_cell);
            if (key == null) {
                mycell.setCellStyle(mystyle);
                continue;
            }
            // Resolution order: a direct entry in the values map, then the Excel expression
            // evaluator with params only, and when both give null the key text itself is written.
            Object val = params.get(key);
            if (val == null) {
                val =
                    ExcelCalculator
                        .getInstance()
                        .generateReportExpValue_excel(
                        key,
                        null,
                        null,
                        params);
            }
            if (val == null) {
                val = key;
            }
            if (val == null) {
                val = "";
            }
            //字段类型
            Object type = fieldTypes.get(key.trim().toUpperCase());

            //是否含有图片
            boolean hasimg = false;
            //二维码
            Pattern p = null;
            Matcher m = null;
            // Matches $QRCODE{text} with an optional (width,height), for example
            // "$QRCODE(120,80){ABC}". Each match is cut out of the value, keeping the text before
            // and after it, and replaced by a JPEG picture anchored at this cell.
            p = Pattern.compile("\\$QRCODE(\\(\\d+\\,\\d+\\))?\\{\\s*" +
                "[^\\{\\}]*" +
                "\\s*" +
                "\\}");
            m = p.matcher(val.toString());
            // The matcher scans the value as it stood before any cut, while t1 and t2 are taken
            // from the current value, so each token found is removed in turn.
            while (m.find()) {
                try {
                    String value = m.group();
                    //获取前面的、后面的部分
                    String t1 =
                        val.toString().substring(
                        0,
                        val.toString().indexOf(
                            value));
                    String t2 =
                        val.toString().substring(
                        val.toString().indexOf(
                            value)
                            + value.length(),
                        val.toString().length());

                    hasimg = true;

                    int width = 0;
                    int height = 0;

                    //获取里面
                    String codevalue = null;
                    // The text between the braces, inner spaces included, is the content to
                    // encode.
                    Pattern pv = Pattern.compile("\\{\\s*" +
                        "[^\\{\\}]*" +
                        "\\s*" +
                        "\\}");
                    Matcher mv = pv.matcher(value);
                    if (mv.find()) {
                        String vv = mv.group();
                        codevalue =
                            vv != null
                            ? vv.substring(
                            1,
                            vv.length() - 1)
                            : null;
                    }
                    if (codevalue == null) {
                        val = t1 + t2;
                        continue;
                    }
                    //获取宽度、高度
                    Pattern pp =
                        Pattern.compile("(\\(\\d+\\,\\d+\\))");
                    // An explicit "(120,80)" sets width 120 and height 80; without it both stay 0.
                    Matcher mm = pp.matcher(value);
                    if (mm.find()) {
                        String wh = mm.group();
                        wh = wh.replace("(", "").replace(")", "");
                        String[] widthheight = wh.split(",");
                        if (widthheight == null || widthheight.length != 2) {

                        } else {
                            width = Integer.parseInt(widthheight[0]);
                            height = Integer.parseInt(widthheight[1]);
                        }
                    }
                    //获取单元格宽度高度
                    boolean usegridwh = false;
                    // A zero dimension switches to the size of the cell or its merged region, and
                    // the picture is then anchored to fill exactly that region rather than sized
                    // by width and height.
                    if (width == 0 || height == 0) {
                        double[] wh = getWidthHeight(my_sheet, my_row_id, cellid);
                        width=(int)wh[0];
                        height=(int)wh[1];
                        usegridwh = true;
                    }
                    // The QR image is drawn stretched onto a white RGB canvas of width by height
                    // and encoded as JPEG before insertion.
                    BarcodeQRCode qrcode = new BarcodeQRCode(codevalue, 1, 1, null);
                    Image image =
                        qrcode.createAwtImage(new Color(0, 0, 0),
                        new Color(255, 255, 255));
                    BufferedImage bimg =
                        new BufferedImage(
                        width,
                        height,
                        BufferedImage.TYPE_INT_RGB);
                    Graphics g = bimg.createGraphics();
                    g.drawImage(
                        image,
                        0,
                        0,
                        width,
                        height,
                        new Color(255, 255, 255),
                        null);
                    ByteArrayOutputStream bos =
                        new ByteArrayOutputStream();
                    String format = "JPEG";
                    ImageIO.write(bimg, format, bos);
                    // usegridwh chooses the region-filling writePicture; otherwise the picture
                    // starts at this cell and spreads over as many columns and rows as its size
                    // needs.
                    if (usegridwh) {
                    	int[] rc= getEndRowCell(my_sheet, my_row_id, cellid);
                        writePicture(workbook,
                            my_sheet,
                            my_row_id,
                            cellid,
                            rc[0]+1,
                            rc[1]+1,
                            bos.
                            toByteArray(),
                            XSSFWorkbook.
                            PICTURE_TYPE_JPEG);
                    } else {
                        writePicture(workbook,
                            my_sheet,
                            my_row_id,
                            cellid,
                            bos.
                            toByteArray(),
                            XSSFWorkbook.
                            PICTURE_TYPE_JPEG,
                            width,
                            height);
                    }
                    val = t1 + t2;
                } catch (Exception e) {
                    // A failing token is logged and stays in the value; the loop moves on to the
                    // next match.
                    LogHelper.log(e, LogHelper.TYPE_ERROR);
                }
            }

            //条形码
            p =
                Pattern
                    .compile("\\$BARCODE(\\(\\d+\\,\\d+\\))?\\{\\s*" +
                    "[^\\{\\}]*" +
                    "\\s*" +
                    "\\}");
            // Barcode tokens have the same form, for example "$BARCODE(200,40){12345}", and are
            // rendered as Code 128 JPEG pictures.
            m = p.matcher(val.toString());
            while (m.find()) {
                try {
                    String value = m.group();
                    //获取前面的、后面的部分
                    String t1 =
                        val.toString().substring(
                        0,
                        val.toString().indexOf(
                            value));
                    String t2 =
                        val.toString().substring(
                        val.toString().indexOf(
                            value)
                            + value.length(),
                        val.toString().length());

                    //条形码类型
                    hasimg = true;

                    int width = 0;
                    int height = 0;

                    //获取里面
                    String codevalue = "";
                    Pattern pv = Pattern.compile("\\{\\s*" +
                        "[^\\{\\}]*" +
                        "\\s*" +
                        "\\}");
                    Matcher mv = pv.matcher(value);
                    if (mv.find()) {
                        String vv = mv.group();
                        codevalue =
                            vv != null
                            ? vv.substring(
                            1,
                            vv.length() - 1)
                            : null;
                    }
                    // A blank code is removed from the value without adding a picture.
                    if (codevalue == null
                        || codevalue.trim().equals("")) {
                        val = t1 + t2;
                        continue;
                    }

                    //获取宽度、高度
                    Pattern pp =
                        Pattern.compile("(\\(\\d+\\,\\d+\\))");
                    Matcher mm = pp.matcher(value);
                    if (mm.find()) {
                        String wh = mm.group();
                        wh = wh.replace("(", "").replace(")", "");
                        String[] widthheight = wh.split(",");
                        if (widthheight == null || widthheight.length != 2) {

                        } else {
                            width = Integer.parseInt(widthheight[0]);
                            height = Integer.parseInt(widthheight[1]);
                        }
                    }
                    //获取单元格宽度高度
                    boolean usegridwh = false;
                    if (width == 0 || height == 0) {
                        double[] wh = getWidthHeight(my_sheet, my_row_id, cellid);
                        width=(int)wh[0];
                        height=(int)wh[1];
                        usegridwh = true;
                    }
                    Barcode128 code128 = new Barcode128();
                    code128.setCode(codevalue);
                    // The barcode's natural size fills in a dimension only when the cell area
                    // itself measured 0.
                    if (width == 0) {
                        width = (int) code128.getBarcodeSize().getWidth();
                    }
                    if (height == 0) {
                        height = (int) code128.getBarcodeSize().getHeight();
                    }
                    Image image =
                        code128.createAwtImage(new Color(0, 0, 0),
                        new Color(255, 255, 255));
                    BufferedImage bimg =
                        new BufferedImage(
                        width,
                        height,
                        BufferedImage.TYPE_INT_RGB);
                    Graphics g = bimg.createGraphics();
                    g.drawImage(
                        image,
                        0,
                        0,
                        width,
                        height,
                        new Color(255, 255, 255),
                        null);
                    ByteArrayOutputStream bos =
                        new ByteArrayOutputStream();
                    String format = "JPEG";
                    ImageIO.write(bimg, format, bos);
                    if (usegridwh) {
                    	int[] rc= getEndRowCell(my_sheet, my_row_id, cellid);
                        writePicture(workbook,
                            my_sheet,
                            my_row_id,
                            cellid,
                            rc[0]+1,
                            rc[1]+1,
                            bos.
                            toByteArray(),
                            XSSFWorkbook.
                            PICTURE_TYPE_JPEG);
                    } else {
                        writePicture(workbook,
                            my_sheet,
                            my_row_id,
                            cellid,
                            bos.
                            toByteArray(),
                            XSSFWorkbook.
                            PICTURE_TYPE_JPEG,
                            width,
                            height);
                    }
                    val = t1 + t2;
                } catch (Exception e) {
                    LogHelper.log(e, LogHelper.TYPE_ERROR);
                }
            }

            //图片处理
            //$IMAGE(100,200){imageinfo}
            p =
                Pattern
                    .compile("\\$"
                    + Report
                        .arrayToReg(Report.PREFIX_IMAGES)
                    + "(\\(\\d+\\,\\d+\\))?\\{\\s*" +
                    "[^\\{\\}]*" +
                    "\\s*" +
                    "\\}");
            // Image tokens use a prefix from Report.PREFIX_IMAGES, for example
            // "$IMAGE(100,200){...}", with base64 picture bytes between the braces.
            m = p.matcher(val.toString());
            while (m.find()) {
                try {
                    String value = m.group();
                    //获取前面的、后面的部分
                    String t1 =
                        val.toString().substring(
                        0,
                        val.toString().indexOf(
                            value));
                    String t2 =
                        val.toString().substring(
                        val.toString().indexOf(
                            value)
                            + value.length(),
                        val.toString().length());

                    hasimg = true;

                    // The prefix between "$" and the first "(" or "{" is mapped to an extension
                    // and picture type, and unknown prefixes map to jpg.
                    int id_1 = value.indexOf("(");
                    int id_2 = value.indexOf("{");
                    int imagetype = XSSFWorkbook.PICTURE_TYPE_JPEG;
                    String ext =
                        value.substring(
                        value.indexOf("$") + 1,
                        Math.min(
                            (id_1 >= 0
                            ? id_1
                            : Integer.MAX_VALUE),
                            (id_2 >= 0
                            ? id_2
                            : Integer.MAX_VALUE)));
                    if (ext.equals("JPG")
                        || ext.equals("JPEG")) {
                        ext = "jpg";
                        imagetype = XSSFWorkbook.PICTURE_TYPE_JPEG;
                    } else if (ext.equals("GIF")) {
                        ext = "gif";
                        imagetype = XSSFWorkbook.PICTURE_TYPE_GIF;
                    } else if (ext.equals("PNG")) {
                        ext = "png";
                        imagetype = XSSFWorkbook.PICTURE_TYPE_PNG;
                    } else if (ext.equals("BMP")) {
                        ext = "bmp";
                        imagetype = XSSFWorkbook.PICTURE_TYPE_BMP;
                    } else {
                        ext = "jpg";
                        imagetype = XSSFWorkbook.PICTURE_TYPE_JPEG;
                    }

                    //获取里面
                    String imagevalue =
                        value.substring(
                        value.indexOf("{") + 1,
                        (value.lastIndexOf("}")));
                    if (imagevalue == null
                        || imagevalue.trim().equals("")) {
                        val = t1 + t2;
                        continue;
                    }
                    // The brace content is base64-decoded into the picture bytes, which are
                    // inserted with the JPEG picture type.
                    byte[] img = imagevalue.getBytes();
                    img = ByteCodeUtil.decodeFromBase64(img);
                    int width = 0;
                    int height = 0;

                    //获取宽度、高度
                    Pattern pp =
                        Pattern.compile("(\\(\\d+\\,\\d+\\))");
                    Matcher mm = pp.matcher(value);
                    if (mm.find()) {
                        String wh = mm.group();
                        wh = wh.replace("(", "").replace(")", "");
                        String[] widthheight = wh.split(",");
                        if (widthheight == null || widthheight.length != 2) {

                        } else {
                            width = Integer.parseInt(widthheight[0]);
                            height = Integer.parseInt(widthheight[1]);
                        }
                    }
	                // Without both dimensions the picture fills the cell's merged region; with
	                // both it is sized starting from this cell.
	                if (width == 0 || height == 0) {
                    	int[] rc= getEndRowCell(my_sheet, my_row_id, cellid);
	                    writePicture(
	                        workbook,
	                        my_sheet,
	                        my_row_id,
	                        cellid,
	                        rc[0]+1,
	                        rc[1]+1,
	                        img,
	                        XSSFWorkbook.PICTURE_TYPE_JPEG);
	                } else {
	                    writePicture(
	                        workbook,
	                        my_sheet,
	                        my_row_id,
	                        cellid,
	                        img,
	                        XSSFWorkbook.PICTURE_TYPE_JPEG,
	                        width,
	                        height);
	                }
	                val = t1 + t2;
                } catch (Exception e) {
                	LogHelper.log(e, LogHelper.TYPE_ERROR);
                }
            }

            // A cell that received any picture keeps only its remaining text. Otherwise the
            // java.sql.Types code stored in fieldTypes under the trimmed, upper-cased key, such as
            // "$F{NAME}", chooses the conversion.
            if (hasimg) {
                mycell.setCellValue(new XSSFRichTextString(val.toString()));
                continue;
            } else if (
                type != null
                && (type.equals("91")
                || type.equals("93"))) {
                // Codes 91 and 93 are DATE and TIMESTAMP: the text is parsed with a date-time
                // pattern, then a date-only one, and stored as a date; if both fail it is written
                // as text after parameter substitution.
                try {
                    Date d =
                        DateUtil.stringToDate(
                        val.toString(),
                        "yyyy-MM-dd hh24:mm:ss");
                    mycell.setCellValue(d);
                } catch (Exception e1) {
                    try {
                        Date d =
                            DateUtil.stringToDate(
                            val.toString(),
                            "yyyy-MM-dd");
                        mycell.setCellValue(d);
                    } catch (Exception e2) {
                        val =
                            CommonCalculator
                                .getInstance()
                                .generateReportParameters(
                                val.toString(),
                                params);
                        mycell.setCellValue(new XSSFRichTextString(val.toString()));
                    }
                }
            } else if (
                type != null
                && (type.equals("4")
                || type.equals("8")
                || type.equals("6"))) {
                // Codes 4, 8 and 6 are INTEGER, DOUBLE and FLOAT: the text becomes a numeric cell
                // through BigDecimal, so "12.50" gives 12.5; text that does not parse is written
                // as text after parameter substitution.
                try {
                    BigDecimal bd =
                        new BigDecimal(val.toString());
                    bd.setScale(4, BigDecimal.ROUND_HALF_UP);
                    mycell.setCellValue(bd.doubleValue());
                } catch (Exception e1) {
                    val =
                        CommonCalculator
                            .getInstance()
                            .generateReportParameters(
                            val.toString(),
                            params);
                    mycell.setCellValue(new XSSFRichTextString(val.toString()));
                }
            } else if (type != null && type.equals("2004")) {
                // Code 2004 is BLOB: the value must be a Blob, whose image is re-encoded as JPEG
                // and placed at its pixel size, or over the cell's merged region when a dimension
                // is 0. Any failure is logged.
                try {
                    Blob blob = (Blob) val;
                    ByteArrayOutputStream byteArrayOut =
                        new ByteArrayOutputStream();
                    BufferedImage bufferImg =
                        ImageIO.read(blob.getBinaryStream());
                    ImageIO.write(
                        bufferImg,
                        "jpeg",
                        byteArrayOut);
                    int w = bufferImg.getWidth();
                    int h = bufferImg.getHeight();
                    if (w != 0 && h != 0) {
                        writePicture(workbook,
                            my_sheet,
                            my_row_id,
                            cellid,
                            byteArrayOut.
                            toByteArray(),
                            XSSFWorkbook.
                            PICTURE_TYPE_JPEG,
                            w,
                            h);
                    } else {
                    	int[] rc= getEndRowCell(my_sheet, my_row_id, cellid);
                        writePicture(workbook,
                            my_sheet,
                            my_row_id,
                            cellid,
                            rc[0]+1,
                            rc[1]+1,
                            byteArrayOut.
                            toByteArray(),
                            XSSFWorkbook.
                            PICTURE_TYPE_JPEG);
                    }
                } catch (Exception e) {
                	LogHelper.log(e, LogHelper.TYPE_ERROR);
                }
            } else if (type != null && type.equals("-2")) {
            	//二进制数据
            	int[] rc= getEndRowCell(my_sheet, my_row_id, cellid);
            	// Code -2 marks byte[] fields: the bytes, or a String's default-charset bytes, are
            	// inserted as a picture covering the cell's merged region, and no cell text is
            	// set.
            	if(val instanceof byte[]){
                    writePicture(workbook,
                            my_sheet,
                            my_row_id,
                            cellid,
                            rc[0]+1,
                            rc[1]+1,
                            (byte[])val,
                            XSSFWorkbook.
                            PICTURE_TYPE_JPEG);
            	}else if(val instanceof String){
                    writePicture(workbook,
                            my_sheet,
                            my_row_id,
                            cellid,
                            rc[0]+1,
                            rc[1]+1,
                            val.toString().getBytes(),
                            XSSFWorkbook.
                            PICTURE_TYPE_JPEG);
            	}
                //其他类型数据
            } else if (model_cell.getCellType() == XSSFCell.CELL_TYPE_NUMERIC
                && key.equals(val.toString())) {
                // A numeric template cell whose key resolved to itself keeps its original number
                // instead of becoming text such as "5.0".
                mycell.setCellValue(model_cell.getNumericCellValue());
            } else {
                // All other values are written as text after CommonCalculator substitutes
                // parameters in them.
                val =
                    CommonCalculator
                        .getInstance()
                        .generateReportParameters(
                        val.toString(),
                        params);
                mycell.setCellValue(new XSSFRichTextString(val.toString()));
            }

            // Cells that took a QR code, barcode or image token leave through the continue above
            // and do not reach this line.
            mycell.setCellStyle(mystyle);
        }
    }

    /**
     * Returns the width of the given column converted to pixels
     *
     * @return float - width in pixels
     */
    private float getColumnWidth(int colNr, XSSFSheet sheet) {
        // Converts the stored width, in 1/256 of a character, to an estimate of 8 pixels per
        // character: 2560 becomes 20480, then 80. The division is skipped only when the product
        // equals the sheet's default column width.
        int width = sheet.getColumnWidth(colNr) * 8;

        if (width != sheet
            .getDefaultColumnWidth())
            width /= 256;
        return width;
    }

    /**
     * write picture in  this Sheet
     *
     * @param row - start row index
     * @param cell - start column index
     * @param endrow - end row index
     * @param endcell - end column index
     * @param bt - picture byte array
     * @param picturetype - picture type define XSSFWorkbook.PICTURE_TYPE_JPEG is jpeg
     */
    private boolean writePicture(
        XSSFWorkbook wb,
        XSSFSheet sheet,
        int row,
        int cell,
        int endrow,
        int endcell,
        byte[] bt,
        int picturetype) {
        // Places the picture from the top-left of (cell, row) to the exclusive corner (endcell,
        // endrow) with zero offsets, so it fills that block exactly, and the anchor does not move
        // or resize with cells. The bytes are added to the workbook's pictures on each call.
        XSSFDrawing patriarch =
            sheet.createDrawingPatriarch();
        ClientAnchor anchor =
            new XSSFClientAnchor(0, 0, 0, 0, cell, row, endcell, endrow);

        anchor.setAnchorType(ClientAnchor.DONT_MOVE_AND_RESIZE);
        patriarch.createPicture(
            anchor,
            wb.addPicture(
                bt,
                picturetype));
        return true;
    }

    /**
     * write picture in  this Sheet
     *
     * @param row - start row index
     * @param cell - start column index
     * @param bt - picture byte array
     * @param picturetype - picture type define XSSFWorkbook.PICTURE_TYPE_JPEG is jpeg
     * @param width
     * @param height
     */
    private boolean writePicture(
        XSSFWorkbook wb,
        XSSFSheet sheet,
        int row,
        int cell,
        byte[] bt,
        int picturetype,
        double width,
        double height) {
        // Places a picture of width by height starting at the top-left of (row, cell); returns
        // false for null bytes, and a zero dimension takes the start cell's own column width or
        // row height.
        if (bt == null) {
            return false;
        }

        try {

            double w = getColumnWidth(cell, sheet);
            double h =
                (sheet
                    .getRow(row)
                    .getHeightInPoints());
            if (width == 0){
            	width= w;
            }if (height == 0){
            	height= h;
            }
            double extWidth = 0;
            double extHeight = 0;
            //左右宽度超出
            double lastw=getColumnWidth(cell, sheet);
            double totalw=getColumnWidth(cell, sheet);
            int endcell=cell;
            // Walks right until the summed column widths cover the picture width; endcell ends on
            // the column holding the right edge and lastw is its width. Example: 80-pixel columns
            // and width 200 give totals 80, 160, 240, so endcell is cell + 2.
            while(width>totalw){
            	endcell++;
            	lastw=getColumnWidth(endcell, sheet);
            	totalw+=lastw;
            }
            //上下超出
            double lasth=(sheet
                .getRow(row)
                .getHeightInPoints());
            double totalh=(sheet
                    .getRow(row)
                    .getHeightInPoints());
            int endrow=row;
            // The same walk runs downward over row heights in points, using the default height for
            // missing rows.
            while(height>totalh){
            	endrow++;
            	XSSFRow r=sheet.getRow(endrow);
            	if(r!=null){
            		lasth=(r.getHeightInPoints());
            		}
            	else{
            		lasth=sheet.getDefaultRowHeightInPoints();
            	}
            	totalh+=lasth;
            }
            // The end corner becomes an offset inside the last column and row: 200 - (240 - 80) =
            // 40 into column cell + 2. Units.toEMU treats the value as points, 12700 EMU each.
            extWidth = width - (totalw-lastw);
            extHeight = height - (totalh-lasth);
            XSSFDrawing patriarch =
                sheet.createDrawingPatriarch();
            ClientAnchor anchor =
                new XSSFClientAnchor(
                    0,
                    0,
                    (int)Units.toEMU(extWidth),
                    (int)Units.toEMU(extHeight),
                    cell,
                    row,
                    endcell,
                    endrow);
            
            patriarch.createPicture(
                anchor,
                wb.addPicture(
                    bt,
                    picturetype));
            return true;
        } catch (Throwable e) {
        	throw e;
        }
    }

    /**
     * write picture in  this Sheet
     *
     * @param row - start row index
     * @param cell - start column index
     * @param blob - picture Blob
     */
    private boolean writePicture(
        XSSFWorkbook wb,
        XSSFSheet sheet,
        int row,
        int cell,
        Blob blob) {
        // Reads the Blob as an image, re-encodes it as JPEG and anchors it from (row, cell) to
        // (row + 8, cell + 2) with 10-EMU offsets at every corner, whatever the image size.
        // Returns false for a null blob, or after printing the trace of a read or SQL error.
        if (blob == null) {
            return false;
        }
        BufferedImage bufferImg = null;
        try {
            ByteArrayOutputStream byteArrayOut =
                new ByteArrayOutputStream();
            bufferImg =
                ImageIO.read(blob.getBinaryStream());
            ImageIO.write(
                bufferImg,
                "jpeg",
                byteArrayOut);
            int width = bufferImg.getWidth();
            int height = bufferImg.getHeight();
            XSSFClientAnchor anchor =
                new XSSFClientAnchor(
                    10,
                    10,
                    10,
                    10,
                    (short) cell,
                    (int) row,
                    (short) (cell + 2),
                    (int) row + 8);
            anchor.setAnchorType(ClientAnchor.DONT_MOVE_AND_RESIZE);
            XSSFDrawing patriarch =
                sheet.createDrawingPatriarch();
            patriarch.createPicture(
                anchor,
                wb.addPicture(
                    byteArrayOut.
                    toByteArray(),
                    XSSFWorkbook.
                    PICTURE_TYPE_JPEG));

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } catch (Throwable e) {
        	throw e;
        }
    }

    /**
     * 写入明细区域
     * @param start
     * @param end
     * @param sheet
     * @param rowid
     * @return
     * @throws ZReportException
     */
    private int writeDetail(int start, int end, XSSFSheet sheet, int rowid)
        throws ZReportException {
        // Repeats the detail band rows start..end once per record of the main query, each copy
        // below the last, and returns the next free output row. All band cell texts are joined
        // into one string, each preceded by the separator "zreport", so one evaluator call per
        // record resolves every cell; splitting both strings on the separator pairs each text with
        // its value.
        XSSFSheet modelsheet =
            getModelWorkbook().getSheetAt(modelsheetid);
        List<XSSFRow> modelRows = getModelRows(modelsheet, start, end);

        String sep = "zreport";
        String exp = "";
        Iterator it = null;
        for (XSSFRow row : modelRows) {
        	if(row==null){
        		continue;
        	}
            it = row.cellIterator();
            while (it.hasNext()) {
            	XSSFCell cell = (XSSFCell)it.next();
                String val = getCellStringValue(cell);
                // exp starts with the separator, so after splitting keys[0] and vals[0] are both
                // empty and index i pairs the i-th cell's text with its result; the pairing holds
                // only while no cell text or result contains "zreport".
                exp += sep + val;
            }
        }
        //处理表达式
        Collection values = page.getData(report, queryname, params);
        boolean has = true;
        it = values.iterator();
        int c = 0;
        while (it.hasNext()) {
            Object object = it.next();
            // Field types are derived once, from params merged with the first record, and used for
            // every record; a field that is null in the first record is typed VARCHAR.
            if (c == 0) {
                Map allfields = new HashMap();
                allfields.putAll(params);
                allfields.putAll((Map) object);
                generateFieldTypes(allfields);
            }
            // Each record is resolved by one evaluation of the whole band expression with the
            // record, the full collection and params.
            String valueExp =
                ExcelCalculator.getInstance().
                generateReportExpValue_excel(
                exp,
                object,
                values,
                params);
            //填充数据
            String[] keys = exp.split(sep);
            String[] vals = valueExp.split(sep);
            Map totalMap = new HashMap();
            if (keys != null && keys.length > 0) {
                //keys[0]=""
                for (int i = 0;
                    i < Math.min(keys.length, vals.length); i++) {
                    totalMap.put(keys[i], vals[i]);
                }
            }
            //$P{}
            totalMap.putAll(properties);
            // The $P{} entries are merged after the band values, so a parameter placeholder with
            // the same text takes precedence. Merged regions are copied while the previous copy
            // found any; once a copy finds none, later records skip the search.
            if (has) {
                has =
                    copyMegetdRegion(
                    modelsheet,
                    sheet,
                    start,
                    end,
                    rowid);
            }
            copyRows(modelsheet, modelRows, sheet, rowid, totalMap);
            copyRowbreak(
                modelsheet,
                sheet,
                start,
                end,
                rowid);
            // The band always advances by its full template height, including rows missing from
            // the template; with no records nothing is written and rowid is returned unchanged.
            rowid += modelRows.size();
            c++;
        }
        return rowid;
    }

    /**
     * Rebuilds fieldTypes from a map of sample values. Each key, upper-cased, is registered as
     * $F{KEY}, $SUM{KEY}, $AVG{KEY}, $MAX{KEY} and $MIN{KEY}, with the java.sql.Types code of its
     * value's class as a string. Example: a Timestamp under "created" gives "$F{CREATED}" -> "93".
     * BigDecimal counts as DOUBLE, byte[] as -2, and null or any unlisted class as VARCHAR.
     */
    private Map generateFieldTypes(Map obj) {

        fieldTypes.clear();

        Iterator it = obj.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            Object val = obj.get(key);
            int type = java.sql.Types.VARCHAR;
            if (val != null && val instanceof java.sql.Date) {
                type = java.sql.Types.DATE;
            } else if (
                val != null && val instanceof java.sql.Timestamp) {
                type = java.sql.Types.TIMESTAMP;
            } else if (
                val != null && val instanceof java.lang.Double) {
                type = java.sql.Types.DOUBLE;
            } else if (
                val != null && val instanceof java.lang.Float) {
                type = java.sql.Types.FLOAT;
            } else if (
                val != null && val instanceof java.lang.Integer) {
                type = java.sql.Types.INTEGER;
            } else if (
                val != null && val instanceof java.math.BigDecimal) {
                type = java.sql.Types.DOUBLE;
            } else if (
                val != null && val instanceof java.sql.Blob) {
                type = java.sql.Types.BLOB;
            } else if (
                val != null && val instanceof java.sql.Clob) {
                type = java.sql.Types.CLOB;
            }else if(val != null && val instanceof byte[]){
            	type =-2;
            }else {
                int other = 1;
            }
            //直接字段
            key = ("" + key).toUpperCase();
            fieldTypes.put(
                "$F{" + key + "}",
                "" + type);
            fieldTypes.put(
                "$SUM{" + key + "}",
                "" + type);
            fieldTypes.put(
                "$AVG{" + key + "}",
                "" + type);
            fieldTypes.put(
                "$MAX{" + key + "}",
                "" + type);
            fieldTypes.put(
                "$MIN{" + key + "}",
                "" + type);
        }
        return fieldTypes;
    }

    private int writeSummary(
        int start,
        int end,
        XSSFSheet sheet,
        int rowid)
        throws ZReportException {
        // Writes the summary band once: like the detail band, but with the separator
        // "#zreport_sep#" and a single evaluation with no current record and the whole result
        // collection, so expressions over the full query fill the cells. Merged regions are copied
        // after the rows, and the next free output row is returned.
        XSSFSheet modelsheet =
            getModelWorkbook().getSheetAt(modelsheetid);

        String sep = "#zreport_sep#";
        String exp = "";
        //汇总行
        List<XSSFRow> modelRows = getModelRows(modelsheet, start, end);
        for (XSSFRow row : modelRows) { 
            Iterator it = row.cellIterator();
            while (it.hasNext()) {
            	XSSFCell cell = (XSSFCell) it.next();
                String val =
                    getCellStringValue(cell);
                exp += sep + val;
            }
        }
        //处理表达式
        Collection result = page.getData(report, queryname, params);
        String valueExp =
            ExcelCalculator.getInstance().
            generateReportExpValue_excel(
            exp,
            null,
            result,
            params);

        String[] keys = exp.split(sep);
        String[] vals = valueExp.split(sep);
        //填充数据
        Map totalMap = new HashMap();
        if (keys != null && keys.length > 0) {
            for (int i = 0; i < keys.length && i < vals.length; i++) {
                totalMap.put(keys[i], vals[i]);
            }
        }
        //$P{}
        totalMap.putAll(properties);

        copyRows(modelsheet, modelRows, sheet, rowid, totalMap);

        copyMegetdRegion(
            modelsheet,
            sheet,
            start,
            end,
            rowid);
        copyRowbreak(
            modelsheet,
            sheet,
            start,
            end,
            rowid);
        rowid += modelRows.size();
        return rowid;
    }

    private int writeTotal(int start, int end, XSSFSheet sheet, int rowid)
        throws ZReportException {
        // Writes the total band once from aggregate queries. Only string cells are collected into
        // the expression, and tokens of the form $FUNC{field}, with a prefix from
        // Report.PREFIX_FUNCTIONS, are gathered in order and computed in one call to the
        // queryname_total data processor.
        XSSFSheet modelsheet =
            getModelWorkbook().getSheetAt(modelsheetid);
        List<XSSFRow> modelRows = getModelRows(modelsheet, start, end);

        String sep = "#zreport_sep#";
        String exp = "";
        
        for (XSSFRow row : modelRows) {
        	if (row == null) {
        		continue;
        	}
            Iterator it = row.cellIterator();
            while (it.hasNext()) {
            	XSSFCell cell = (XSSFCell) it.next();
                if (cell.getCellType() == XSSFCell.CELL_TYPE_STRING) {
                	String val =
                		cell.getRichStringCellValue().toString();
                	exp += sep + val;
                }
            }
        }
        //抽取所有的统计函数并调用
        List expList = new ArrayList();
        //每行获取所有的$前缀的内容
        Pattern p =
            Pattern
                .compile("\\$"
                + Report
                    .arrayToReg(Report.PREFIX_FUNCTIONS)
                + "\\{\\s*[\\w\\*]*\\s*\\}");
        // Field names inside the braces may contain word characters and "*", with optional spaces
        // around them, as in $SUM{AMOUNT} or $COUNT{*}.
        Matcher m = p.matcher(exp);
        String prefix = "";
        while (m.find()) {
            String tok = m.group();
            expList.add(tok.trim());
            prefix += tok.trim();
        }
        String[] exps = new String[expList.size()];
        expList.toArray(exps);
        //执行
        AbstractDataProcessor ds =
            DataProcessorFactory.getDataProcessor(report, queryname_total);
        String[] total =
            ds.total(report,
                queryname_total,
                params,
                exps);
        //解析，生成表达式
        String valueExp = exp;
        // Each token is replaced everywhere in the text by the result at the same index, with null
        // becoming an empty string, or by "0" when the processor returns no results. Example:
        // "#zreport_sep#$SUM{AMOUNT}" with result "150" becomes "#zreport_sep#150".
        for (int i = 0; i < exps.length; i++) {
            if (total != null && total.length > 0) {
                valueExp =
                    valueExp.replace(
                        exps[i],
                        total[i] == null ? "" : total[i]);
            } else {
                valueExp =
                    valueExp.replace(exps[i], "0");
            }
        }
        //系统函数
        valueExp =
            ExcelCalculator.getInstance().
            generateReportExpValue_excel(
            valueExp,
            null,
            null,
            params);

        String[] keys = exp.split(sep);
        String[] vals = valueExp.split(sep);
        //填充数据
        Map totalMap = new HashMap();
        if (keys != null && keys.length > 0) {
            for (int i = 0;
                i < keys.length && i < vals.length; i++) {
                totalMap.put(keys[i], vals[i]);
            }
        }
        // Params are added under their own names rather than as $P{} entries, and they override
        // any band text equal to a parameter name.
        totalMap.putAll(params);
        //复制行
        copyRows(modelsheet, modelRows, sheet, rowid, totalMap);
        //合并规则处理
        copyMegetdRegion(
            modelsheet,
            sheet,
            start,
            end,
            rowid);
        copyRowbreak(
            modelsheet,
            sheet,
            start,
            end,
            rowid);
        rowid += modelRows.size();
        return rowid;
    }

    private void copyPrintSetUp(XSSFSheet sheetSource, XSSFSheet sheetDist) {
        // Copies only the paper size from one sheet's print setup to another's.
        short papersize =
            sheetSource.getPrintSetup().getPaperSize();
        sheetDist.getPrintSetup().setPaperSize(papersize);
    }

    private void writeSheet(XSSFSheet sheet) throws ZReportException {
        // Writes one output sheet by walking the template top to bottom with a single output
        // cursor, rowid. Rows outside every band are copied one to one with params as the value
        // map. The first template row inside a band writes the whole band and the band's other
        // rows are skipped, so a band's output can be far taller than its template.
        int rowid = 0;
        int detailTimes = 0;
        int summaryTimes = 0;
        int totalTimes = 0;

        XSSFSheet modelsheet =
            getModelWorkbook().getSheetAt(modelsheetid);
        //填充所有的行
        int maxrow = 0;
        Iterator rowIterator = modelsheet.rowIterator();
        // maxrow is the highest template row number; the next loop creates empty template rows in
        // every gap so the row iterator visits each index from 0 to maxrow.
        while (rowIterator.hasNext()) {
        	XSSFRow row = (XSSFRow) rowIterator.next();
            if (maxrow < row.getRowNum()) {
                maxrow = (int) row.getRowNum();
            }
        }
        for (int i = 0; i <= maxrow; i++) {
        	XSSFRow row = modelsheet.getRow(i);
            if (row == null) {
                row = modelsheet.createRow(i);
            }
        }
        //启动数值参数为第一条数据
        Collection datalist = page.getData(report, queryname, params);
        // Fields of the first record are copied into params where the parameter has no value, so
        // rows outside the bands can show values from the first record.
        if (datalist.size() > 0) {
            Map firstrow =
                XmlBeanUtil.beanToMap(
                    datalist.iterator().next());
            Iterator inner = firstrow.keySet().iterator();
            while (inner.hasNext()) {
                Object key = inner.next();
                if (params.get(key) == null) {
                    params.put(key, firstrow.get(key));
                }
            }
        }
        rowIterator = modelsheet.rowIterator();
        while (rowIterator.hasNext()) {
        	XSSFRow row = (XSSFRow) rowIterator.next();
            int modelrowid = row.getRowNum();
            // Bands are checked in the order detail, summary, total, with the 1-based first and
            // last configured rows turned into 0-based bounds. Example: detailrows "5,7" covers
            // template rows 4 to 6.
            if (detailrows != null
                && modelrowid >= detailrows[0] - 1
                && modelrowid
                    <= detailrows[detailrows.length - 1]
                        - 1) {
                // detailTimes counts the band rows seen; only the first one triggers the write.
                if (detailTimes == 0) {
                    rowid =
                        writeDetail(
                            detailrows[0] - 1,
                            detailrows[detailrows.length - 1]
                                - 1,
                            sheet,
                            rowid);
                }
                detailTimes++;
            } else if (summaryrows != null
                && modelrowid >= summaryrows[0] - 1
                && modelrowid
                    <= summaryrows[summaryrows.length - 1]
                        - 1) {
                if (summaryTimes == 0) {
                    rowid =
                        writeSummary(
                            summaryrows[0] - 1,
                            summaryrows[summaryrows.length - 1]
                                - 1,
                            sheet,
                            rowid);
                }
                summaryTimes++;
            } else if (totalrows != null
                && modelrowid >= totalrows[0] - 1
                && modelrowid
                    <= totalrows[totalrows.length - 1]
                        - 1) {
                if (totalTimes == 0) {
                    rowid =
                        writeTotal(
                            totalrows[0] - 1,
                            totalrows[totalrows.length - 1]
                                - 1,
                            sheet,
                            rowid);
                }
                totalTimes++;
            } else {
                //读取数据
                page.getData(report, queryname, params);
                // A plain row keeps its own merged regions and page breaks, shifted to the current
                // output row.
                List<XSSFRow> modelRows =
                    getModelRows(
                        modelsheet,
                        modelrowid,
                        modelrowid);
                //复制一行
                copyMegetdRegion(
                    modelsheet,
                    sheet,
                    modelrowid,
                    modelrowid,
                    rowid);
                copyRows(modelsheet, modelRows, sheet, rowid, params);
                //复制分页
                copyRowbreak(
                    modelsheet,
                    sheet,
                    modelrowid,
                    modelrowid,
                    rowid);
                rowid += modelRows.size();
            }
        }
    }

    private void writeWorkBook() throws ZReportException {
        // Finds modelcellcount from the template, then writes one output sheet per page of
        // records. rowcount / sheetsize is integer division plus one, so 100000 rows at 65535 per
        // sheet give 2 sheets and 0 rows give 1.
        String sheetname = getModelWorkbook().getSheetName(modelsheetid);
        XSSFSheet modelsheet =
            getModelWorkbook().getSheetAt(modelsheetid);
        Iterator it = modelsheet.rowIterator();
        while (it.hasNext()) {
        	XSSFRow row = (XSSFRow) it.next();
            // Only columns 0 to 254 are examined.
            for (int i = 0; i < 255; i++) {
            	XSSFCell cell = row.getCell(i);
                if (cell != null && modelcellcount < i) {
                    modelcellcount = i;
                }
            }
        }
        //写所有的template sheet
        String p = (String) params.get("page");
        int lastsheet =
            Math.round(rowcount / sheetsize + 1);
        for (int sheetid = 0; sheetid < lastsheet; sheetid++) {
            // The 1-based "page" and "pagesize" are put into the shared params before the sheet is
            // written, replacing any values the caller passed.
            params.put("page", "" + (sheetid + 1));
            params.put("pagesize", "" + sheetsize);
            //获取所有的template sheet
            XSSFSheet sheet = sheetid < workbook.getNumberOfSheets()
                ? workbook.getSheetAt(sheetid)
                : null;
            // A sheet already present at this index in the output workbook is reused, and its
            // content is overwritten where rows are written; further sheets are created.
            if (sheet == null) {
                sheet = workbook.createSheet();
            }
            copyColumnWidth(
                getModelWorkbook().getSheetAt(modelsheetid),
                sheet);
            writeSheet(sheet);
            // Group merging runs on the finished sheet, and the page cache is then cleared before
            // the next sheet.
            megetdRegionOfGroups(sheet);
            page.clearCache();
        }
    }

    public XSSFWorkbook showReportToWorkbook(
        Report report,
        Map params,
        XSSFWorkbook model, XSSFWorkbook dist) throws ZReportException {
        // Parses the report's Excel attributes into the fields, counts the main query's rows,
        // builds the $P{} map and writes into dist using model as the template, returning dist.
        // Fields are assigned but never reset: an absent attribute keeps the array from an earlier
        // call on the same instance, and properties keeps earlier entries.
        this.report = report;
        String details = report.getExcelAttribute("detailrows");
        if (details != null && details.trim().length() > 0) {
            // The attribute is a comma list of 1-based numbers, such as "5,7"; a blank entry
            // leaves 0 and a non-numeric one throws NumberFormatException.
            String[] drs = details.trim().split(",");
            detailrows = new int[drs.length];
            for (int i = 0; i < drs.length; i++) {
                if (!drs[i].trim().equals("")) {
                    int r = Integer.parseInt(drs[i].trim());
                    detailrows[i] = r;
                }
            }
        }
        String summarys =
            report.getExcelAttribute("summaryrows");
        if (summarys != null && summarys.trim().length() > 0) {
            String[] drs = summarys.trim().split(",");
            summaryrows = new int[drs.length];
            for (int i = 0; i < drs.length; i++) {
                if (!drs[i].trim().equals("")) {
                    int r = Integer.parseInt(drs[i].trim());
                    summaryrows[i] = r;
                }
            }
        }
        String totals = report.getExcelAttribute("totalrows");
        if (totals != null && totals.trim().length() > 0) {
            String[] drs = totals.trim().split(",");
            totalrows = new int[drs.length];
            for (int i = 0; i < drs.length; i++) {
                if (!drs[i].trim().equals("")) {
                    int r = Integer.parseInt(drs[i].trim());
                    totalrows[i] = r;
                }
            }
        }
        String groups = report.getExcelAttribute("groupcells");
        if (groups != null && groups.trim().length() > 0) {
            String[] drs = groups.trim().split(",");
            groupcells = new int[drs.length];
            for (int i = 0; i < drs.length; i++) {
                if (!drs[i].trim().equals("")) {
                    int r = Integer.parseInt(drs[i].trim());
                    groupcells[i] = r;
                }
            }
        }
        queryname = report.getExcelAttribute("queryname");
        // Only null falls back to the SQL name; a blank queryname is used as given.
        if (queryname == null) {
            queryname = report.getSqlName();
        }
        queryname_total =
            report.getExcelAttribute("queryname_total");
        if (queryname_total == null
            || queryname_total.trim().equals("")) {
            queryname_total = queryname;
        }
        //获取查询结果数量
        AbstractDataProcessor data =
            DataProcessorFactory.getDataProcessor(
                report,
                queryname);
        // rowcount comes from a $COUNT{*} total on the main query and affects only the number of
        // sheets.
        String[] total =
            data.total(
                report,
                queryname,
                params,
                new String[] { "$COUNT{*}" });
        if (total != null && total.length > 0) {
            rowcount = Integer.parseInt(total[0]);
        }
        //sheet大小
        String sts =
            report.getExcelAttribute("sheetsize");
        // sheetsize defaults to 65535 when unset; a value of 0 would make the sheet-count division
        // in writeWorkBook throw ArithmeticException.
        if (sts == null || sts.trim().equals("")) {
            sts = "65535";
        }

        sheetsize = Integer.parseInt(sts.trim());
        this.params = params;
        //$P{}
        Iterator it = params.keySet().iterator();
        // Each parameter is registered under "$P{name}", so template cells with exactly that text
        // resolve to its value.
        while (it.hasNext()) {
            Object key = it.next();
            Object val = params.get(key);
            properties.put("$P{" + key + "}", val);
        }
        model_wb = model;
        workbook = dist;
        // Failures are logged and rethrown unchanged.
        try {
            writeWorkBook();
        } catch (Exception e1) {
        	LogHelper.log(e1);
        	throw e1;
        }
        return workbook;
    }

    public XSSFWorkbook showReportToWorkbook(Report report, Map params)
            throws ZReportException {
        // Loads the template from the web path plus the "template" attribute or, when that is
        // blank, from the report's Excel content decoded as base64; with neither, both workbooks
        // are new empty ones. The source is parsed twice into separate workbooks, one read as the
        // model and one written as output. Load or decode failures become ZReportException
        // "file2003".
        this.report = report;
        String tempfile = report.getExcelAttribute("template");
        String content = report.getExcelContent();
        if (tempfile == null
                || tempfile.trim().equals("")) {
            if (content == null
                    || content.trim().equals("")) {
                //不做任何处理
                workbook = new XSSFWorkbook();
                model_wb = new XSSFWorkbook();
            } else {
                try {
                    //对文件解码,解码不对会抛出异常
                    byte[] b = ByteCodeUtil
                            .decodeFromBase64(content
                                    .getBytes());
                    // Each workbook gets its own stream over the same bytes, because constructing
                    // an XSSFWorkbook consumes its stream.
                    workbook = new XSSFWorkbook(new ByteArrayInputStream(b));
                    model_wb = new XSSFWorkbook(new ByteArrayInputStream(b));
                } catch (Exception e) {
                    throw new ZReportException("file2003", e);
                }
            }
        } else {
            try {
                // The attribute is appended directly to the web path, so it must carry any path
                // separator it needs.
                String model_path = ZReportContext.contextParams.getWebpath() + tempfile;
                workbook = new XSSFWorkbook(
                        new FileInputStream(
                                new File(
                                        model_path)));
                model_wb = new XSSFWorkbook(
                        new FileInputStream(
                                new File(
                                        model_path)));
            } catch (Exception e) {
                throw new ZReportException("file2003", e);
            }
        }
        return showReportToWorkbook(report, params, model_wb, workbook);
    }

    /**
     * 输出报表
     * @param os
     * @param report
     * @param params
     * @throws ZReportException
     */
    public void showReport(OutputStream os, Report report, Map params)
        throws ZReportException {
        //生成Workbook
        showReportToWorkbook(report, params);

        try {
        	// Write errors are logged and not rethrown, and page.destory runs afterwards in every
        	// case.
        	this.workbook.write(os);
        } catch (IOException e) {
        	LogHelper.log(e);
        }finally{
        	//释放资源
        	this.page.destory();
        }
    }
}
