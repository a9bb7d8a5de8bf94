/*
 * Serves a single file, named by the "fileName" request parameter, from the "snapshots" directory
 * under the server work directory. The file is written through writeFileToResponse from
 * BaseDownloadProcessor, and a name that resolves outside that directory gets an empty response.
 */
package com.peldelia.access.http.impl.processor;

import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GovernorDownloadConfigProcessor extends BaseDownloadProcessor {

	public String fileName=null;
	static Logger logger= TraceLoggerFactory.getLogger(GovernorDownloadConfigProcessor.class);
	
	public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		this.fileName=request.getParameter("fileName");
		if(this.fileName==null){
			throw new IllegalArgumentException("The fileName cannot be null!");
		}
		String filepath=this.getWorkingPath();
		File f=new File(filepath);
		// If the snapshots directory does not exist, the method returns and writes no body.
		if(!f.exists()){
			return;
		}
		File downloadFile=new File(filepath+"/"+this.fileName);
		// only files inside the snapshots directory may be served
		if(!downloadFile.getCanonicalPath().startsWith(f.getCanonicalPath()+File.separator)){
			// Canonical paths resolve "..", so "../x" fails this check. The appended separator
			// also rejects a sibling such as "snapshots2/x".
			return;
		}
		this.writeFileToResponse(response, downloadFile);

	}

	private String getWorkingPath(){
      	String serverWork = EmbeddedSystemCache.getInstance().getServerWorkDir();
		return serverWork+ "/snapshots";
	}

}
