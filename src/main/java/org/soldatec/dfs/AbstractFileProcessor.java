package org.soldatec.dfs;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件处理抽象类 可以将文件存入文件远程服务器，或本地文件夹中
 * 
 * 目前实现：
 * 
 * 本地文件夹存储
 * 
 * @see LocalFileProcessor
 * 
 */
public abstract class AbstractFileProcessor {
    protected Map params = new HashMap();

    /*
     * 基本方法 文件流及文件复制参数为相对路径，相对于根目录存放文件
     */

    /**
     * 保存输入流中的文件到文件服务器
     * 
     * @param filepath
     *            文件路径
     * @param is
     *            输入流
     * @return 保存是否成功
     */
    public abstract boolean save(String filepath, InputStream is);

    /**
     * 加载文件服务器的文件到输出流
     * 
     * @param filepath
     *            文件路径
     * @param os
     *            输出流
     * @return 加载是否成功
     */
    public abstract boolean load(String filepath, OutputStream os);

    /**
     * 删除
     * 
     * @param filepath
     *            文件路径
     * @return 删除是否成功
     */
    public abstract boolean remove(String filepath);

    /**
     * 判断文件是否存在
     * 
     * @param filepath
     *            文件路径
     * @return 文件是否存在
     */
    public abstract boolean exists(String filepath);

    /**
     * 复制文件
     * 
     * @param srcPath
     *            要复制的原文件路径
     * @param distPath
     *            目标文件路径
     * 
     * @return 目标文件路径
     */
    public abstract String copy(String srcPath, String distPath);

    /**
     * 复制文件到新的 dist目录下，文件名称和src相同
     * 
     * @param src
     *            要复制的原文件路径
     * @param distPath
     *            要复制到的目录
     * @return 返回具体文件名称
     */
    public abstract String copyToDir(String src, String distPath);

    /**
     * 移动文件
     * 
     * @param srcPath
     *            原文件路径
     * @param distPath
     *            目标文件路径
     * @return 目标文件路径
     */
    public abstract String move(String srcPath, String distPath);

    /**
     * 移动文件到目录下，文件名称和src相同
     * 
     * @param src
     *            原文件路径
     * @param distPath
     *            要移动到的目录
     * @return 返回具体文件名称
     */
    public abstract String moveToDir(String src, String distPath);

    /**
     * 列举文件
     * 
     * @param path
     *            从根目录到path相对目录下列举文件
     * @param filter
     *            文件过滤器
     * @param level
     *            迭代文件夹深度 level=0
     *            是指只列举 path下的文件，如果level>0，则还搜索子目录下的文件 直到遍历level层 为止。
     * @param type
     *            文件列举类型，取值为常量
     *            {@link FileItem#TYPE_FILE}、{@link FileItem#TYPE_DIR}、{@link FileItem#TYPE_ALL}
     * @return 返回文件项的列表
     */
    public abstract List<FileItem> list(String path, Object filter, int level, int type);

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }
}
