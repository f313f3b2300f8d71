/*
 * Tests ImpExl by building workbooks in memory with POI, reading them back through a row callback
 * and comparing each row as a JSONObject. Rules are comma-separated field:title:flag entries. The
 * tests show that flag 0 turns a missing title into an error and flag 1 lets it be skipped. The
 * header is the first sheet row unless setTitleNum moves it, and each later row becomes one object
 * keyed by field name.
 */
package tech.ixnolio.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;

public class ImpExlTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes rows from the first row on; a null value leaves its cell missing, a value starting with
	 * "=" becomes a formula.
	 */
	private static byte[] book(Workbook wb, Object[]... rows) throws IOException {
		Sheet sheet = wb.createSheet();
		// The date format is what marks the Calendar cell as a date; without it the cell holds
		// only the numeric serial value.
		CellStyle dateStyle = wb.createCellStyle();
		dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				Object v = rows[r][c];
				// Skipping leaves the cell absent rather than blank, which the null-column cases
				// depend on.
				if (v == null) {
					continue;
				}
				Cell cell = row.createCell(c);
				if (v instanceof Number) {
					// Every number is stored as a double, so 12345 reaches the reader as 12345.0.
					cell.setCellValue(((Number) v).doubleValue());
				} else if (v instanceof Boolean) {
					cell.setCellValue((Boolean) v);
				} else if (v instanceof Calendar) {
					cell.setCellValue((Calendar) v);
					cell.setCellStyle(dateStyle);
				} else if (v.toString().startsWith("=")) {
					// The leading "=" is dropped because POI takes formula text without it.
					cell.setCellFormula(v.toString().substring(1));
				} else {
					cell.setCellValue(v.toString());
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The workbook is written before it is closed, and the bytes are taken after both.
		wb.write(out);
		wb.close();
		return out.toByteArray();
	}

	private static byte[] xlsx(Object[]... rows) throws IOException {
		return book(new XSSFWorkbook(), rows);
	}

	private static List<JSONObject> read(ImpExl imp, byte[] xlsx) {
		List<JSONObject> out = new ArrayList<>();
		// Only XLSX input is read here, and rows are collected in the order the callback receives
		// them.
		imp.setFile(FileType.XLSX, new ByteArrayInputStream(xlsx)).read(row -> out.add(row));
		return out;
	}

	private static JSONObject row(Object... kv) {
		JSONObject o = new JSONObject();
		// Arguments alternate key and value, so an odd count runs past the end at kv[i + 1].
		for (int i = 0; i < kv.length; i += 2) {
			o.fluentPut((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	private static void assertThrows(String message, Runnable run) {
		try {
			run.run();
			// fail throws AssertionError, which is not a RuntimeException, so the catch below
			// cannot swallow it.
			fail("expected: " + message);
		} catch (RuntimeException e) {
			// The message must match exactly, not just the exception type.
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void readsXlsxFileRowsInOrderKeyedByField() throws IOException {
		File file = tmp.newFile("a.xlsx");
		Files.write(file.toPath(), xlsx(new Object[] { "姓名", "编号" }, new Object[] { "张三", "1" },
				new Object[] { "李四", "2" }));
		List<JSONObject> rows = new ArrayList<>();
		// Rule order, not column order, sets key order: 姓名 is the first column, yet id comes
		// first.
		new ImpExl("id:编号:0,name:姓名:1").setFile(FileType.XLSX, file).read(row -> rows.add(row));
		assertEquals(Arrays.asList(row("id", "1", "name", "张三"), row("id", "2", "name", "李四")), rows);
		assertEquals(Arrays.asList("id", "name"), new ArrayList<>(rows.get(0).keySet()));
	}

	@Test
	public void readsXlsFromStream() throws IOException {
		byte[] xls = book(new HSSFWorkbook(), new Object[] { "编号" }, new Object[] { "7" });
		List<JSONObject> rows = new ArrayList<>();
		new ImpExl("id:编号:0").setFile(FileType.XLS, new ByteArrayInputStream(xls)).read(row -> rows.add(row));
		assertEquals(Arrays.asList(row("id", "7")), rows);
	}

	@Test
	public void titleNumMovesTitleAndDataRows() throws IOException {
		// With titleNum 3, the third row (编号) is the header and only the row after it is data.
		byte[] b = xlsx(new Object[] { "说明" }, new Object[] { "编号说明" }, new Object[] { "编号" }, new Object[] { "9" });
		assertEquals(Arrays.asList(row("id", "9")), read(new ImpExl("id:编号:0").setTitleNum(3), b));
	}

	@Test
	public void requiredAndOptionalTitles() throws IOException {
		byte[] b = xlsx(new Object[] { "编号" }, new Object[] { "1" });
		// Flag 0 marks 姓名 as required, so its absence aborts the read with this message.
		assertThrows("必填字段【姓名】未找到", () -> read(new ImpExl("id:编号:0,name:姓名:0"), b));
		List<JSONObject> rows = read(new ImpExl("id:编号:0,name:姓名:1"), b);
		assertEquals(Arrays.asList(row("id", "1")), rows);
		// An optional title that is absent adds no key at all, rather than a null value.
		assertFalse(rows.get(0).containsKey("name"));
	}

	@Test
	public void emptySheetAndMissingFileThrow() throws IOException {
		byte[] b = xlsx(new Object[] { "编号" });
		// A header row with no data rows under it counts as an empty document.
		assertThrows("空文档", () -> read(new ImpExl("id:编号:0"), b));
		File missing = new File(tmp.getRoot(), "missing.xlsx");
		// setFile reports the missing file itself, before any read.
		assertThrows("文件未找到", () -> new ImpExl("id:编号:0").setFile(FileType.XLSX, missing));
	}

	@Test
	public void titleMatchingSeveralColumnsGivesArray() throws IOException {
		// The title 电话 matches both 电话1 and 电话2, and the data row has no third cell, so the second
		// array entry is null.
		byte[] b = xlsx(new Object[] { "电话1", "姓名", "电话2" }, new Object[] { "111", "张三" });
		JSONObject r = read(new ImpExl("tel:电话:1"), b).get(0);
		assertTrue(r.get("tel") instanceof JSONArray);
		assertEquals(Arrays.asList("111", null), r.get("tel"));
	}

	@Test
	public void cellText() throws IOException {
		Calendar when = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 30, 15);
		byte[] b = xlsx(new Object[] { "数", "比率", "日期", "是否", "公式", "文字", "空" },
				new Object[] { 12345, 1.23456, when, true, "=A2+1", "  张三 ", null });
		JSONObject r = read(new ImpExl("n:数:1,d:比率:1,t:日期:1,b:是否:1,f:公式:1,s:文字:1,e:空:1"), b).get(0);
		// Traced: 12345.0 comes back as "12345" with no fraction, and the date uses the yyyy-MM-dd
		// HH:mm:ss layout. The formula yields its text rather than a computed value, the text is
		// trimmed, and the missing cell maps to null.
		assertEquals(row("n", "12345", "d", "1.23456", "t", "2024-03-05 14:30:15", "b", "true", "f", "A2+1",
				"s", "张三", "e", null), r);
	}

	@Test
	public void setRulesReplacesConstructorRules() throws IOException {
		byte[] b = xlsx(new Object[] { "编号", "姓名" }, new Object[] { "1", "张三" });
		// If the constructor rule were kept, id would also appear, since 编号 is in the sheet.
		ImpExl imp = new ImpExl("id:编号:0").setRules(new String[][] { { "name", "姓名", "0" } });
		assertEquals(Arrays.asList(row("name", "张三")), read(imp, b));
	}
}
