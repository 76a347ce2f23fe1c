/*
 * Turns one page's rows into a map of values for that page's Word template.
 */
package org.soldatec.core.word;

import java.util.Collection;
import java.util.Map;

/**
 * 
 *报表列表数据通过处理器后可以显示在Word的页上
 */

public interface WordPageDataProcessor {
	Map process(Collection pagedata);
}
