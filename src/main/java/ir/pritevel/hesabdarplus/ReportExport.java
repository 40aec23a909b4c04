/*
 * Builds a PDF report with iText from a Report and its TransactionHierarchy and writes it to the
 * export directory. savePDF opens the document, and makeReportLayout copies the font and icon
 * assets to the internal cache and then builds four tables: a logo strip, a one-column title
 * table, the data table and a totals table. All four go into one preface paragraph. The report
 * type drives three switches that must stay in step for every type: header titles and sort
 * highlight in makeDataTable, row cells in addData, and the totals layout in addTotal. Every table
 * runs right to left and uses a FontSelector with BYekan first and Tahoma as fallback.
 */
package ir.pritevel.hesabdarplus;

import android.content.Context;
import android.content.res.AssetManager;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.FontSelector;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import ir.pritevel.hesabdarplus.content.Amounts;
import ir.pritevel.hesabdarplus.content.Report;
import ir.pritevel.hesabdarplus.content.ReportInfo;
import ir.pritevel.hesabdarplus.content.Transaction;
import ir.pritevel.hesabdarplus.content.TransactionHierarchy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

public class ReportExport {
	private Context context;
	private Report report;
	private TransactionHierarchy transactions;
	/**
	 * Cache copy of the main font asset; initFontFiles sets it and getFontSelector registers it,
	 * so it is null until initFontFiles has run.
	 */
	private File fontFile; 
	/**
	 * Cache copy of the Tahoma asset; once set it is never copied again by this instance, unlike
	 * fontFile, which is rewritten on every initFontFiles call.
	 */
	private File tahomaFile; 
	/**
	 * Cache copy of the icon asset, filled lazily by getImageFile and reused after the first copy.
	 */
	private File imageFile; 
	/**
	 * Asset file names under the fonts folder; getFontSelector strips everything from the last dot
	 * to get the name it asks FontFactory for, so "tahoma.ttf" is looked up as "tahoma".
	 */
	private static final String FONT_TAHOMA = "tahoma.ttf";
	private static final String FONT_BYEKAN = "BYekan.ttf";
	
	public ReportExport(Context context , Report report , TransactionHierarchy transactions){
		this.context = context;
		this.report = report;
		this.transactions = transactions;
		
	}
	
	/**
	 * Returns true only if opening, layout and closing all finish; any exception on the way is
	 * printed and turns the result into false.
	 */
	public boolean savePDF(String fileName){
		File file;
		// A null or empty name falls back to a generated unique file; otherwise "summary" becomes
		// "summary.pdf" in the export directory and an existing file of that name is overwritten.
		if (fileName!=null && fileName.length() > 0){
			file = new File(Storage.getExportDir(), fileName + "." + "pdf");
		}
		else{
			file = getAUniqueFile();
		}

		boolean ok=false;		
		try {
		    Document document = new Document();
		    // The writer must be attached before open(), or nothing added to the document reaches
		    // the output stream.
		    PdfWriter.getInstance(document, new FileOutputStream(file));
		    document.open();
			addMetaData(document);
		    makeReportLayout(document);
		    // Closing finishes and flushes the PDF; if layout throws, this is skipped and the
		    // method reports false.
		    document.close();
		    ok=true;
		   
		} catch (Exception e) {
		    e.printStackTrace();
		    ok=false;
		}
		return ok;
	}
	
	private void addMetaData(Document document) {
		document.addTitle("Hesabdar+ Report");
		document.addAuthor("Hesabdar+");
		document.addCreator("Hesabdar+");
	}
	
	/**
	 * Everything is gathered into one Paragraph and added to the document once, so the order of
	 * the add calls below is the order on the page.
	 */
	private void makeReportLayout(Document document) throws DocumentException{
		Paragraph preface = new Paragraph();
		
		// Must run before getFontSelector, which reads the fontFile and tahomaFile fields that
		// this call fills.
		initFontFiles(FONT_BYEKAN);
		// Two selectors over the same fonts: 12 points for the logo strip and titles, 8 points for
		// the data and totals tables.
		FontSelector fontSelectorTitle = getFontSelector(FONT_BYEKAN, 12.0f);
		FontSelector fontSelectorRegular = getFontSelector(FONT_BYEKAN, 8.0f);

		addLogo(preface, fontSelectorTitle);
		
		// One column, so each cell added by addTitle and addDate sits on its own centred row.
		PdfPTable titleTable = new PdfPTable(1);
		titleTable.setWidthPercentage(100);
		titleTable.setSpacingAfter(20);
		titleTable.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
		
		addTitle(titleTable, fontSelectorTitle);
		addDate(titleTable, fontSelectorTitle);
		preface.add(titleTable);
		
		// makeDataTable returns null for report types it has no layout for.
		PdfPTable table = makeDataTable(fontSelectorRegular);
		preface.add(table);
		
		// One blank paragraph keeps the totals table from touching the data table.
		addEmptyLine(preface, 1);
		
		addTotal(preface, fontSelectorRegular);
		
		document.add(preface);
	}
	
	/**
	 * Each blank line is a separate Paragraph holding a single space; a number of zero or less
	 * adds nothing.
	 */
	private void addEmptyLine(Paragraph paragraph, int number) {
		for (int i = 0; i < number; i++) {
			paragraph.add(new Paragraph(" "));
		}
	}
	
	/**
	 * Header cell; the sorted column is marked only by a 2-point border, with no text change.
	 */
	private void addColumn(PdfPTable table, FontSelector fontSelector, String title, boolean sort){
	    PdfPCell c1;
	    c1 = new PdfPCell();
	    c1.setPaddingBottom(13);
	    c1.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
	    if (sort){
	    	c1.setBorderWidth(2f);
	    }
	    c1.setPhrase(fontSelector.process(title));
	    c1.setHorizontalAlignment(Element.ALIGN_CENTER);
	    table.addCell(c1);
	}
	
	/**
	 * sortedCol is a zero-based index into titles; -1 or any value outside the range leaves every
	 * header cell with the default border.
	 */
	private void addColumns(PdfPTable table, FontSelector fontSelector, String[] titles , int sortedCol){
	    for ( int j = 0; j< titles.length; j++){
	    	boolean sort = (sortedCol == j)?true:false;
	    	addColumn(table, fontSelector, titles[j] , sort);
	    }
	}
	
	/**
	 * Cells go into the table in array order, and PdfPTable wraps to a new row after as many cells
	 * as it has columns, so each array here must be exactly as long as the header.
	 */
	private void addRow(PdfPTable table, FontSelector fontSelector, String[] titles){
		for (String s : titles) {
			PdfPCell c1 = new PdfPCell();
			c1.setPaddingBottom(12);
			c1.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
			c1.setPhrase(fontSelector.process(s));
			table.addCell(c1);
		}
	}
	
	/**
	 * Three borderless cells 30 points high in widths 3:14:1: the icon, the application name and
	 * the current Persian date and time; with right-to-left run direction the icon is drawn at the
	 * right edge.
	 */
	private void addLogo(Paragraph preface, FontSelector fontSelector){
		PdfPTable table = new PdfPTable(new float[]{3, 14, 1});
    	// 105 percent is wider than the page's text area, so this strip, like the totals table,
    	// spills slightly past the margins.
    	table.setWidthPercentage(105);
    	table.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);

    	// Any failure while reading the icon is printed and leaves image null; the cell below is
    	// still created with it.
    	Image image = null;
		try {
			image = Image.getInstance(getImageFile().getAbsolutePath());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (BadElementException e) {
			e.printStackTrace();
		}
		
    	PdfPCell c = new PdfPCell(image);
    	c.setFixedHeight(30);
    	c.setBorder(0);   	    
    	table.addCell(c);
   	    
    	c = new PdfPCell();
    	c.setFixedHeight(30);
    	c.setBorder(0);
    	c.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
    	c.setPhrase(fontSelector.process(Locale.getString(context,R.string.application_name_this)));
    	c.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.addCell(c);

    	c = new PdfPCell();
    	c.setFixedHeight(30);
    	c.setBorder(0);
    	c.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
    	// The date is computed at export time, separate from the report's own period that addDate
    	// shows.
    	c.setPhrase(fontSelector.process(PersianCalendar.getNow().toFullString()));
    	c.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.addCell(c);

		preface.add(table);
	}

	/**
	 * Adds one or two rows to the title table: the report name when it is set, then always the
	 * "report from" text followed by the report type name.
	 */
	private void addTitle(PdfPTable table, FontSelector fontSelector){ //page title
		if (report.name!=null){
			String title = report.name;
	    	PdfPCell c;
	    	c = new PdfPCell();
	    	c.setFixedHeight(30);
	    	c.setBorder(0);
	    	c.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
	    	c.setPhrase(fontSelector.process(title));
	    	c.setHorizontalAlignment(Element.ALIGN_CENTER);
    	    table.addCell(c);
		}
		
	    // The type name is appended after a space, so the final text reads the localized prefix
	    // then the type name.
	    String title = Locale.getString(context, R.string.report_from)+" ";
	    title += Report.getReportTypeName(context, report.type);
    	PdfPCell c;
	    c = new PdfPCell();
	    c.setFixedHeight(30);
	    c.setBorder(0);
	    c.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
	    c.setPhrase(fontSelector.process(title));
	    c.setHorizontalAlignment(Element.ALIGN_CENTER);
    	table.addCell(c);
	}
	

	/**
	 * ReportInfo formats the report's date range; when it returns null no date row is added and
	 * the title table keeps only the rows from addTitle.
	 */
	private void addDate(PdfPTable table, FontSelector fontSelector){
		ReportInfo info = new ReportInfo(context, report);
    	String title = info.getSimpleDate();
    	if (title!=null){
    		PdfPCell c;
	    	c = new PdfPCell();
		    c.setFixedHeight(30);
		    c.setBorder(0);
		    c.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
		    c.setPhrase(fontSelector.process(title));
		    c.setHorizontalAlignment(Element.ALIGN_CENTER);
	    	table.addCell(c);
    	}
	}
	
	/**
	 * iText registers fonts by file path, so each asset is copied byte by byte in 1 KB chunks into
	 * the internal cache directory before use; an IOException is only printed, leaving the field
	 * pointing at a possibly partial file or still null.
	 */
	private void initFontFiles(String fontname) {
		try {
			InputStream myInput;
			AssetManager assetManager = context.getAssets();
			myInput = assetManager.open("fonts/" + fontname);
			
			File path = Storage.getInternalCacheDir(context); 
			fontFile = new File(path , fontname);
			
			OutputStream myOutput = new FileOutputStream(fontFile);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.close();
			myInput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Guarded by the field so later calls on the same instance skip the second copy.
		if (tahomaFile==null){
			try {
				InputStream myInput;
				AssetManager assetManager = context.getAssets();
				myInput = assetManager.open("fonts/" + FONT_TAHOMA);
				
				File path = Storage.getInternalCacheDir(context); 
				tahomaFile = new File(path , FONT_TAHOMA);
				
				OutputStream myOutput = new FileOutputStream(tahomaFile);
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.close();
				myInput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Registers both cached font files and loads each at the given size with IDENTITY_H encoding,
	 * which lets iText write any Unicode glyph the font holds.
	 */
	private FontSelector getFontSelector(String mainFont, float size){
		FontFactory.register(fontFile.getAbsolutePath());
		// For FONT_BYEKAN the name passed is "BYekan", the file name without its extension.
		Font font = FontFactory.getFont(mainFont.substring(0, mainFont.lastIndexOf(".")), BaseFont.IDENTITY_H, size);		

		FontFactory.register(tahomaFile.getAbsolutePath());
		Font fontCouricel = FontFactory.getFont(FONT_TAHOMA.substring(0, FONT_TAHOMA.lastIndexOf(".")), BaseFont.IDENTITY_H, size);		
		
		// A FontSelector breaks text into chunks, using the first added font that has each
		// character, so BYekan is tried first and Tahoma only covers what BYekan lacks.
		FontSelector fontSelector = new FontSelector();

		// A font whose family name is "unknown" is left out of the selector, so the selector can
		// end up with only one font.
		if (font.getFamilyname()!="unknown"){
			fontSelector.addFont(font);
		}
		
		if (fontCouricel.getFamilyname()!="unknown"){
			fontSelector.addFont(fontCouricel);
		}
		
		return fontSelector;  
	}

	/**
	 * Copies the packaged icon.png to the cache on first call and returns the cached File after
	 * that; if the copy fails, the File may still be set or may be null.
	 */
	private File getImageFile() {
		if (imageFile==null){
			try {
				InputStream myInput;
				AssetManager assetManager = context.getAssets();
				myInput = assetManager.open("icon.png");
				
				File path = Storage.getInternalCacheDir(context); 
				imageFile = new File(path , "icon.png");
				
				OutputStream myOutput = new FileOutputStream(imageFile);
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.close();
				myInput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imageFile;
	}
	
	/**
	 * Appends one data row per transaction, skipping title entries; the cell order for each type
	 * mirrors the header titles built in makeDataTable.
	 */
	private void addData(PdfPTable table, FontSelector fontSelector){

    	String no; 
    	String date; 
    	String category;
    	String debtor; 
    	String creditor; 
    	String remaining; 
    	String account; 
    	String person; 
    	String paid; 
    	String received; 
    	String amount; 
    	String expense; 
    	String income;
    	String toAccount; 
    	String description;

    	int count = transactions.getTransactionsCount();
    	// row numbers count only the non-header transactions
    	int rowIndex = 1;
    	// Each case group must match the same case group in makeDataTable in both column count and
    	// order, or cells shift across rows.
    	switch (report.type) {
		case 0:
		case 1:
		case 2:
			// The mode check repeats the one in makeDataTable, which only adds the account header
			// in simple mode; the two must agree.
			if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE) {
				for (int i = 0; i < count; i++) {
					Transaction t = transactions.getTransaction(i);
					if (t.viewType!=Transaction.TRANSACTION_VIEW_TITLE){
						no = String.valueOf(rowIndex); 
				    	date = t.date.toFullString(); 
				    	category = t.getTransactionName(context);
				    	account = t.account.getName(); 
				    	// An even type puts the amount in the expense column and an odd type in
				    	// the income column; the other column gets a zero Price.
				    	if ((t.type & 1) == 0)
				    	{
				    		// The shown amount is the sum of the account, person and checks
				    		// amounts, so a row with 100 on the account and 50 on checks shows
				    		// 150.
				    		expense = t.getAccountAmount().add(t.getPersonAmount()).add(t.getChecksAmount()).getTrimAmount();
				    		income = new Price(0L, Price.theUnit).getAmount();
				    	}
				    	else {
				    		expense = new Price(0L, Price.theUnit).getAmount();
				    		income = t.getAccountAmount().add(t.getPersonAmount()).add(t.getChecksAmount()).getTrimAmount();
				    	}
				    	description = t.getDescription();
				    	
				    	String[] titles = {no,date,category,account, expense, income, description};
				    	addRow(table, fontSelector, titles);
				    	rowIndex++;
					}
				}
			}
			else
			{
				for (int i = 0; i < count; i++) {
					Transaction t = transactions.getTransaction(i);
					if (t.viewType!=Transaction.TRANSACTION_VIEW_TITLE){
				    	no = String.valueOf(rowIndex); 
				    	date = t.date.toFullString(); 
				    	category = t.getTransactionName(context);
				    	if ((t.type & 1) == 0)
				    	{
				    		expense = t.getAccountAmount().add(t.getPersonAmount()).add(t.getChecksAmount()).getTrimAmount();
				    		income = new Price(0L, Price.theUnit).getAmount();
				    	}
				    	else {
				    		expense = new Price(0L, Price.theUnit).getAmount();
				    		income = t.getAccountAmount().add(t.getPersonAmount()).add(t.getChecksAmount()).getTrimAmount();
				    	}
				    	description = t.getDescription();
				    	
				    	// Same as the simple-mode row but without the account cell, giving six
				    	// cells to match the six headers.
				    	String[] titles = {no,date,category, expense, income, description};
				    	addRow(table, fontSelector, titles);
				    	rowIndex++;
					}
				}
				
			}
			break;
		case 3:
		case 4:
		case 16:
		case 17:
		case 19:
			for (int i = 0; i < count; i++) {
				Transaction t = transactions.getTransaction(i);
				if (t.viewType!=Transaction.TRANSACTION_VIEW_TITLE){
					no = String.valueOf(rowIndex); 
					date = t.date.toFullString(); 
					category = t.getTransactionName(context);
					person = t.person==null?"":t.person.getName(); 
					// Debtor takes the person amount when the type is not EXPENSE and is either
					// even or exactly INCOME; every other type, including EXPENSE, goes to
					// creditor.
					if (t.type != Transaction.TRANSACTION_EXPENSE && ((t.type & 1) != 1 || t.type == Transaction.TRANSACTION_INCOME))
					{
				    	debtor = t.getPersonAmount().getTrimAmount();
				    	creditor = new Price(0L, Price.theUnit).getAmount();
					}
					else {
				    	debtor = new Price(0L, Price.theUnit).getAmount();
				    	creditor = t.getPersonAmount().getTrimAmount();
					}
				    description = t.getDescription();

				    String[] titles = {no,date,category, person, debtor, creditor, description};
				    addRow(table, fontSelector, titles);
				    rowIndex++;
				}
			}
			break;
		case 7:
		case 8:
			for (int i = 0; i < count; i++) {
				Transaction t = transactions.getTransaction(i);
				if (t.viewType!=Transaction.TRANSACTION_VIEW_TITLE){
					no = String.valueOf(rowIndex); 
					date = t.date.toFullString(); 
					category = t.getTransactionName(context);
					// Types other than EXPENSE, DEBIT, INCOME and CREDIT leave both paid and
					// received null.
					paid = null;
					received = null;
					if (t.type == Transaction.TRANSACTION_EXPENSE || t.type == Transaction.TRANSACTION_DEBIT){
						paid = t.getChecksAmount().getTrimAmount();
						received = new Price(0L, Price.theUnit).getAmount();
					}
					else if (t.type == Transaction.TRANSACTION_INCOME || t.type == Transaction.TRANSACTION_CREDIT){
						paid = new Price(0L, Price.theUnit).getAmount();
						received = t.getChecksAmount().getTrimAmount();
					}
					// Remaining comes from the checks' remaining amount whatever the type.
					remaining = t.getChecksAmountRemaining().getTrimAmount();
				    description = t.getDescription();

				    String[] titles = {no,date,category, paid, received, remaining, description};
				    addRow(table, fontSelector, titles);
				    rowIndex++;
				}
			}
			break;
		case 9:
			for (int i = 0; i < count; i++) {
				Transaction t = transactions.getTransaction(i);
				if (t.viewType!=Transaction.TRANSACTION_VIEW_TITLE){
				    no = String.valueOf(rowIndex); 
				    date = t.date.toFullString(); 
				    // A missing source or destination account shows as an empty cell; the amount
				    // is the account amount alone.
				    account = t.account==null?"":t.account.getName(); 
				    toAccount = t.account2==null?"":t.account2.getName(); 
				    amount = t.getAccountAmount().getTrimAmount();
				    description = t.getDescription();
				    
					String[] titles = {no, date,account, toAccount, amount, description};
				    addRow(table, fontSelector, titles);
				    rowIndex++;
				}
		    }
			break;
		case 11:
			for (int i = 0; i < count; i++) {
				Transaction t = transactions.getTransaction(i);
				if (t.viewType!=Transaction.TRANSACTION_VIEW_TITLE){
				    no = String.valueOf(rowIndex); 
				    date = t.date.toFullString(); 
				    person = t.person==null?"":t.person.getName(); 
				    account = t.account==null?"":t.account.getName(); 
					// Same even/odd split as above, but on the account amount alone, with person
					// and account as the descriptive cells instead of a category.
					if ((t.type & 1) == 0)
					{
				    	expense = t.getAccountAmount().getTrimAmount();
				    	income = new Price(0L, Price.theUnit).getAmount();
					}
					else {
				    	expense = new Price(0L, Price.theUnit).getAmount();
				    	income = t.getAccountAmount().getTrimAmount();
					}
				    description = t.getDescription();
				    
					String[] titles = {no,date, person , account, expense, income, description};
				    addRow(table, fontSelector, titles);
				    rowIndex++;
				}
		    }
			break;
		case 12:
		case 13:
			for (int i = 0; i < count; i++) {
				Transaction t = transactions.getTransaction(i);
				if (t.viewType!=Transaction.TRANSACTION_VIEW_TITLE){
					no = String.valueOf(rowIndex); 
					date = t.date.toFullString(); 
					category = t.getTransactionName(context);
					person = t.person==null?"":t.person.getName(); 
					if (t.type != Transaction.TRANSACTION_EXPENSE && ((t.type & 1) != 1 || t.type == Transaction.TRANSACTION_INCOME)){
				    	debtor = t.getPersonAmount().getTrimAmount();
				    	creditor = new Price(0L, Price.theUnit).getAmount();
					}
					else {
				    	debtor = new Price(0L, Price.theUnit).getAmount();
				    	creditor = t.getPersonAmount().getTrimAmount();
					}
					// Adds the person's remaining amount as an extra cell, giving eight cells to
					// match the eight headers for these types.
					remaining = t.getPersonAmountRemaining().getTrimAmount();
				    description = t.getDescription();

				    String[] titles = {no,date,category, person, debtor, creditor, remaining ,description};
				    addRow(table, fontSelector, titles);
				    rowIndex++;
				}			
			}
			break;
		case 14:
		case 15:
		case 18:
			for (int i = 0; i < count; i++) {
				Transaction t = transactions.getTransaction(i);
				if (t.viewType!=Transaction.TRANSACTION_VIEW_TITLE){
					no = String.valueOf(rowIndex); 
					date = t.date.toFullString(); 
					category = t.getTransactionName(context);
					account = t.account==null?"":t.account.getName(); 
					// Even types fill the withdrawal header column and odd types the deposit
					// column, using only the account amount.
					if ((t.type & 1) == 0)
					{
				    	expense = t.getAccountAmount().getTrimAmount();
				    	income = new Price(0L, Price.theUnit).getAmount();
					}
					else {
						income = t.getAccountAmount().getTrimAmount();
				    	expense = new Price(0L, Price.theUnit).getAmount();
					}
				    description = t.getDescription();

				    String[] titles = {no,date,category, account, expense, income, description};
				    addRow(table, fontSelector, titles);
				    rowIndex++;
				}
			}
			break;
		// Unknown types add no rows; makeDataTable builds no table for them either.
		default:
			break;
    	}
	}

	/**
	 * Builds a one-row totals table: a label cell with the global currency unit, then one cell per
	 * amount, with the column widths chosen by report type.
	 */
	private void addTotal(Paragraph preface, FontSelector fontSelector) {
		String title = Locale.getString(context, R.string.total_sum)+" ("+ Price.getGlobalUnit(context) +")";
		PdfPTable totals;
		String[] totalAmounts = new String[3];
		// Relative widths; each array has one more entry than the number of amounts shown, the
		// first column holding the label.
		float[] colsNormal = {4,4,3}; 
		float[] colsIncomeLeft = {3,3,3,2}; 
		float[] colsTransfer = {8,3}; 
		float[] cols; 

		// One amount, the transfer total, in an 8:3 layout.
		if (report.type == 9) {
			totalAmounts[0] = transactions.getTotals().transfer.getTrimAmount();
			cols = colsTransfer;
		}
		else if (report.type == 7 || report.type == 8){
			// Check totals are summed here from every transaction rather than taken from
			// getTotals, and the transfer total is shown third.
			Amounts tmp = new Amounts();
			int count = transactions.getTransactions().size();
			for (int i = 0; i < count; i++) {
				Transaction t = transactions.getTransaction(i);
				// Same split as the paid and received columns in addData: checks of incomes and
				// credits add into income and the others into expense, using the checks amount.
				if (t.type == Transaction.TRANSACTION_INCOME || t.type == Transaction.TRANSACTION_CREDIT){
					tmp.income = tmp.income.add(t.getChecksAmount());
				}
				else {
					tmp.expense = tmp.expense.add(t.getChecksAmount());
				}
			}
			totalAmounts[0] = tmp.expense.getTrimAmount();
			totalAmounts[1] = tmp.income.getTrimAmount();
			totalAmounts[2] = transactions.getTotals().transfer.getTrimAmount();
			

			cols = colsIncomeLeft;
		}
		else if (report.type == 12 || report.type == 13){
			Amounts tmp = new Amounts();
			int count = transactions.getTransactions().size();
			for (int i = 0; i < count; i++) {
				Transaction t = transactions.getTransaction(i);
				// Same debtor test as the rows in addData, so the first amount totals the debtor
				// column and the second the creditor column.
				if (t.type != Transaction.TRANSACTION_EXPENSE && ((t.type & 1) != 1 || t.type == Transaction.TRANSACTION_INCOME)){
					tmp.income = tmp.income.add(t.getPersonAmount());
				}
				else {
					tmp.expense = tmp.expense.add(t.getPersonAmount());
				}
			}
			totalAmounts[0] = tmp.income.getTrimAmount();
			totalAmounts[1] = tmp.expense.getTrimAmount();
			totalAmounts[2] = transactions.getTotals().transfer.getTrimAmount();
			

			cols = colsIncomeLeft;
		}
		else if (report.type == 3
				|| report.type == 4
				|| report.type == 19
				|| report.type == 17
				|| report.type == 16) {
			// These types list income before expense, the reverse of the final else branch.
			totalAmounts[0] = transactions.getTotals().income.getTrimAmount();
			totalAmounts[1] = transactions.getTotals().expense.getTrimAmount();
			cols = colsNormal;
		}
		else {
			// Every type not matched above, including report types that get no data table, falls
			// here with expense then income.
			totalAmounts[0] = transactions.getTotals().expense.getTrimAmount();
			totalAmounts[1] = transactions.getTotals().income.getTrimAmount();
			cols = colsNormal;
		}
		
		
		// A table built from a widths array has one column per entry, so 3, 4 or 2 columns here.
		totals = new PdfPTable(cols);
		totals.setWidthPercentage(105);
		totals.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);

		PdfPCell c;
	    c = new PdfPCell();
    	c = new PdfPCell();
    	c.setPaddingBottom(13);
    	c.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
    	c.setPhrase(fontSelector.process(title));
    	c.setHorizontalAlignment(Element.ALIGN_LEFT);
    	totals.addCell(c);

    	// Fills cols.length - 1 amount cells after the label: 2 for the normal layout, 3 for the
    	// four-column one, 1 for the transfer one, so totalAmounts[2] is only shown in the
    	// four-column layout.
    	for (int i = 0; i < cols.length-1; i++) {   	
	    	c = new PdfPCell();
	    	c.setPaddingBottom(13);
	    	c.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
	    	c.setPhrase(fontSelector.process(totalAmounts[i]));
	    	c.setHorizontalAlignment(Element.ALIGN_RIGHT);
	    	totals.addCell(c);
		}
		preface.add(totals);
		
	}


	/**
	 * Picks the localized header titles and the column to mark as sorted from report.type and
	 * report.sort, then builds the table with headers and rows; returns null for a type with no
	 * layout.
	 */
	private PdfPTable makeDataTable(FontSelector fontSelector) {
		String[] titles = null;
		int sortedCol = -1;
		
    	switch (report.type) {
		case 0:
		case 1:
		case 2:
			if (Const.hesabdarMode == Const.HESABDAR_SIMPLE_MODE) {
				titles = new String[]{Locale.getString(context, R.string.row), Locale.getString(context, R.string.date), Locale.getString(context, R.string.category), Locale.getString(context, R.string.account), Locale.getString(context, R.string.expense), Locale.getString(context, R.string.income), Locale.getString(context, R.string.description)};
			}
			else {
				titles = new String[]{Locale.getString(context, R.string.row), Locale.getString(context, R.string.date), Locale.getString(context, R.string.category), Locale.getString(context, R.string.expense), Locale.getString(context, R.string.income), Locale.getString(context, R.string.description)};
			}
			// A sort value not listed leaves sortedCol at -1, so no header is marked.
			switch (report.sort) {
			case 0:
				sortedCol = -1;
				break;
			case 4:
				sortedCol = 1;
				break;
			case 5:
				sortedCol = 2;
				break;
			}
			break;
		case 3:
		case 4:
		case 16:
		case 17:
		case 19:
			titles = new String[]{Locale.getString(context, R.string.row), Locale.getString(context, R.string.date), Locale.getString(context, R.string.category), Locale.getString(context, R.string.person), Locale.getString(context, R.string.debtor), Locale.getString(context, R.string.creditor) , Locale.getString(context, R.string.description)};
			switch (report.sort) {
			case 0:
				sortedCol = -1;
				break;
			case 3:
				sortedCol = 3;
				break;
			case 4:
				sortedCol = 1;
				break;
			case 6:
				sortedCol = -1;
				break;
			}
			break;
		case 7:
		case 8:
			titles = new String[]{Locale.getString(context, R.string.row), Locale.getString(context, R.string.date), Locale.getString(context, R.string.category), Locale.getString(context, R.string.paid), Locale.getString(context, R.string.received), Locale.getString(context, R.string.remaining) , Locale.getString(context, R.string.description)};
			switch (report.sort) {
			case 4:
				sortedCol = 1;
				break;
			case 5:
				sortedCol = 2;
				break;
			}
			break;
		case 9:
			titles = new String[]{Locale.getString(context, R.string.row), Locale.getString(context, R.string.date), Locale.getString(context, R.string.account), Locale.getString(context, R.string.destination_account), Locale.getString(context, R.string.amount), Locale.getString(context, R.string.description)};
			switch (report.sort) {
			case 0:
				sortedCol = 4;
				break;
			case 1:
				sortedCol = 2;
				break;
			case 2:
				sortedCol = 3;
				break;
			case 4:
				sortedCol = 1;
				break;
			}
			break;
		case 11:
			titles = new String[]{Locale.getString(context, R.string.row), Locale.getString(context, R.string.date), Locale.getString(context, R.string.person), Locale.getString(context, R.string.account), Locale.getString(context, R.string.withdrawal), Locale.getString(context, R.string.deposit) , Locale.getString(context, R.string.description)};
			switch (report.sort) {
			case 0:
				sortedCol = -1;
				break;
			case 1:
				sortedCol = 3;
				break;
			case 4:
				sortedCol = 1;
				break;
			}
			break;
		case 12:
		case 13:
			titles = new String[]{Locale.getString(context, R.string.row), Locale.getString(context, R.string.date), Locale.getString(context, R.string.category), Locale.getString(context, R.string.person), Locale.getString(context, R.string.debtor), Locale.getString(context, R.string.creditor) , Locale.getString(context, R.string.remaining), Locale.getString(context, R.string.description)};
			switch (report.sort) {
			case 3:
				sortedCol = 3;
				break;
			case 4:
				sortedCol = 1;
				break;
			case 5:
				sortedCol = 2;
				break;
			}
			break;
		case 14:
		case 15:
		case 18:
			titles = new String[]{Locale.getString(context, R.string.row), Locale.getString(context, R.string.date), Locale.getString(context, R.string.category), Locale.getString(context, R.string.account), Locale.getString(context, R.string.withdrawal), Locale.getString(context, R.string.deposit) , Locale.getString(context, R.string.description)};
			switch (report.sort) {
			case 0:
				sortedCol = -1;
				break;
			case 1:
				sortedCol = 3;
				break;
			case 4:
				sortedCol = 1;
				break;
			case 6:
				sortedCol = -1;
				break;
			}
			break;
		default:
			break;
		}	
    	
    	
    	// Widths are relative: index 0 gets 3, the last gets 0.7, the one before it 1.5 and the
    	// rest 2; seven titles give {3, 2, 2, 2, 2, 1.5, 0.7}.
    	if (titles!=null){
	    	int count = titles.length;
	    	float[] widths = new float[count];
	    	for (int i = 0; i < count; i++) {
				if (i==0){
					widths[i] = 3;
				}
				else if (i==count - 2){
					widths[i] = 1.5f;
				}
				else if (i==count - 1){
					widths[i] = 0.7f;
				}
				else {
					widths[i] = 2;
				}
			}
	    	
	    	PdfPTable table = new PdfPTable(widths);
	    	table.setWidthPercentage(100);
	    	table.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
	    	// Headers go in before rows so they form the first table row.
	    	addColumns(table , fontSelector, titles, sortedCol);
	    	addData(table, fontSelector);
	    	
	    	return table;
    	}
    	else {
    		return null;
    	}
	}


	/**
	 * The name from Storage gets ".pdf" appended and is placed in the same export directory used
	 * for named files.
	 */
	private File getAUniqueFile(){
		File dir = Storage.getExportDir();
		String file = Storage.getAUniqueFileName("hesabdar/export", "pdf");
		File outputFile = new File(dir, file + ".pdf");
		return outputFile;
	}

	
}
