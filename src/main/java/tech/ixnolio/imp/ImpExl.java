/*
 * Reads the first sheet of an .xls or .xlsx workbook and passes each data row to a callback as a
 * JSON object keyed by rule field names. The constructor parses a rule string into triples of
 * field name, title text and required flag. setTitleNum chooses the title row, and setFile loads
 * the workbook, which must happen before read is called. read matches each rule's text against the
 * title cells, fails when a required rule finds no column, and then builds one object per data
 * row. Each value is a single string, or an array of strings when several columns matched.
 */
package tech.ixnolio.imp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import tech.ixnolio.qson.JSONArray;
import tech.ixnolio.qson.JSONObject;

/**
 * Excel文件导入
 */
public class ImpExl {
	/**
	 * <p>
	 * 替换规则,数组存储,三个参数,字段名,标题匹配文字,是否必填("0"为必填)
	 * </p>
	 * <p>
	 * Exm:[id:编号:0,persion:工号/当事人:1]
	 * </p>
	 */
	private String[][] rules;
	/**
	 * <p>
	 * 文件
	 * </p>
	 */
	private Workbook workbook;
	/**
	 * <p>
	 * 列个数
	 * </p>
	 */
	private int _col_num = 0;
	/**
	 * <p>
	 * 标题行数,默认1
	 * </p>
	 */
	private int _title_row = 1;
	/**
	 * <p>
	 * 数据开始行数,默认2
	 * </p>
	 */
	private int _data_row = 2;

	/**
	 * Per-instance pattern used only for numeric cells that carry a date format.
	 */
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Shared default-locale template that double2Str only reads by cloning it.
	 */
	private static final NumberFormat nformat = NumberFormat.getInstance();

	/**
	 * Logger for this class
	 */
	protected final Logger log = LogManager.getLogger();

	/**
	 * Splits on "," and then ":", so "id:编号:0,persion:工号/当事人:1" yields {"id","编号","0"} and
	 * {"persion","工号/当事人","1"}. The slash is kept as literal title text.
	 */
	public ImpExl(String _rules) {
		String[] tmp = _rules.split(",");
		rules = new String[tmp.length][0];
		for (int i = 0, j = tmp.length; i < j; i++) {
			rules[i] = tmp[i].split(":");
		}
		_col_num = rules.length;
	}

	/**
	 * Row numbers are 1-based here. setTitleNum(3) makes the title sheet index 2, and data starts
	 * at sheet index 3.
	 */
	public ImpExl setTitleNum(int startNum) {
		_title_row = startNum;
		_data_row = startNum + 1;
		return this;
	}

	/**
	 * <p>
	 * 设置要读取的文件对象
	 * </p>
	 *
	 * @param fileType
	 *            文件类型
	 * @param is
	 *            输入流
	 * @return 当前对象
	 */
	public ImpExl setFile(FileType fileType, InputStream is) {
		// POI parse failures are rethrown unchecked, so the chained call declares no checked
		// exception.
		try {
			switch (fileType) {
			case XLS:
				workbook = new HSSFWorkbook(is);
				break;
			case XLSX:
				workbook = new XSSFWorkbook(is);
				break;
			}
			return this;
		} catch (IOException e) {
			throw new RuntimeException("读取文件失败", e);
		}
	}

	/**
	 * <p>
	 * 设置要读取的文件对象
	 * </p>
	 *
	 * @param fileType
	 *            文件类型
	 * @param file
	 *            文件对象
	 * @return 当前对象
	 */
	public ImpExl setFile(FileType fileType, File file) {
		try {
			return setFile(fileType, new FileInputStream(file));
		} catch (FileNotFoundException e) {
			throw new RuntimeException("文件未找到", e);
		}
	}

	/**
	 * read calls this once per data row, in sheet order, and ignores the returned boolean.
	 */
	public interface Data {
		/**
		 * <p>
		 * 数据行
		 * </p>
		 *
		 * @param row
		 *            一行数据
		 * @return 返回值不影响读取
		 */
		boolean line(JSONObject row);
	}

	/**
	 * A rule's matched columns. idx holds a single column, or is -1 when idxs holds several. read
	 * tests idx == -1 to decide between a string and an array.
	 */
	class Item {
		public final String id;
		public final String name;
		public final int idx;
		public final Integer[] idxs;

		public Item(String id, String name, int idx) {
			this.id = id;
			this.name = name;
			this.idx = idx;
			this.idxs = new Integer[0];
		}

		public Item(String id, String name, Integer[] idxs) {
			this.id = id;
			this.name = name;
			this.idx = -1;
			this.idxs = idxs;
		}
	}

	/**
	 * getLastRowNum is 0-based. With the default title row 1, a sheet holding only the title gives
	 * rows = 0, which is less than 1, so it is rejected as empty.
	 */
	public ImpExl read(final Data cbk) {
		Sheet sheet = workbook.getSheetAt(0);
		int rows = sheet.getLastRowNum();

		// 首行就是尾行。。。
		if (rows < _title_row) {
			throw new RuntimeException("空文档");
		}
		// 标题
		Row titleRow = sheet.getRow(_title_row - 1);
		List<Item> lst = new ArrayList<>();

		for (String[] ki : rules) {
			List<Integer> it = new ArrayList<>();
			// getLastCellNum is one past the last cell, so the bound is exclusive. Every rule
			// rescans the whole title row.
			int i = titleRow.getFirstCellNum(), j = titleRow.getLastCellNum();
			for (; i < j; i++) {
				String cval = getCellValue(titleRow.getCell(i));
				if (cval == null) {
					System.out.println("啥情况，为什么是空的？" + i + "//" + String.valueOf(titleRow.getCell(i)));
				} else {
					System.out.print(i + "==>" + cval);
					// Matching is by substring, so the text "编号" matches a title "员工编号". A text
					// found in three titles yields three columns.
					if (cval.contains(ki[1])) {
						it.add(i);
						System.out.print(" found.");
					}
					System.out.println("");
				}
			}
			// 必填字段
			if ("0".equals(ki[2]) && it.isEmpty()) {
				throw new RuntimeException("必填字段【" + ki[1] + "】未找到");
			}
			if (it.isEmpty()) {
				// 非必填字段，但是未找到
				log.info("字段【" + ki[1] + "】未找到匹配项，忽略。");
			} else if (it.size() == 1) {
				// 字段 只有一个匹配项
				int tmp = it.remove(0);
				log.info("字段【" + ki[1] + "】找到匹配项【" + tmp + "】。");
				lst.add(new Item(ki[0], ki[1], tmp));
			} else {
				// 字段 有多个匹配项
				log.info("字段【" + ki[1] + "】找到匹配项【" + it + "】。");
				lst.add(new Item(ki[0], ki[1], it.toArray(new Integer[0])));
			}
		}

		// Reads from the first data index through the last row inclusive. It stops at the first
		// row that does not exist, so later rows are skipped.
		for (int i = _data_row - 1; i <= rows; i++) {
			Row row = sheet.getRow(i);
			if (row == null) {
				break;
			}

			JSONObject _tmp_row = new JSONObject();

			// A missing cell puts null into the object or array.
			lst.stream().forEach(t -> {
				if (t.idx == -1) {
					JSONArray tmp = new JSONArray();
					for ( Integer idx : t.idxs ) {
						tmp.add(getCellValue(row.getCell(idx)));
					}
					_tmp_row.fluentPut(t.id, tmp);
				} else {
					_tmp_row.fluentPut(t.id, getCellValue(row.getCell(t.idx)));
				}
			});
			cbk.line(_tmp_row);
		}
		return this;
	}

	/**
	 * 获取cell内容并以String格式返回，cell为null时返回null，其他无法识别的类型返回""
	 *
	 * @param cell
	 *            单元格
	 * @return 单元格内容
	 */
	private String getCellValue(Cell cell) {
		if (cell == null) {
			System.out.println("为啥为空呢？");
			return null;
		}
		switch (cell.getCellTypeEnum()) {
		case NUMERIC:
			if (HSSFDateUtil.isCellDateFormatted(cell)) {
				return format.format(cell.getDateCellValue());
			} else {
				// A plain number such as 12345.0 is returned as "12345".
				return double2Str(cell.getNumericCellValue());
			}
		case STRING:
			return cell.getStringCellValue().trim();
		case BOOLEAN:
			return cell.getBooleanCellValue() + "";
		case FORMULA:
			// Returns the formula text, such as "SUM(A1:A3)", rather than its computed result.
			return cell.getCellFormula();
		default:
			// Blank, error and any other cell types produce "".
			return "";
		}
	}

	/**
	 * 将Double按照默认样式转String，去掉可能生成的科学计数法等
	 *
	 * @param d
	 *            数值
	 * @return 字符串，d为null时返回""
	 */
	public static String double2Str(Double d) {
		if (d == null) {
			return "";
		}
		// Each call works on its own copy of the shared formatter, which is not thread-safe. Grouping
		// is turned off and every fraction digit kept, so 12345.0 becomes "12345" rather than
		// "12,345" or scientific notation, and 1.23456 is not rounded to "1.235".
		NumberFormat nf = (NumberFormat) nformat.clone();
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(Integer.MAX_VALUE);
		return nf.format(d);
	}

	/**
	 * Each inner array must hold field, title text and required flag at indexes 0 to 2, because
	 * read indexes them directly.
	 */
	public ImpExl setRules(String[][] rules) {
		this.rules = rules;
		return this;
	}

}
