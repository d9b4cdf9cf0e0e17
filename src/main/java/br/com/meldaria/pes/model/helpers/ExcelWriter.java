/*
 * Turns tabular data, either a Gson JSON array, a JDBC ResultSet or JSON rows with column
 * descriptors, into XLSX workbooks that are returned as bytes or written as files under the
 * application server's temp directory. Each builder makes a bold, centred Arial header row at row
 * 0 and then fills one sheet row per record. Dates and timestamps are written as text with one
 * shared formatter. The file-based builders name the output <tempdir>/<fileName>.xlsx. buildZip
 * and compressFile can then pack that file into a sibling .zip and delete the original.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelWriter {

	/**
	 * Read once, when the class loads, from the system property jboss.server.temp.dir, and used as
	 * the directory for every .xlsx file written here.
	 */
	private static String tempFilePath = System.getProperty("jboss.server.temp.dir");
	/**
	 * One static, shared instance, so every use is wrapped in synchronized on it, because
	 * SimpleDateFormat keeps mutable state during format. Output looks like 05/03/2021 14:07:09.
	 */
	private static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/**
	 * Builds an in-memory workbook with a single sheet named "Java Books" and returns its
	 * serialized bytes. Expects resultList to hold at least one object, because headers come from
	 * element 0. An empty array makes get(0) throw.
	 */
	public static ByteArrayOutputStream excelExporter(com.google.gson.JsonArray resultList) throws IOException {
		Gson gson = new Gson();
		XSSFWorkbook workbook = new XSSFWorkbook();
		XSSFSheet sheet = workbook.createSheet("Java Books");

		Row row = null;
		Cell cell = null;

		Font font = workbook.createFont();
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		font.setFontHeightInPoints((short) 11);
		font.setFontName("Arial");

		CellStyle style = workbook.createCellStyle();
		style.setFont(font);
		style.setAlignment(CellStyle.ALIGN_CENTER);

		JsonElement firstValue = resultList.get(0);
		ArrayList<String> headers = getHeader(firstValue, gson);

		int rowCount = 0;

		// Row 0 holds the headers and rowCount moves on to 1, so data starts at row 1.
		XSSFRow headerRow = sheet.createRow(rowCount++);

		for (int i = 0; i < headers.size(); i++) {
			cell = headerRow.createCell(i);
			cell.setCellStyle(style);
			cell.setCellValue(headers.get(i));
		}

		for (JsonElement element : resultList) {
			XSSFRow dataRow = sheet.createRow(rowCount++);
			// Each element is parsed again into a HashMap. Cells are written in that map's value
			// iteration order, so a value lines up under its header only when its keys iterate in
			// the same order as the first element's keys.
			HashMap<String, Object> map = gson.fromJson(element, HashMap.class);
			int columnCount = 0;
			// A cell is created for every value, including nulls and booleans that match no
			// branch, so the column index still moves on and later values stay in place.
			for (Object object : map.values()) {
				cell = dataRow.createCell(columnCount++);
				if (object instanceof String) {
					cell.setCellValue((String) object);
				} else if (object instanceof Number) {
					// Gson turns JSON numbers into Double when the target is a raw map, which is
					// why this cast to double succeeds.
					cell.setCellValue((double) object);
				} else if (object instanceof java.sql.Date || object instanceof java.sql.Timestamp) {
					synchronized (dateTimeFormatter) {
						cell.setCellValue(dateTimeFormatter.format(object));
					}
				}

			}
		}

		// Serializes the whole workbook into memory. The caller gets the open stream and reads it
		// with toByteArray or writeTo.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		workbook.write(outStream);

		return outStream;
	}

	/**
	 * Returns the first element's top-level keys in HashMap key-set order. excelExporter relies on
	 * the same order to line its data up with these headers.
	 */
	private static ArrayList<String> getHeader(JsonElement element, Gson gson) {
		ArrayList<String> result = new ArrayList<>();
		HashMap<String, String> map = gson.fromJson(element, HashMap.class);
		Set<String> set = map.keySet();
		for (String header : set) {
			result.add(header);
		}
		return result;
	}

	/**
	 * Writes every remaining row of rset to <tempdir>/<fileName>.xlsx, using the column labels as
	 * headers. The ResultSet is read forward only once, and it is not closed here.
	 */
	public static File resultsetToXlsx(ResultSet rset, String fileName) throws Exception {
		ResultSetMetaData rsmd = rset.getMetaData();

		// Streaming workbook that keeps a window of 100 rows in memory and flushes older rows to
		// temporary storage. Rows must therefore be created in rising order, as rowNum does.
		SXSSFWorkbook book = new SXSSFWorkbook(100);
		Sheet sheet = book.createSheet();

		Row row = sheet.createRow(0);
		Cell cell = null;

		Font font = book.createFont();
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		font.setFontHeightInPoints((short) 11);
		font.setFontName("Arial");

		CellStyle style = book.createCellStyle();
		style.setFont(font);
		style.setAlignment(CellStyle.ALIGN_CENTER);

		// Gerar Cabeçalho
		for (int i = 0; i < rsmd.getColumnCount(); i++) {
			cell = row.createCell(i);
			cell.setCellValue(rsmd.getColumnLabel(i + 1));
			cell.setCellStyle(style);
			// Sizing runs before any data row exists, so widths fit the header labels only.
			sheet.autoSizeColumn(i);
		}

		Object columnValue;
		int rowNum = 1;

		// For each row, JDBC columns 1..n map to cells 0..n-1. With 3 rows, rowNum ends at 4 and
		// data fills rows 1 to 3.
		while (rset.next()) {
			row = sheet.createRow(rowNum);

			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				columnValue = rset.getObject(i); // busca o valor com base na posição

				cell = row.createCell((i - 1));

				// Null values and Blob values leave the created cell empty.
				if (columnValue != null && !Blob.class.isAssignableFrom(columnValue.getClass())) {
					if (columnValue instanceof java.sql.Date || columnValue instanceof java.sql.Timestamp) {
						cell.getCellStyle().setAlignment(CellStyle.ALIGN_CENTER);
						String data;
						synchronized (dateTimeFormatter) {
							data = dateTimeFormatter.format(columnValue);
						}
						cell.setCellValue(data);
					} else if (Number.class.isAssignableFrom(columnValue.getClass())) {
						cell.getCellStyle().setAlignment(CellStyle.ALIGN_RIGHT);
						cell.setCellType(Cell.CELL_TYPE_NUMERIC);
						// Numbers of any JDBC type, such as BigDecimal or Integer, are read again
						// as double, so very large or very precise decimals are rounded to double
						// precision.
						cell.setCellValue(rset.getDouble(i));
					} else if (Clob.class.isAssignableFrom(columnValue.getClass())) {
						style.setAlignment(CellStyle.ALIGN_LEFT);
						// Clob contents are read as a String through getString rather than through
						// toString on the Clob object.
						cell.setCellValue(rset.getString(i));
					} else {
						style.setAlignment(CellStyle.ALIGN_LEFT);
						cell.setCellValue(columnValue.toString());
					}
				}
			}
			rowNum++;
		}

		// For fileName "report", this writes <tempdir>/report.xlsx and replaces any file of that
		// name.
		try (FileOutputStream output = new FileOutputStream(tempFilePath + File.separator + fileName + ".xlsx")) {
			book.write(output);
			output.flush();
		} finally {
			// dispose removes the streaming workbook's temporary row data. It runs even when
			// writing fails.
			book.dispose();
		}
		return new File(tempFilePath + File.separator + fileName + ".xlsx");
	}

	/**
	 * Same as resultsetToXlsx except for the header text. Each header is columnDescription looked
	 * up by the column label with an exact key match, so a label missing from the map gives a null
	 * header value.
	 */
	public static File resultsetToXlsxWithDescription(ResultSet rset, String fileName, HashMap<String, String> columnDescription) throws Exception {
		
		
		ResultSetMetaData rsmd = rset.getMetaData();

		SXSSFWorkbook book = new SXSSFWorkbook(100);
		Sheet sheet = book.createSheet();

		Row row = sheet.createRow(0);
		Cell cell = null;

		Font font = book.createFont();
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		font.setFontHeightInPoints((short) 11);
		font.setFontName("Arial");

		CellStyle style = book.createCellStyle();
		style.setFont(font);
		style.setAlignment(CellStyle.ALIGN_CENTER);

		// Gerar Cabeçalho
		for (int i = 0; i < rsmd.getColumnCount(); i++) {
			cell = row.createCell(i);
			cell.setCellValue(columnDescription.get(rsmd.getColumnLabel(i + 1)));
			cell.setCellStyle(style);
			sheet.autoSizeColumn(i);
		}

		Object columnValue;
		int rowNum = 1;

		while (rset.next()) {
			row = sheet.createRow(rowNum);

			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				columnValue = rset.getObject(i); // busca o valor com base na posição

				cell = row.createCell((i - 1));

				if (columnValue != null && !Blob.class.isAssignableFrom(columnValue.getClass())) {
					if (columnValue instanceof java.sql.Date || columnValue instanceof java.sql.Timestamp) {
						cell.getCellStyle().setAlignment(CellStyle.ALIGN_CENTER);
						String data;
						synchronized (dateTimeFormatter) {
							data = dateTimeFormatter.format(columnValue);
						}
						cell.setCellValue(data);
					} else if (Number.class.isAssignableFrom(columnValue.getClass())) {
						cell.getCellStyle().setAlignment(CellStyle.ALIGN_RIGHT);
						cell.setCellType(Cell.CELL_TYPE_NUMERIC);
						cell.setCellValue(rset.getDouble(i));
					} else if (Clob.class.isAssignableFrom(columnValue.getClass())) {
						style.setAlignment(CellStyle.ALIGN_LEFT);
						cell.setCellValue(rset.getString(i));
					} else {
						style.setAlignment(CellStyle.ALIGN_LEFT);
						cell.setCellValue(columnValue.toString());
					}
				}
			}
			rowNum++;
		}

		return createTempXlsxFile(book, fileName);
	}

	/**
	 * Builds a sheet from JSON rows. Each descriptor in rowsDescription gives a column's "index",
	 * header "descr", source "field" and "type". The totals entries are placed below the data.
	 * Both maps are walked in keySet order, which is ascending when they come from
	 * parseMapIntJson.
	 */
	public static File jsonToXlsx(JsonArray rowsJson, Map<Integer, JsonObject> rowsDescription, Map<Integer, JsonObject> totals, String fileName)
			throws Exception {
		JsonObject jsonDescr;
		Integer index;
		String descr;

		SXSSFWorkbook book = new SXSSFWorkbook(100);
		Sheet sheet = book.createSheet();

		Font font = book.createFont();
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		font.setFontHeightInPoints((short) 11);
		font.setFontName("Arial");

		CellStyle style = book.createCellStyle();
		style.setFont(font);
		style.setAlignment(CellStyle.ALIGN_CENTER);

		// Headers are placed by each descriptor's index and not by iteration position, so
		// descriptors with indexes 0 and 4 leave columns 1 to 3 without a header.
		Row rowFrist = sheet.createRow(0);
		for (Integer keyDescr : rowsDescription.keySet()) {
			jsonDescr = rowsDescription.get(keyDescr);
			index = JsonUtils.getInt(jsonDescr, "index");
			descr = JsonUtils.getString(jsonDescr, "descr");

			Cell cell = rowFrist.createCell(index);
			cell.setCellValue(descr);
			cell.setCellStyle(style);
			sheet.autoSizeColumn(index);
		}

		String field;
		String type;
		JsonObject rowJson;
		Row row;

		int rowNum = 1;
		for (JsonElement rowEl : rowsJson) {
			rowJson = rowEl.getAsJsonObject();
			row = sheet.createRow(rowNum);

			for (Integer keyDescr : rowsDescription.keySet()) {
				jsonDescr = rowsDescription.get(keyDescr);
				index = JsonUtils.getInt(jsonDescr, "index");
				field = JsonUtils.getString(jsonDescr, "field");
				type = JsonUtils.getString(jsonDescr, "type");

				// A missing field, a JSON null, an object or an array leaves the created cell
				// empty.
				JsonElement value = rowJson.get(field);
				Cell cell = row.createCell(index);
				if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) {
					continue;
				}

				// "D" and "T" values are written as text, exactly as they appear in the JSON. "N"
				// values become numeric cells, and any other type is left-aligned text.
				if ("D".equals(type) || "T".equals(type)) {
					cell.getCellStyle().setAlignment(CellStyle.ALIGN_CENTER);
					cell.setCellValue(value.getAsString());
				} else if ("N".equals(type)) {
					// getAsDouble throws NumberFormatException when an "N" field holds non-numeric
					// text.
					cell.getCellStyle().setAlignment(CellStyle.ALIGN_RIGHT);
					cell.setCellType(Cell.CELL_TYPE_NUMERIC);
					cell.setCellValue(value.getAsDouble());
				} else {
					cell.getCellStyle().setAlignment(CellStyle.ALIGN_LEFT);
					cell.setCellValue(value.getAsString());
				}
			}
			rowNum++;
		}

		// Totais
		rowNum += 3;
		// rowNum was moved on by 3, which leaves a gap after the data. With 2 data rows, rowNum is
		// 3 after the loop, rows 3 to 5 stay empty, and the first total lands on row 6.
		JsonObject jsonTotal;
		for (Integer keyTotal : totals.keySet()) {
			jsonTotal = totals.get(keyTotal);
			descr = JsonUtils.getString(jsonTotal, "descr");
			type = JsonUtils.getString(jsonTotal, "type");
			JsonElement value = jsonTotal.get("value");

			Row row2 = sheet.createRow(rowNum);

			// Each total takes one row, with its description styled like a header in column B
			// (index 1) and its value in column D (index 3). Its "type" follows the same D, T and
			// N rules as the data cells.
			Cell cellDescr = row2.createCell(1);
			cellDescr.setCellValue(descr);
			cellDescr.setCellStyle(style);

			Cell cellValue = row2.createCell(3);
			if (value != null && !value.isJsonNull() && value.isJsonPrimitive()) {
				if ("D".equals(type) || "T".equals(type)) {
					cellValue.getCellStyle().setAlignment(CellStyle.ALIGN_CENTER);
					cellValue.setCellValue(value.getAsString());
				} else if ("N".equals(type)) {
					cellValue.getCellStyle().setAlignment(CellStyle.ALIGN_RIGHT);
					cellValue.setCellType(Cell.CELL_TYPE_NUMERIC);
					cellValue.setCellValue(value.getAsDouble());
				} else {
					cellValue.getCellStyle().setAlignment(CellStyle.ALIGN_LEFT);
					cellValue.setCellValue(value.getAsString());
				}
			}

			rowNum++;
		}

		return createTempXlsxFile(book, fileName);
	}

	/**
	 * Turns a String-keyed map of descriptor objects into a TreeMap keyed by Integer, so iteration
	 * follows numeric order: keys "10" and "2" come out as 2 then 10. Null input gives an empty
	 * map.
	 */
	public static Map<Integer, JsonObject> parseMapIntJson(Map<String, Object> rowsDescription) {
		if (rowsDescription == null) {
			return new TreeMap<>();
		}

		Map<Integer, JsonObject> map = new TreeMap<>();
		Gson gson = JsonUtils.getGson();

		for (String key : rowsDescription.keySet()) {
			Object valueObj = rowsDescription.get(key);
			JsonElement jsonEl = gson.toJsonTree(valueObj);
			// Entries whose value does not serialize to a JSON object are dropped.
			if (jsonEl.isJsonObject()) {
				JsonObject jsonObj = jsonEl.getAsJsonObject();
				// A key that is not a decimal integer throws NumberFormatException.
				Integer keyTemp = Integer.valueOf(key);
				map.put(keyTemp, jsonObj);
			}
		}

		return map;
	}

	/**
	 * Writes the workbook to <tempdir>/<fileName>.xlsx and always disposes it afterwards, so the
	 * workbook cannot be used after this call.
	 */
	private static File createTempXlsxFile(SXSSFWorkbook book, String fileName) throws Exception {
		try (FileOutputStream output = new FileOutputStream(tempFilePath + File.separator + fileName + ".xlsx")) {
			book.write(output);
			output.flush();
		} finally {
			book.dispose();
		}
		return new File(tempFilePath + File.separator + fileName + ".xlsx");
	}

	public static File buildXLSXFile(ResultSet rset, String fileName, HashMap<String, String> columnDescription) throws Exception {
		File file = null;

		if (rset == null) {
			// A null ResultSet is logged through SKError.registry, and the value it returns is
			// thrown, cast to Exception.
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01459", new Exception("Não há registros para serem exibidos!"));
		}

		// When there is no description map, the raw column labels become the headers.
		if (columnDescription != null) {
			file = ExcelWriter.resultsetToXlsxWithDescription(rset, fileName, columnDescription);
		} else {
			file = ExcelWriter.resultsetToXlsx(rset, fileName);
		}

		return file;
	}

	public static File buildZip(File file) throws Exception {
		File retornoEmBase64 = null;

		if (file == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01460", new Exception("Não há registros para serem zipados!"));
		}

		// Always deletes the source file once the archive is written.
		retornoEmBase64 = ExcelWriter.compressFile(file, true);

		return retornoEmBase64;
	}

	/**
	 * Writes a zip that holds one entry named after the file, at the best Deflater level, next to
	 * the original. Unboxing a null deleteAfterCompress throws NullPointerException.
	 */
	public static File compressFile(File file, Boolean deleteAfterCompress) throws Exception {

		String filePath = file.getParent();
		String fileName = file.getName();

		File compressed = null;

		// For "report.xlsx", this gives "report.zip". A name with no dot makes lastIndexOf return
		// -1, and then substring throws.
		String zipName = fileName.substring(0, fileName.lastIndexOf(".")) + ".zip";

		compressed = new File(filePath, zipName);
		OutputStream out = new FileOutputStream(compressed);

		ZipOutputStream zipOut = new ZipOutputStream(out);
		zipOut.setLevel(Deflater.BEST_COMPRESSION);
		zipOut.putNextEntry(new ZipEntry(fileName));

		FileInputStream in = new FileInputStream(file);
		// The data is copied in chunks of up to 18024 bytes until read returns -1.
		byte[] buffer = new byte[18024];

		int len;
		while ((len = in.read(buffer)) > 0) {
			zipOut.write(buffer, 0, len);
		}
		zipOut.flush();

		zipOut.closeEntry();
		// The entry must be closed before the stream so that the zip's central directory is
		// written. Closing zipOut also closes out.
		zipOut.close();
		in.close();
		out.flush();
		out.close();

		if (deleteAfterCompress) {
			file.delete();
		}

		return compressed;
	}

}
