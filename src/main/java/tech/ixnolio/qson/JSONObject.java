package tech.ixnolio.qson;

import java.util.LinkedHashMap;

/**
 * <p>
 * 一行数据,按字段名存值,保持放入的顺序
 * </p>
 */
public class JSONObject extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * <p>
	 * 存值并返回当前对象
	 * </p>
	 *
	 * @param key
	 *            字段名
	 * @param value
	 *            值
	 * @return 当前对象
	 */
	public JSONObject fluentPut(String key, Object value) {
		// Replaces any earlier value; a key put again keeps its first position.
		put(key, value);
		return this;
	}
}
