/*
 * Declares a one-method contract that turns one page's collection of data into a map.
 */
package org.soldatec.core.pdf;

import java.util.Collection;
import java.util.Map;

/**
 * 
 *报表列表数据通过处理器后可以显示在PDF的行上
 */

public interface PDFPageDataProcessor {
	/**
	 * Raw types leave the element, key and value types up to each implementation.
	 */
	Map process(Collection pagedata);
}
