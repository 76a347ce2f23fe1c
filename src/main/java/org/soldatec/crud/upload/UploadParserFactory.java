/*
 * Hands out shared upload parser instances by name. The built-in "file", "stream" and "dfs"
 * parsers are created on first use, and parsers loaded by class name are cached.
 */
package org.soldatec.crud.upload;

import java.util.HashMap;
import java.util.Map;

import org.soldatec.exception.ZReportException;

public class UploadParserFactory {

	/**
	 * This cache is filled lazily and shared by all callers; the synchronized getParser guards it.
	 */
	private static Map<String,AbstractUploadParser> parsers  =null;
	public UploadParserFactory(){
		
	}

	public static synchronized AbstractUploadParser getParser(String name)
	{
		if (name==null)
		{
			// A null name selects the stream parser.
			name="stream";			
		}
		if (parsers==null)
		{
			parsers = new HashMap();
			AbstractUploadParser p_file = new FileItemParser();
			parsers.put("file", p_file);
			AbstractUploadParser p_stream = new StreamItemParser();
			parsers.put("stream",p_stream);
			AbstractUploadParser p_processor = new ProcessorItemParsor();
			parsers.put("dfs", p_processor);
		}
		// "dfs.<processor>" selects the dfs parser with a named file processor
		String dfs_processor = null;
		if (name.startsWith("dfs."))
		{
			// For "dfs.local" the processor becomes "local" and the lookup uses "dfs".
			dfs_processor = name.replace("dfs.", "");
			name = "dfs";
		}
		// unknown names are treated as parser class names
		if (parsers.get(name)==null)
		{
			try {
				// The class needs a no-argument constructor and must extend AbstractUploadParser;
				// otherwise the error is wrapped in ZReportException.
				Object ins = Class.forName(name).newInstance();
				AbstractUploadParser p = (AbstractUploadParser)ins;
				if (p!=null)
				{
					 parsers.put(name, p);	
				}
			}catch(Exception e)
			{
				throw new ZReportException(e);				
			}
		}
		AbstractUploadParser pars = parsers.get(name);
		
		if (name.equals("dfs"))
		{
			// There is only one shared dfs parser, so each dfs request overwrites its processor. A
			// plain "dfs" request sets it to null, which selects the default processor.
			pars.getParams().put("processor", dfs_processor);
		}
		return pars;
		
	}

}
