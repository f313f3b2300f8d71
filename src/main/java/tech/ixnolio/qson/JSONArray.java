/*
 * An ArrayList of untyped values that adds no behaviour of its own.
 */
package tech.ixnolio.qson;

import java.util.ArrayList;

/**
 * <p>
 * 值的列表,按加入的顺序
 * </p>
 */
public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;
}
