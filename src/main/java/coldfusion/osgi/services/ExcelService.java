package coldfusion.osgi.services;

import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

import jakarta.servlet.jsp.PageContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Excel Service Provider interface for CFML Excel tag functionality
 * This service provides Excel file reading and writing capabilities for ColdFusion
 */

public interface ExcelService {

	/**
	 * Tag-level read. It returns nothing, so any result has to reach the caller through pageCtx.
	 * Rows and headerRow are plain ints here, and sheetIndex is an index rather than a name.
	 */
	abstract public void read(PageContext pageCtx, String src, String action, String name, String columns,
			int rows, String formulas, String stream, int headerRow, int sheetIndex, boolean numbersAsStrings, String format, String datePattern, boolean autofilter, String password);

	/**
	 * Tag-level write. It returns nothing and takes data as Object, so the accepted shapes of data
	 * are not checked at compile time.
	 */
	abstract public void write(PageContext pageCtx, String dest, String action, String name, String sheetName,
			String password, boolean overwrite, String format, Object data, boolean setEclipseMode, int rows);

	/**
	 * Reads data from a spreadsheet
	 * @param spreadsheet The spreadsheet object
	 * @param sheet Sheet index or name
	 * @return Array of data from the spreadsheet (query object)
	 */
	public Object read(Object spreadsheet, Object sheet, String format);
	
	/**
	 * Check if the given object is an Excel spreadsheet object
	 * @param obj Object to check
	 * @return true if it's an Excel object, false otherwise
	 */
	public boolean isExcelObject(Object obj);
	
	/**
	 * Writes data to a spreadsheet and saves it to file
	 * @param dest Destination file path
	 * @param sheet The spreadsheet object
	 * @param sheetName Name of the sheet
	 * @param addNewSheet Whether to add a new sheet
	 * @param data Data to write (query)
	 */
	public void write(String dest, Object sheet, String sheetName, boolean addNewSheet, Object data);
	
	/**
	 * Creates a new spreadsheet object
	 * @param name The name of the spreadsheet
	 * @param isXmlFormat Whether to use XML format
	 * @return The new spreadsheet object
	 */
	public Object createNewSpreadsheet(String name, Object isXmlFormat);
	
	/**
	 * Creates a new spreadsheet object with default sheet
	 * @param isXmlFormat Whether to use XML format
	 * @return The new spreadsheet object
	 */
	public Object createNewSpreadsheet(Boolean isXmlFormat);
	
	/**
	 * Creates a new sheet in the spreadsheet
	 * @param sheet The spreadsheet object
	 * @param sheetName Name of the new sheet
	 */
	public void createSheet(Object sheet, String sheetName);
	
	/**
	 * Removes a sheet from the spreadsheet
	 * @param sheet The spreadsheet object
 	* @param sheetName Name of the sheet to remove
	 */
	public void removeSheet(Object sheet, String sheetName);
	
	/**
	 * Removes a sheet from the spreadsheet by index
	 * @param sheet The spreadsheet object
	 * @param sheetIndex Index of the sheet to remove
	 */
	public void removeSheet(Object sheet, int sheetIndex);
	
	/**
	 * Sets the active sheet
	 * @param sheet The spreadsheet object
	 * @param sheetName Name of the sheet to activate
	 */
	public void setActiveSheet(Object sheet, String sheetName);
	
	/**
	 * Sets the active sheet by index
	 * @param sheet The spreadsheet object
	 * @param sheetIndex Index of the sheet to activate
	 */
	public void setActiveSheet(Object sheet, int sheetIndex);
	
	/**
	 * Checks if a file is a spreadsheet
	 * @param filePath Path to the file
	 * @return true if it's a spreadsheet, false otherwise
	 */
	public boolean isSpreadsheetFile(String filePath);
	
	/**
	 * Add Spreadsheet properties
	 * @param sheet The spreadsheet object
	 * @param attributes The sheet info properties
	 */
	public void addInfo(Object sheet,Struct attributes);
	
	/**
	 * Apply an Autofilter
	 * @param sheet The spreadsheet object
	 * @param range The autofilter range to apply
	 */
	public void applyAutofilter(Object sheet, String range);
	
	/**
	 * Apply an Autofilter
	 * @param sheet The spreadsheet object
	 * @param range The autofilter range to apply
	 * @param sheetName Optional sheet name
	 */
	public void applyAutofilter(Object sheet, String range, String sheetName);
	
	/**
	 * Get Spreadsheet properties
	 * @param sheet The spreadsheet object
	 * @return The sheet info Object
	 */
	public Struct getInfo(Object sheet);
	
	/**
	 * Add rows from a query
	 * @param sheet The spreadsheet object
	 * @param data the Query Object
	 * @param startRow Where is a new row to insert stored
	 * @param count count of rows to add
	 * @param overwrite whether or not existing rows should be overwritten
	 * @param ranges the range to be overwritten
	 * @param insert whether to insert the rows
	 */
	public void addRows(Object sheet, Object data, int startRow, int count, boolean overwrite, Object ranges, boolean insert);

	/**
	 * Add a row to a spreadsheet
	 * @param sheet The spreadsheet object
	 * @param data delimited data to be writen to the cell
	 * @param row Where is a new row to insert stored
	 * @param count count of rows to add
	 * @param overwrite whether or not existing rows should be overwritten
	 * @param position the range to be overwritten
	 */
	public void addRow(Object sheet, String data, int row, int count, boolean overwrite, String position);
	
	/**
	 * Read the contents of a spreadsheet as a byte array
	 * @param sheet The spreadsheet object
	 * @return byte array of spreadsheet contents
	 */
	public byte[] readBinary(Object sheet);
	
	/**
	 * Add a column to a spreadsheet
	 * @param sheet The spreadsheet object
	 * @param data delimited data to be writen to the cell
	 * @param startColumn Where is a new column to insert stored
	 * @param count count of columns to add
	 * @param overwrite whether or not existing columns should be overwritten
	 * @param position the range to be overwritten
	 */
	public void addColumn(Object sheet, String data, int startColumn, int count, boolean overwrite, String position);
	
	/**
	 * Add a column to a spreadsheet
	 * @param sheet The spreadsheet object
	 * @param data delimited data to be writen to the cell
	 * @param position the range to be overwritten
	 */
	public void addColumn(Object sheet, String data, String position);
	
	/**
	 * Shift the contents of a spreadsheet by a number of rows from a given startRow   
	 * @param sheet The spreadsheet object
	 * @param startRow the 0 based row to start shift from
	 * @param numRows the number of rows to shift 
	 */
	public void shiftRows(Object sheet, int startRow, int numRows);
	
	/**
	 * Shift the contents of a spreadsheet by a number of rows from a given startRow   
	 * @param sheet The spreadsheet object
	 * @param startRow the 0 based row to start shift from
	 * @param numRows the number of rows to shift 
	 * @param stopRow the 0 based row to stop shifting 
	 */
	public void shiftRows(Object sheet, int startRow, int numRows, int stopRow);
	
	/**
	 * Shift the contents of a spreadsheet by a number of columns from a given startColumn   
	 * @param sheet The spreadsheet object
	 * @param startColumn the 0 based column to start shift from
	 * @param numColumns the number of columns to shift 
	 */
	public void shiftColumns(Object sheet, int startColumn, int numColumns);

	/**
	 * Shift the contents of a spreadsheet by a number of columns from a given startColumn   
	 * @param sheet The spreadsheet object
	 * @param startColumn the 0 based column to start shift from
	 * @param numColumns the number of columns to shift 
	 * @param stopColumn the 0 based column to stop shifting 
	 */
	public void shiftColumns(Object sheet, int startColumn, int numColumns, int stopColumn);
	
	/**
	 * Takes a split position as x and y, then leftColumn and topRow. The x/y order is
	 * column-first, unlike getCellValue and setCellValue, which take row before column.
	 */
	public void addSplitPane(Object sheet, int x, int y, int leftColumn, int topRow, String activePane);
	
	/**
	 * The argument order is column before row, the same as formatCell and the opposite of
	 * getCellValue. Swapping them still compiles because all four are ints.
	 */
	public void addFreezePane(Object sheet, int column, int row, int leftColumn, int topRow);
	
	/**
	 * Format a row of a spreadsheet
	 * @param sheet The spreadsheet object
	 * @param format The format struct
	 * @param row 0 based row to format
	 */
	public void formatRow(Object sheet, Struct format, int row);
	
	/**
	 * Format a rows of a spreadsheet
	 * @param sheet The spreadsheet object
	 * @param format The format struct
	 * @param range delimited list or rows
	 */
	public void formatRows(Object sheet, Struct format, String range);
	
	/**
	 * Format a column of a spreadsheet
	 * @param sheet The spreadsheet object
	 * @param format The format struct
	 * @param column 0 based column to format
	 */
	public void formatColumn(Object sheet, Struct format, int column);
	
	/**
	 * Format columns of a spreadsheet
	 * @param sheet The spreadsheet object
	 * @param format The format struct
	 * @param range delimited list of columns
	 */
	public void formatColumns(Object sheet, Struct format, String range);
	
	/**
	 * Format a cell of a spreadsheet
	 * @param sheet The spreadsheet object
	 * @param format The format struct
	 * @param column 0 based column to format
	 * @param row 0 based row to format
	 */
	public void formatCell(Object sheet, Struct format, int column, int row);
	
	/**
	 * Format a range of cells of a spreadsheet
	 * @param sheet The spreadsheet object
	 * @param format The format struct
	 * @param startRow 0 based row for the start of range to format
	 * @param startColumn 0 based column for the start of the range
	 * @param numRows number of rows to format 
	 * @param numColumns number of columns to format 
	 */
	public void formatCellRange(Object sheet, Struct format, int startRow, int startColumn, int numRows, int numColumns);
	
	/**
	 * Get a value from a cell
	 * @param sheet The spreadsheet object
	 * @param row 0 based row coordinate 
	 * @param column 0 based column coordinate
	 */
 	public String getCellValue(Object sheet, int row, int column);

 	/**
 	 * Set the value of a cell
 	 * @param sheet The spreadsheet object
 	 * @param value Value to set
 	 * @param row 0 based row coordinate
 	 * @param column 0 based column coordinate
 	 * @param autoType auto-convert type based on value format
 	 */
 	public void setCellValue(Object sheet, String value, int row, int column, String autoType);

 	/**
 	 * Get a comments from a cell; if no comment is found in a cell, an empty comment entry should be returned.
 	 * @param sheet The spreadsheet object
 	 * @param row 0 based row coordinate
 	 * @param column 0 based column coordinate
 	 */
 	public Struct getCellComment(Object sheet, int row, int column);

 	/**
 	 * Get comments from a spreadsheet.  Only cells with comments should be returned; if no comments are found an empty list should be returned
 	 * @param sheet The spreadsheet object
 	 */
 	public ArrayList<Struct> getCellComment(Object sheet);

 	/**
 	 * Add a comment to a cell
 	 * @param sheet The spreadsheet object
 	 * @param comment the comment Struct
 	 * @param row 0 based row coordinate
 	 * @param column 0 based column coordinate
 	 */
 	public void setCellComment(Object sheet, Struct comment, int row, int column);

 	/**
 	 * Get the formula from a cell
 	 * @param sheet The spreadsheet object
 	 * @param row 0 based row coordinate
 	 * @param column 0 based column coordinate
 	 */
 	public String getCellFormula(Object sheet, int row, int column);
 	
 	/**
 	 * Get formulas from the sheet; only cells with formulas should be added
 	 * @param sheet The spreadsheet object
 	 * @return list of formula structs
 	 */
 	public ArrayList<Struct> getCellFormula(Object sheet);
 	
 	/**
 	 * Set the formula of a cell
 	 * @param sheet The spreadsheet object
 	 * @param formula Formula to set
 	 * @param row 0 based row coordinate
 	 * @param column 0 based column coordinate
 	 */
 	public void setCellFormula(Object sheet, String formula, int row, int column);
 	
 	/**
 	 * Delete a row from the spreadsheet; this should shift all rows below the deleted row(s) up by 1.
 	 * @param sheet The spreadsheet object
 	 * @param row 0 based row coordinate 
 	 */
 	public void deleteRow(Object sheet, int row);
 	
 	/**
 	 * Delete a rows from the spreadsheet based on a delimited list; this should shift all rows below the deleted row(s) up respectively.
 	 * @param sheet The spreadsheet object
 	 * @param rows delimited list of rows coordinates to remove
 	 */
 	public void deleteRows(Object sheet, String rows);
 	
 	/**
  	 * Get the number of columns of a row in the spreadsheet
  	 * @param sheet The spreadsheet object
  	 * @param row the row to count columns in
  	 */
  	public int getColumnCount(Object sheet, Object row);
  	
  	 /**
   	 * Get the number of columns in the spreadsheet
   	 * @param row The spreadsheet object
   	 */
  	public int getColumnCount(Object row);
  	
  	/**
  	 * Set the row height of a row on a spreadsheet 
  	 * @param sheet The spreadsheet object
  	 * @param row 0 based row coordinate 
  	 * @param height height values in units of 1/20 of a point
  	 */
  	public void setRowHeight(Object sheet, int row, int height);
  	
  	/**
  	 * Set the column width of a column on a spreadsheet 
  	 * @param sheet The spreadsheet object
  	 * @param column 0 based column coordinate 
  	 * @param width width of the column. Units of 1/256th of a characters width
  	 */
  	public void setColumnWidth(Object sheet, int column, int width);
  	
  	/**
  	 * Add an image to a spreadsheet 
  	 * @param sheet The spreadsheet object
  	 * @param imageData The image byte array data
  	 * @param location range to place the image
  	 * @param ext image file extension
  	 */
  	public void addImage(Object sheet, byte[] imageData, String location, String ext);

  	/**
  	 * Set the header image on a spreadsheet 
  	 * @param sheet The spreadsheet object
  	 * @param imageData The image byte array data
  	 * @param location where to place the image (header location)
  	 * @param ext image file extension
  	 */
  	public void setHeaderImage(Object sheet, byte[] imageData, String location, String ext);

  	/**
  	 * Set the footer image on a spreadsheet 
  	 * @param sheet The spreadsheet object
  	 * @param imageData The image byte array data
  	 * @param location where to place the image (footer location)
  	 * @param ext image file extension
  	 */
  	public void setFooterImage(Object sheet, byte[] imageData, String location, String ext);

  	/**
  	 * Set the header image on a spreadsheet using an image file
  	 * @param sheet The spreadsheet object
  	 * @param imagePath The path to the image file
  	 * @param location where to place the image (header location)
  	 */
  	public void setHeaderImage(Object sheet, String imagePath, String location);

  	/**
  	 * Set the footer image on a spreadsheet using an image file
  	 * @param sheet The spreadsheet object
  	 * @param imagePath The path to the image file
  	 * @param location where to place the image (footer location)
  	 */
  	public void setFooterImage(Object sheet, String imagePath, String location);

  	/**
  	 * Add an image to a spreadsheet using an image file
  	 * @param sheet The spreadsheet object
  	 * @param imagePath The path to the image file
  	 * @param location range to place the image
  	 */
  	public void addImage(Object sheet, String imagePath, String location);
 	
  	/**
  	 * Delete a column from the spreadsheet; this should shift all columns to the right of the deleted column(s) left by 1.
  	 * @param sheet The spreadsheet object
  	 * @param column 0 based column coordinate 
  	 */
  	public void deleteColumn(Object sheet, int column);
  	
  	/**
  	 * Delete a column from the spreadsheet based on delimited list of column coordinates; this should shift all columns to the right of deleted column(s) left respectively.
  	 * @param sheet The spreadsheet object
  	 * @param columns delimited list of columns coordinates to remove
  	 */
  	public void deleteColumns(Object sheet, String columns);
  	
  	/**
  	 * Merges a range of cells within the same row or column on a spreadsheet
  	 * @param sheet The spreadsheet object
  	 * @param startRow starting row coordinate
  	 * @param startColumn starting column coordinate
  	 * @param numRows number of rows in the range to merge
  	 * @param numColumns number of columns in the range to merge
  	 */
  	public void mergeCells(Object sheet, int startRow, int startColumn, int numRows, int numColumns);
  	
  	/**
  	 * Set the header of a spreadsheet
  	 * @param sheet The spreadsheet object
  	 * @param left text/formatting struct to display on the left top corner of the spreadsheet
  	 * @param center text/formatting struct to display on the center top of the spreadsheet
  	 * @param right text/formatting struct to display on the right top corner of the spreadsheet
  	 */
  	public void setHeader(Object sheet, String left, String center, String right);
  	
  	/**
  	 * Set the footer of a spreadsheet
  	 * @param sheet The spreadsheet object
  	 * @param left text/formatting struct to display on the left bottom corner of the spreadsheet
  	 * @param center text/formatting struct to display on the center bottom of the spreadsheet
  	 * @param right text/formatting struct to display on the right bottom corner of the spreadsheet
  	 */
  	public void setFooter(Object sheet, String left, String center, String right);

  	/**
  	 * Get the Spreadsheet package name for the HSSF or XSSF classes
  	 * @return Class used from Excel package
  	 */
  	public Class<?> getExcelClass();


  	/**
  	 * Create a new streaming (SXSSF) spreadsheet
  	 * @param name Name of the spreadsheet
  	 * @param rowAccessWindow Number of rows to keep in memory
  	 * @param agressiveFlushing whether to flush rows aggressively
  	 * @return The new streaming spreadsheet object
  	 */
  	public Object createNewStreamingSpreadsheet(String name, int rowAccessWindow, boolean agressiveFlushing);
  	
  	/**
  	 * Process a spreadsheet file in streaming mode
  	 * @param filePath path to the spreadsheet file
  	 * @param udf function to call while processing
  	 * @param params processing options
  	 */
  	public Object processStreamingSheet(String filePath, UDFMethod udf, Map params);
  	
  	/**
  	 * Read a spreadsheet file in streaming mode
  	 * @param filePath path to the spreadsheet file
  	 * @param params reading options
  	 */
  	public Object readStreamingSheet(String filePath, Map params);
 
	/**
	* Clean up SXSSF temporary files
	*
	* @param spreadsheet - the spreadsheet object to clean up
	* @return true if cleanup was successful, false otherwise
	*/
	boolean cleanupSXSSFTempFiles(Object spreadsheet);
	
	/**
	 * Read values from a CSV file into a Spreadsheet Object
	 * @param path path of the CSV file
	 * @param filename name of the CSV file
	 * @return The new spreadsheet object
 	*/
 	public Object readCSV(String path, String filename, Map params, UDFMethod udf);
 	
 	/**
	 * Read values from a CSV file InputStream into a Spreadsheet Object
	 * @param is stream of CSV data
	 * @param filename name of the CSV file
	 * @return The new spreadsheet object
 	*/
 	public Object readCSV(InputStream is, String filename, Map params, UDFMethod udf);
 
	/**
	 * Returns nothing, so processed rows can only be observed through udf. finish is a second,
	 * separate UDFMethod. isXML is a plain flag passed straight through.
	 */
	public void processCSV(String path, UDFMethod udf, Map params, UDFMethod finish, boolean isXML);

	/**
	 * Takes path and filename as separate strings, matching readCSV(String, String, Map,
	 * UDFMethod).
	 */
	public void writeCSV(Object sheet, String path, String filename, Map params);
	
  	/**
  	 * Get the data type of a cell
  	 * @param sheet The spreadsheet object
  	 * @param row 0 based row coordinate
  	 * @param column 0 based column coordinate
  	 * @return String representation of the cell's data type
  	 */
  	public String getCellType(Object sheet, int row, int column);

 	/**
 	 * Get the format properties of a single cell of a spreadsheet
 	 * @param sheet The spreadsheet object
 	 * @param row 0 based row coordinate
 	 * @param column 0 based column coordinate
 	 */
 	public Struct getCellFormat(Object sheet, int row, int column);

 	/**
 	 * Sets one value across a block of numRows by numColumns cells that starts at row, column. Row
 	 * comes first here, as in setCellValue, unlike formatCellRange's sibling formatCell.
 	 */
 	public void setCellRangeValue(Object sheet, String value, int row, int column, int numRows, int numColumns, String format);

 	/**
 	 * Row comes before column, matching getCellValue.
 	 */
 	public void setActiveCell(Object sheet, int row, int column);

 	/**
 	 * Returns the active cell as a Struct rather than two ints. Its key names form part of the
 	 * contract with setActiveCell callers.
 	 */
 	public Struct getActiveCell(Object sheet);

 	/**
 	 * Clears a single cell addressed row first, then column.
 	 */
 	public void clearCell(Object sheet, int row, int column);
 	
 	/**
 	 * The range form of clearCell. It uses the same row-first order and a size given as counts
 	 * rather than as end coordinates.
 	 */
 	public void clearCellRange(Object sheet, int row, int column, int numRows, int numColumns);

 	/**
 	 * Takes no coordinates, so the target cell has to be carried inside params. getCellHyperlink,
 	 * by contrast, takes row and column directly.
 	 */
 	public void setCellHyperlink(Object sheet, Map params);

 	/**
 	 * Row comes before column, matching getCellValue.
 	 */
 	public Struct getCellHyperlink(Object sheet, int row, int column);

 	/**
 	 * Returns a raw List, so the element type is unchecked and callers must cast each entry.
 	 */
 	public List getHyperlinks(Object sheet);

  	/**
  	 * Set the rows that will be repeated on each printed page (print title rows)
  	 * @param sheet The spreadsheet object
  	 * @param rowRange Row range start-end by 0 based coordinates (e.g., "0-1")
  	 */
  	public void setRepeatingRows(Object sheet, String rowRange);
  	
  	/**
  	 * Set the columns that will be repeated on each printed page (print title columns)
  	 * @param sheet The spreadsheet object
  	 * @param columnRange Column range start-end by 0 based coordinates (e.g., "0-1")
  	 */
  	public void setRepeatingColumns(Object sheet, String columnRange);

  	/**
  	 * Turn on printing of gridlines for a spreadsheet
  	 * @param sheet The spreadsheet object
  	 * @param pageBreaks the sheet setting to apply to
  	 */
	public void addPrintGridlines(Object sheet, String pageBreaks);
	
	/**
  	 * Turn off printing of gridlines for a spreadsheet
  	 * @param sheet The spreadsheet object
  	 * @param pageBreaks the sheet setting to apply to
  	 */
	public void removePrintGridlines(Object sheet, String pageBreaks);
	
	/**
  	 * Check if a row is hidden in the spreadsheet
  	 * @param sheet The spreadsheet object
  	 * @param row 0 based row number to check
  	 * @return true if row is hidden, false if visible
  	 */
	public boolean isRowHidden(Object sheet, int row);
	
	/**
  	 * Check if a column is hidden in the spreadsheet
  	 * @param sheet The spreadsheet object
  	 * @param column 0 based column number to check
  	 * @return true if column is hidden, false if visible
  	 */
	public boolean isColumnHidden(Object sheet, int column);
	
	/**
  	 * Set the visibility of a row in the spreadsheet
  	 * @param sheet The spreadsheet object
  	 * @param row 0 based row number
  	 * @param hide true to hide row, false to show
  	 */
	public void setRowHidden(Object sheet, int row, boolean hide);
	
	/**
  	 * Set the visibility of a column in the spreadsheet
  	 * @param sheet The spreadsheet object
  	 * @param column 0 based column number
  	 * @param hide true to hide column, false to show
  	 */
	public void setColumnHidden(Object sheet, int column, boolean hide);
	
	/**
  	 * Get the column width in characters or pixels
  	 * @param sheet The spreadsheet object
  	 * @param column 0 based column number
  	 * @param asPixels true to return width in pixels, false for character width
  	 * @return column width in requested units
  	 */
	public int getColumnWidth(Object sheet, int column, boolean asPixels);
	
	/**
  	 * Get the last row number containing data in the spreadsheet
  	 * @param sheet The spreadsheet object
  	 * @return The 0-based index of the last row with content
  	 */
	public int getLastRowNumber(Object sheet);

	/**
  	 * Set whether the spreadsheet should print in "fit to page" mode.
  	 * When enabled, the fitToPage settings for rows and columns are used for printing.
  	 * @param sheet The spreadsheet object
  	 * @param fitToPage true to fit printing to the specified number of pages, false for normal printing
  	 * @param fitWidth number of pages wide to fit the content
  	 * @param fitHeight number of pages tall to fit the content
  	 */
	public void setFitToPage(Object sheet, boolean fitToPage, int fitWidth, int fitHeight);

	/**
  	 * Check if the spreadsheet is in streaming XML format (SXSSF)
  	 * @param sheet The spreadsheet object
  	 * @return true if the spreadsheet is in streaming XML format (.xlsx with SXSSF)
  	 */
	public boolean isStreamingXMLFormat(Object sheet);

	/**
  	 * Check if the spreadsheet is in XML format (XSSF)
  	 * @param sheet The spreadsheet object
  	 * @return true if the spreadsheet is in XML format (.xlsx/XSSF)
  	 */
	public boolean isXMLFormat(Object sheet);

	/**
  	 * Check if the spreadsheet is in binary format (HSSF)
  	 * @param sheet The spreadsheet object
  	 * @return true if the spreadsheet is in binary format (.xls/HSSF)
  	 */
	public boolean isBinaryFormat(Object sheet);

	/**
  	 * Adds a data validation rule to a spreadsheet.
  	 * @param sheet The spreadsheet object
  	 * @param ruleOptions Configuration options for the data validation rule
  	 */
	public void addDataValidationRule(Object sheet, Map ruleOptions);

	/**
  	 * Forces formula recalculation when the spreadsheet is opened.
  	 * @param sheet The spreadsheet object
  	 * @param forceRecalc true to force recalculation, false otherwise
  	 */
	public void setForceFormulaRecalculation(Object sheet, boolean forceRecalc);

	/**
  	 * Gets whether formulas should be recalculated when the spreadsheet is opened.
  	 * @param sheet The spreadsheet object
  	 * @return true if formulas will be recalculated, false otherwise
  	 */
	public boolean getForceFormulaRecalculation(Object sheet);

	/**
  	 * Set the print orientation for a spreadsheet sheet.
  	 * @param sheet The spreadsheet object
  	 * @param orientation The print orientation ("landscape" or "portrait")
  	 * @param sheetName The name of the sheet (optional, uses active sheet if null)
  	 */
    public void setPrintOrientation(Object sheet, String orientation, String sheetName);

  	/**
  	 * Get the print orientation for a spreadsheet sheet.
  	 * @param sheet The spreadsheet object
  	 * @param sheetName The name of the sheet (optional, uses active sheet if null)
  	 * @return The print orientation ("landscape" or "portrait")
  	 */
    public String getPrintOrientation(Object sheet, String sheetName);

	/**
     * Rename an existing sheet in the spreadsheet.
     * @param sheet The spreadsheet object
     * @param oldSheetName The current name of the sheet to rename
     * @param newSheetName The new name for the sheet
     */
    public void renameSheet(Object sheet, String oldSheetName, String newSheetName);

    /**
     * Set a horizontal page break at a specific row.
     * @param sheet The spreadsheet object
     * @param row 0-based row index where the page break should be set
     */
    public void setRowBreak(Object sheet, int row);

    /**
     * Remove a horizontal page break at a specific row.
     * @param sheet The spreadsheet object
     * @param row 0-based row index where the page break should be removed
     */
    public void removeRowBreak(Object sheet, int row);

    /**
     * Set a vertical page break at a specific column.
     * @param sheet The spreadsheet object
     * @param column 0-based column index where the page break should be set
     */
    public void setColumnBreak(Object sheet, int column);

    /**
     * Remove a vertical page break at a specific column.
     * @param sheet The spreadsheet object
     * @param column 0-based column index where the page break should be removed
     */
    public void removeColumnBreak(Object sheet, int column);

    /**
     * Group a range of rows in the spreadsheet.
     * @param sheet The spreadsheet object
     * @param startRow 0-based starting row index
     * @param endRow 0-based ending row index
     */
    public void groupRows(Object sheet, int startRow, int endRow);

    /**
     * Ungroup a range of rows in the spreadsheet.
     * @param sheet The spreadsheet object
     * @param startRow 0-based starting row index
     * @param endRow 0-based ending row index
     */
    public void ungroupRows(Object sheet, int startRow, int endRow);

    /**
     * Group a range of columns in the spreadsheet.
     * @param sheet The spreadsheet object
     * @param startColumn 0-based starting column index
     * @param endColumn 0-based ending column index
     */
    public void groupColumn(Object sheet, int startColumn, int endColumn);

    /**
     * Ungroup a range of columns in the spreadsheet.
     * @param sheet The spreadsheet object
     * @param startColumn 0-based starting column index
     * @param endColumn 0-based ending column index
     */
    public void ungroupColumn(Object sheet, int startColumn, int endColumn);

}
