package com.cs.software.engine.dataprocess.reader;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;

/**
 * use PDFBox to process Pdfs
 * multiple pages supported
 */
public class DataProcessPdfBox extends DataProcessReaderBase {

	private static final int DEF_ERROR_CODE = -9119;

	public DataProcessPdfBox() {
		// No field token is set because PDF text is split on line breaks rather than on a
		// delimiter.
		fileToken = null;
	}

	/**
	 * load a PDF into general data load under pages 
	 * it is assumed the data can be extracted disregard 
	 * certain topology or graphics. 
	 * supports multiple pages 
	 */
	@Override
	public void loadDataFile() throws Exception {
		PDDocument pdf = null;		
		try {
			pdf = PDDocument.load(filePath);
		    int numberOfPages = pdf.getNumberOfPages();
			
		    int i=0;
		    // i counts pages from zero for the loop, while x is the one-based page number the
		    // stripper expects; both advance together.
		    int x=1;
		    while (i<numberOfPages) {
				PDFTextStripper stripper = new PDFTextStripper();
				stripper.setStartPage(x);
				stripper.setEndPage(x);
				// Sorting by position keeps the extracted lines in reading order on the page.
				stripper.setSortByPosition(true);
				String txt = stripper.getText(pdf);
				pages.add(txt);
				
				List<String> page = new ArrayList<String>();
				pageList.add(page);
					// StringTokenizer drops empty tokens, so blank lines in the page text do not
					// become entries in page.
					StringTokenizer st = new StringTokenizer(txt,"\n");
					while (st.hasMoreTokens()) {
						String txtStr = st.nextToken();
						page.add(txtStr);
					}
				i++;
				x++;
		    }
			
		}
		catch (Exception e) {
			// Checked exceptions are passed on unchanged; Errors and other Throwables are
			// swallowed below and the load returns with whatever pages were read so far.
			throw e;
		}
		catch (Throwable e) {
			//do nothing
		}
		finally {
			if(pdf!=null) {
				// The document is closed on every path, including after a swallowed Throwable.
				pdf.close();
			}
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
