/*
 * Stores, reads, copies, moves, lists and deletes files under one root directory on local disk.
 * getUploadDir picks the root from the params map or ParamsManager, creates it when needed and
 * caches it in rootDir. Each public method that takes a path passes it through resolve, which
 * throws when the path would leave that root. isCover reads the "isCover" parameter to decide
 * whether an existing target may be replaced. list and getItems walk directories recursively, and
 * getItem turns each File into a FileItem whose path is relative to the root.
 */
package org.soldatec.dfs;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.soldatec.config.params.ParamsManager;
import org.soldatec.exception.ZReportException;

/**
 * 本地文件处理对象
 * 
 * 
 */
public class LocalFileProcessor extends AbstractFileProcessor {
    /**
     * Cached by the first getUploadDir call and never reset, so params set through setParams after
     * that first call no longer change the root.
     */
    private File rootDir = null;

    /**
     * 根目录文件夹
     * 
     * @return 根目录，不存在时创建
     */
    private File getUploadDir()   {

        if (rootDir == null) {
            // Precedence is the "path" param, then the ParamsManager upload path, and "uploadpath"
            // overrides both when present; with path "a" and uploadpath "b" the root is "b".
            Object path = getParams().get("path");
            if(path==null)path = ParamsManager.getParams().getUploadpath();
            Object up = getParams().get("uploadpath");
            if (up != null) {
                path = up.toString();
            }
            // A missing or blank value falls back to "upload", which Java resolves against the
            // process working directory.
            if (path == null || path.toString().trim().equals("")) {
                path = "upload";
            }
            File dir = new File(path.toString());
            if (!dir.exists()) {
                dir.mkdirs();
                // Existence is checked again rather than using the mkdirs result, so a directory
                // created by another process in the meantime still counts as success.
                if (!dir.exists())
                    throw new ZReportException("创建文件夹" + dir.getAbsolutePath() + "失败！");
            }
            rootDir = dir ;
        }
        return rootDir;
    }

    /**
     * 是否覆盖
     * 
     * @return 参数 isCover 不为 "false" 时覆盖
     */
    private boolean isCover() {
        // Only a value equal to the string "false" turns overwriting off; a missing key or any
        // other value, including Boolean.FALSE, keeps it on.
        Object c = getParams().get("isCover");
        if (c != null) {
            if (c.equals("false")) return false;
        }
        return true;

    }

    /**
     * 将相对路径解析为根目录下的文件
     * 
     * @param relative
     *            相对于根目录的路径
     * @return 根目录下的文件，路径超出根目录时抛出异常
     */
    private File resolve(String relative) {
        File dir = getUploadDir();
        File file = new File(dir.getAbsolutePath() + "/" + relative);
        try {
            // Canonical paths collapse ".." and symlinks before the comparison. With root
            // /data/upload, "../x" becomes /data/x and is rejected. The trailing separator in
            // prefix keeps /data/upload2/x from passing as a child. An empty relative path maps to
            // the root itself, which the equals test allows.
            String base = dir.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            String target = file.getCanonicalPath();
            if (!target.equals(base) && !target.startsWith(prefix)) {
                throw new ZReportException("文件路径超出根目录" + relative);
            }
        } catch (IOException e) {
            throw new ZReportException(e);
        }
        return file;
    }

    /**
     * Returns the children of dir, plus the contents of subdirectories down to level more layers.
     * Level 0 gives only direct children, and level 1 adds grandchildren. The filter is applied to
     * files only, never to directories.
     */
    private List<FileItem> getItems(File dir, FileFilter filter, int level, int type) {
        List<FileItem> list = new ArrayList<FileItem>();
        File root = getUploadDir();
        String rootPath = root.getAbsolutePath();

        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String name = f.getName();
            FileItem item = getItem(f);
            if (f.isDirectory()) {

                if (type == FileItem.TYPE_ALL || type == FileItem.TYPE_DIR) {
                    item.setType(FileItem.TYPE_DIR);
                    list.add(item);
                }

                // Recursion happens whatever the type is, so with TYPE_FILE the files in
                // subdirectories are still found even though the directories themselves are left
                // out.
                if (level > 0) list.addAll(getItems(f, filter, level - 1, type));

            } else {
                if ((type == FileItem.TYPE_ALL || type == FileItem.TYPE_FILE) && (filter == null || filter.accept(f))) {
                    list.add(item);
                }
            }

        }
        return list;
    }

    /**
     * Size comes from available() on a freshly opened stream. Any exception yields 0, and since
     * opening a directory as a FileInputStream throws, directories report 0.
     */
    private long getFileSizes(File f) {
        long s = 0;
        try {
            if (f.exists()) {
                FileInputStream fis = null;
                fis = new FileInputStream(f);
                s = fis.available();
                fis.close();
            }
        } catch (Exception e) {

        }
        return s;
    }

    private FileItem getItem(File f) {
        File root = getUploadDir();
        String rootPath = root.getAbsolutePath();
        // 文件路径item
        FileItem it = new FileItem();
        it.setName(f.getName());
        it.setSize(getFileSizes(f));
        it.setUpdatetime(f.lastModified());
        // The stored path is the parent's absolute path with the root prefix cut off. With root
        // /data/upload, the file /data/upload/a/b.txt gets "/a", and a file directly in the root
        // gets "". This relies on f lying under the root's absolute path.
        String path = f.getParentFile().getAbsolutePath();
        path = path.substring(rootPath.length(), path.length());
        it.setPath(path);
        return it;
    }

    public List<FileItem> list(String root, Object fileFilter, int level, int type) {
        FileFilter filter = null;
        // fileFilter must be null or a java.io.FileFilter; any other type is rejected with an
        // exception.
        if (fileFilter != null && (fileFilter instanceof FileFilter)) {
            filter = (FileFilter) fileFilter;
        }
        if (fileFilter != null && !(fileFilter instanceof FileFilter))
            throw new ZReportException("filefilter 必须是java.io.FileFilter");
        File dir = getUploadDir();
        String path = dir.getAbsolutePath();
        // A null root lists from the upload root. A path naming a file returns just that file's
        // item, with neither the filter nor the type applied.
        if (root != null) {
            File d = resolve(root);
            if (!d.exists()) {
                throw new ZReportException("文件路径不存在" + root);
            } else {
                if (d.isFile()) {
                    List<FileItem> items = new ArrayList<FileItem>();
                    FileItem it = getItem(d);
                    items.add(it);
                    return items;
                } else {
                    dir = d;
                }
            }
        }
        List<FileItem> items = getItems(dir, filter, level, type);
        return items;
    }

    /**
     * Copies the file to os in 1023-byte chunks until read returns -1. The caller's os is closed
     * in the finally block, but only when the file exists; a missing file returns false and leaves
     * os open.
     */
    public boolean load(String path, OutputStream os) {

        File dir = getUploadDir();
        File file = resolve(path);
        if (!file.exists()) return false;

        FileInputStream fis = null;
        try   {
            fis = new FileInputStream(file);
            byte b[] = new byte[1023];
            int len = 0;
            while ((len = fis.read(b)) > 0) {
                os.write(b, 0, len);
            }
        } catch (FileNotFoundException e)   {
            throw new ZReportException(e);
        } catch (IOException e)   {
            throw new ZReportException(e);
        } finally {

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    public boolean save(String path, InputStream is) {
        if (is == null) {
            throw new ZReportException("上传文件的，输入流为空");
        }
        // A null path is treated as empty, which resolves to the root directory itself.
        if (path == null) path = "";
        File dir = getUploadDir();
        String filepath = resolve(path).getPath();
        OutputStream os = null;
        try   {
            File distFile = new File(filepath);
            // Missing parent directories are created first, so nested paths can be saved in one
            // call.
            if (!distFile.getParentFile().exists()) distFile.getParentFile().mkdirs();
            if (!distFile.exists()) {
                distFile.createNewFile();
            } else {

                // An existing target either aborts, when overwriting is off, or is deleted before
                // the stream is opened. A failed delete is reported as the file being in use.
                if (!isCover()) {
                    throw new ZReportException("文件已经存在");
                } else {
                    boolean y = distFile.delete();
                    if (!y) {
                        throw new ZReportException("文件已经存在且正在被打开使用，不能覆盖");
                    }
                }
            }
            os = new FileOutputStream(distFile);
            int len = 0;
            byte b[] = new byte[1024];
            // Only os is closed in this method; the caller keeps ownership of is.
            while ((len = is.read(b)) > 0) {
                os.write(b, 0, len);
            }
            os.flush();
        } catch (Exception e)   {
            throw new ZReportException(e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    public String copy(String srcPath, String distPath) {
        File root = getUploadDir();
        String path = root.getAbsolutePath() + "/" + srcPath;

        String path2 = root.getAbsolutePath() + "/" + distPath;
        File file = resolve(srcPath);
        File file2 = resolve(distPath);
        // The overwrite check runs before the source check. The target is deleted only when the
        // source exists, so a missing source leaves the target untouched before the exception.
        if (!isCover() && file2.exists()) throw new ZReportException("文件已经存在" + distPath + ",不能被覆盖");
        // 如果目标文件存在，则删除
        if (file.exists()) file2.delete();
        if (file.exists()) {
            try {
                FileUtils.copyFile(file, file2);
            } catch (IOException e) {
                throw new ZReportException(e);
            }
        } else {
            throw new ZReportException("文件不存在" + srcPath);

        }
        // Returns distPath exactly as given, still relative to the root.
        return distPath;
    }

    public String move(String srcPath, String distPath) {
        File root = getUploadDir();
        String path = root.getAbsolutePath() + "/" + srcPath;

        String path2 = root.getAbsolutePath() + "/" + distPath;
        File file = resolve(srcPath);
        File file2 = resolve(distPath);
        if (!isCover() && file2.exists()) throw new ZReportException("文件已经存在" + distPath + ",不能被覆盖");
        // 如果目标文件存在，则删除
        if (file.exists()) file2.delete();
        // The delete above matters here because commons-io moveFile throws when the destination
        // already exists.
        if (file.exists()) {
            try {
                FileUtils.moveFile(file, file2);

            } catch (IOException e) {
                throw new ZReportException(e);
            }
        } else {
            throw new ZReportException("文件不存在" + srcPath);

        }
        return distPath;
    }

    public String copyToDir(String srcPath, String distPath) {
        File root = getUploadDir();
        String path = root.getAbsolutePath() + "/" + srcPath;

        String path2 = root.getAbsolutePath() + "/" + distPath;
        File file = resolve(srcPath);
        File file2 = resolve(distPath);
        // The destination directory is created when missing. The target file is that directory
        // plus the source's file name.
        if (!file2.exists()) {
            file2.mkdirs();
        }
        File distFile = new File(path2 + "/" + file.getName());

        if (!isCover() && distFile.exists()) throw new ZReportException("文件已经存在" + distPath + ",不能被覆盖");
        // 如果目标文件存在，则删除
        if (file.exists()) distFile.delete();

        if (file.exists()) {
            try {
                FileUtils.copyFileToDirectory(file, file2);

            } catch (IOException e) {
                throw new ZReportException(e);
            }
        } else {
            throw new ZReportException("文件不存在" + srcPath);

        }
        // copyToDir("a/x.txt", "b") returns "b/x.txt", relative to the root.
        return distPath + "/" + file.getName();
    }

    public String moveToDir(String srcPath, String distPath) {
        File root = getUploadDir();
        String path = root.getAbsolutePath() + "/" + srcPath;

        String path2 = root.getAbsolutePath() + "/" + distPath;
        File file = resolve(srcPath);
        File file2 = resolve(distPath);
        if (!file2.exists()) {
            file2.mkdirs();
        }
        File distFile = new File(path2 + "/" + file.getName());

        if (!isCover() && distFile.exists()) throw new ZReportException("文件已经存在" + distPath + ",不能被覆盖");
        // 如果目标文件存在，则删除
        if (file.exists()) distFile.delete();

        if (file.exists()) {
            try {
                // The true flag lets commons-io create the destination directory, although it was
                // already made above.
                FileUtils.moveFileToDirectory(file, file2, true);

            } catch (IOException e) {
                throw new ZReportException(e);
            }
        } else {
            throw new ZReportException("文件不存在" + srcPath);

        }
        return distPath + "/" + file.getName();
    }

    /**
     * A path that does not exist counts as success. Directories are deleted recursively; an
     * IOException from that is printed and the method still returns true.
     */
    public boolean remove(String filepath) {
        boolean succ = true;
        File root = getUploadDir();
        String path = root.getAbsolutePath() + "/" + filepath;
        File file = resolve(filepath);
        if (file.exists()) {
            if (file.isDirectory()) {
                try {
                    FileUtils.deleteDirectory(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                succ = file.delete();
            }
        }
        return succ;
    }

    public boolean exists(String filepath) {
        File dir = getUploadDir();
        // Because the path goes through resolve, a path that leaves the root throws instead of
        // returning false.
        File file = resolve(filepath);
        return file.exists();
    }

}
