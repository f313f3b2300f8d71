package tech.ixnolio.imp;

/**
 * Selects the POI workbook class in setFile: XLS opens as HSSF, XLSX as XSSF.
 */
public enum FileType {
    /**
     * <p>
     * 扩展名为.xls的文件
     * </p>
     */
    XLS,
    /**
     * <p>
     * 扩展名为.xlsx的文件
     * </p>
     */
    XLSX;
}
