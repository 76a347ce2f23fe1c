/*
 * Lets the stream parser read an upload first, then replaces the open stream in params with a
 * temporary file holding the item's content. Data for that parameter is later read back from the
 * file, either as bytes or copied to a stream.
 */
package org.soldatec.crud.upload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.soldatec.exception.ZReportException;
import org.soldatec.util.TempFileUtil;

/**
 * 上传文件保存为临时文件，参数中存放该文件
 */
public class FileItemParser extends StreamItemParser {
	@Override
	public void parser(FileItem item, Map params2) {
		super.parser(item, params2);
		String name = item.getFieldName();
		// Params are changed only when the parent parser left an InputStream under the field name.
		if (params2.get(name) instanceof InputStream) {
			try {
				((InputStream) params2.get(name)).close();
				// The suffix comes from the name_ext entry; if that entry is missing, the
				// concatenation yields the text null as the extension.
				File file = TempFileUtil.createTempFile("upload_", "." + params2.get(name + "_ext"), TempFileUtil.PATH_TEMP_ZREPORT);
				item.write(file);
				params2.put(name, file);
			} catch (Exception e) {
				throw new ZReportException(e);
			}
		}
	}

	@Override
	public byte[] getData(Object fobj) {
		// Any value that is not a File gives null instead of an error.
		if (!(fobj instanceof File)) {
			return null;
		}
		try {
			return FileUtils.readFileToByteArray((File) fobj);
		} catch (IOException e) {
			throw new ZReportException(e);
		}
	}

	@Override
	public void loadData(Object fobj, OutputStream os) {
		if (!(fobj instanceof File)) {
			return;
		}
		try {
			FileUtils.copyFile((File) fobj, os);
		} catch (IOException e) {
			throw new ZReportException(e);
		} finally {
			// The output stream is closed on every path, even when the copy fails; a failure to
			// close is only printed.
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
