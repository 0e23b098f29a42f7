/*
 * Reads an Excel 97-2003 workbook with Apache POI's HSSF classes, one page per sheet. For each
 * sheet, loadDataFile appends tab-terminated row lines to pageList, per-row cell lists to
 * pagesTokenData, and the rows joined by newlines to pages, so all three share the sheet index.
 * Cells become text by type, and dates are formatted through a DateUtil that is created on first
 * use.
 */
package com.cs.software.engine.dataprocess.reader;

import com.cs.software.engine.util.DateUtil;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class DataProcessXls extends DataProcessReaderBase {

	private static final int DEF_ERROR_CODE = -9119;
	/**
	 * Created on the first date-formatted numeric cell and then reused for every later sheet.
	 */
	private DateUtil dateUtil;

	public DataProcessXls() {
		// Matches the tab the load loop appends after each cell value.
		fileToken = "\t";
	}

	/**
	 * load a XLS into general data load under pages 
	 * supports multipleSheets/pages only 
	 */
	@SuppressWarnings("null")
	@Override
	public void loadDataFile() throws Exception {
		InputStream fileInputStream = fileUtil.getInputStream();
		HSSFWorkbook workBook = new HSSFWorkbook (fileInputStream);		
		int numSheets = workBook.getNumberOfSheets();

		for(int i=0;i<numSheets;i++){
			StringBuffer pageText = new StringBuffer();
			// Holds this sheet's rows. Each row entry wraps exactly one list of cell strings, even
			// for a missing row, so its index equals the sheet row number.
			List<List<List<String>>> pageTokenData = new ArrayList<>();
			pagesTokenData.add(pageTokenData);
			List<String> page = new ArrayList<String>();
			pageList.add(page);
			HSSFSheet hssfSheet = workBook.getSheetAt(i);
			//no rows specified use the lastRow
			int rows = hssfSheet.getLastRowNum();
			// The row loop is inclusive, so a limit reads limitRows+1 rows. With a limit of 5 on a
			// sheet whose last row index is 10, rows 0 through 5 are read.
			if (limitRows>0 && rows>limitRows) {
				rows = limitRows;
			}
		    for(int r=0;r<=rows; r++){
				List<List<String>> rowTokenData = new ArrayList<>();
				pageTokenData.add(rowTokenData);
				StringBuffer buf = new StringBuffer();
		    	List<String> colDataList = new ArrayList<>();
		    	rowTokenData.add(colDataList);
				HSSFRow hssfRow = hssfSheet.getRow(r);
		        // A missing row adds no line to page or pageText, so page indices can drift from sheet
		        // row numbers while pageTokenData does not.
		        if (hssfRow == null) {
		            // empty row, nothing to add
		        } 
		        else {
		            // POI returns the last cell index plus one here, so c reaches the last defined
		            // column. A row without cells gives -1, and the row adds an empty line.
		            int cells = hssfRow.getLastCellNum();
		            for(int c=0;c<cells; c++){
			            HSSFCell hssfCell = hssfRow.getCell(c); 
				        String stringCellValue = "";
		            	// A null cell still adds an empty value and its tab, which keeps later
		            	// columns in position.
		            	if (hssfCell!=null) {
			                switch (hssfCell.getCellType()) { 
			                    case  HSSFCell.CELL_TYPE_FORMULA: 
					    			// Only numeric and string cached results are kept, so boolean
					    			// or error results stay empty. Numeric results use Date and
					    			// double toString forms, such as 3.0, not the formats used for
					    			// plain cells.
					    			switch(hssfCell.getCachedFormulaResultType()) {
									    case HSSFCell.CELL_TYPE_NUMERIC:
									    	if(HSSFDateUtil.isCellDateFormatted(hssfCell))
										    {  
									    		stringCellValue = hssfCell.getDateCellValue() + "";
										    }
										    else {
									    		stringCellValue = hssfCell.getNumericCellValue() + "";
										    }
								        	break;
						
									    case HSSFCell.CELL_TYPE_STRING:
									    	stringCellValue = hssfCell.getStringCellValue();
								        	break;
								    }
				    				break;  
			                    case  HSSFCell.CELL_TYPE_NUMERIC: 
			                    	if(HSSFDateUtil.isCellDateFormatted(hssfCell)) { 
									     double dv = hssfCell.getNumericCellValue();  
									     Date date = HSSFDateUtil.getJavaDate(dv);
									    if (dateUtil==null) {
				                    		dateUtil = new DateUtil();
				                    	}
									    stringCellValue =  dateUtil.getDateTime23(date); 
			                    	}
			                    	else {
			                    		double numericValue = hssfCell.getNumericCellValue();
			                            // Gives at most eight decimals with no trailing zeros: 3.0
			                            // becomes "3" and 1.123456789 becomes "1.12345679".
			                            DecimalFormat df = new DecimalFormat("#.########");
			                            stringCellValue = "" + df.format(numericValue);
			                   	   }
				    				break;  
			                    case  HSSFCell.CELL_TYPE_STRING:
			                    	// Tabs inside text become four spaces so they are not read as
			                    	// the cell separator.
			                    	stringCellValue = hssfCell.getRichStringCellValue().getString().replace("\t", "    ");
				    				break;  
			                    case  HSSFCell.CELL_TYPE_BOOLEAN: 
			                    	Boolean b = hssfCell.getBooleanCellValue();
			                    	if (b!=null&&b) {
				                    	stringCellValue = "true";
			                    	}
			                    	else {
				                    	stringCellValue = "false";
			                    	}
				    				break; 
				                default:
				                    stringCellValue=""; 
					    			break;  
					        }
		            	}
		                buf.append(stringCellValue);
		                buf.append("\t");
		                colDataList.add(stringCellValue);
		            }
	                page.add(buf.toString());
	                pageText.append(buf);
	                pageText.append("\n");
   	            }            
	        }
	        // Adds one pages entry per sheet, after all of that sheet's rows are done.
	        pages.add(pageText.toString());        
	    }
		
	}

	/* (non-Javadoc)
	 * @see com.cs.software.engine.dataprocess.reader.DataProcessReaderBase#getDefError()
	 */
	@Override
	public int getDefError() {
		return DEF_ERROR_CODE;
	}

}
