package org.soldatec.dfs;

/**
 * 文件转换接口
 * 
 * 
 */
public interface ICanvert {

}
