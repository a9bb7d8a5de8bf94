/*
 * Calls the processors in RequstProcessors by suffix (file download, config download, snapshot
 * download, JMX and remote call) with mock requests, and checks what each sends and what it
 * refuses. Input arrives as GET parameters or as one serialized Map or call object in a POST body
 * built by post(). Output is read from Res, which keeps the content type as set, as text, zip
 * entry names or a deserialized object. Files are written under the server work directory found in
 * startApp, or in a temporary folder that lies outside it.
 */
package com.peldelia.access.http.impl.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allavan.access.TestApp;
import com.allavan.access.client.InvokeRequest;
import com.allavan.access.client.InvokeResponse;
import com.allavan.access.client.exception.EOSAccessRuntimeException;
import com.allavan.access.http.RequstProcessors;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.core.ApplicationContext;
import com.allavan.system.method.IPortableResult;
import com.allavan.system.method.PortableInput;
import com.peldelia.access.client.impl.skeleton.DefaultServiceSkeleton;
import com.peldelia.ext.common.l7e.ConcurrencyManager;
import com.peldelia.ext.common.l7e.ImprimaturMgr;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.ptp.commons.management.spi.jmx.MethodDefinition;
import com.peldelia.ptp.commons.management.spi.jmx.ResultDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The processors of handler-processor.xml, called as the licence gate would call them after letting
 * a request through, with the shipped settings and META-INF/download-filter.xml of the tests.
 */
public class ProcessorsTest {

	/**
	 * A fresh folder for each test, outside the work directory, removed by JUnit afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static File work;

	@BeforeClass
	public static void startApp() {
		TestApp.start();
		work = new File(EmbeddedSystemCache.getInstance().getServerWorkDir());
	}

	/** Keeps the content type as given: spring-test's own parses it with spring-web, not on the class path. */
	static class Res extends MockHttpServletResponse {
		String type;

		@Override
		public void setContentType(String type) {
			this.type = type;
		}
	}

	/**
	 * Calls the processor directly, skipping the interceptors and the licence gate in front of it.
	 */
	private static Res call(String suffix, MockHttpServletRequest req) throws Exception {
		Res res = new Res();
		RequstProcessors.INSTANCE.get(suffix).process(req, res);
		return res;
	}

	/**
	 * Arguments are name, value pairs; an odd count runs past the end of the array.
	 */
	private static MockHttpServletRequest get(String... params) {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/access/t6");
		for (int i = 0; i < params.length; i += 2) {
			req.addParameter(params[i], params[i + 1]);
		}
		return req;
	}

	/**
	 * The body is the Java serialization of a single object, which is how the POST form of each
	 * processor is fed.
	 */
	private static MockHttpServletRequest post(Object body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(body);
		out.close();
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/access/t6");
		req.setContent(bytes.toByteArray());
		return req;
	}

	private static Object read(Res res) throws Exception {
		return new ObjectInputStream(new ByteArrayInputStream(res.getContentAsByteArray())).readObject();
	}

	/**
	 * Creates missing parent folders and overwrites any existing file.
	 */
	private static File write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/**
	 * A TreeSet makes the comparison independent of entry order and drops duplicate names.
	 */
	private static Set<String> entries(Res res) throws IOException {
		Set<String> names = new TreeSet<String>();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(res.getContentAsByteArray()));
		for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
			names.add(e.getName());
		}
		return names;
	}

	/**
	 * Catches only RuntimeException, and its message must contain the given text; checked
	 * exceptions propagate and fail the test.
	 */
	private static void refused(String suffix, MockHttpServletRequest req, String message) throws Exception {
		try {
			call(suffix, req);
			fail("sent, not refused: " + message);
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void downloadSendsFilesZippedOrAsTheyAreAndDirectoriesWithTheirPatterns() throws Exception {
		File dir = new File(work, "t6-download");
		File notes = write(new File(dir, "notes.txt"), "my notes");
		write(new File(dir, "sub/data.xml"), "<data/>");
		write(new File(dir, "run.log"), "log");
		File temp = new File(work, "temp");
		temp.mkdirs();
		// Counted first so that the last assert can show no temporary copies are left behind.
		int inTemp = temp.list().length;

		// By default a single file is zipped and named after it with ".zip" added.
		Res res = call("*.download", get("DownloadFile", notes.getPath()));
		assertEquals("application/zip", res.type);
		assertEquals("attachment; filename=notes.txt.zip", res.getHeader("Content-disposition"));
		assertEquals(Collections.singleton("notes.txt"), entries(res));

		// With NeedZip false, the content type comes from the file's extension and OutputFileName
		// renames the attachment.
		res = call("*.download", get("DownloadFile", notes.getPath(), "NeedZip", "false", "OutputFileName", "mine.txt"));
		assertEquals("text/plain", res.type);
		assertEquals("attachment; filename=mine.txt", res.getHeader("Content-disposition"));
		assertEquals("my notes", res.getContentAsString());

		// For a folder, notes.txt matches an include but also the exclude, which wins; run.log
		// matches no include; only sub/data.xml is left.
		res = call("*.download", get("DownloadFile", dir.getPath(), "Includes", "**/*.xml,*.txt", "Excludes", "notes.*"));
		assertEquals("attachment; filename=t6-download.zip", res.getHeader("Content-disposition"));
		assertEquals(Collections.singleton("sub/data.xml"), entries(res));

		Map<String, String> params = new HashMap<String, String>();
		params.put("DownloadFile", dir.getPath() + "/sub/data.xml");
		params.put("NeedZip", "false");
		res = call("*.download", post(params));
		assertEquals("text/xml", res.type);
		assertEquals("<data/>", res.getContentAsString());
		assertEquals("temporary copies left", inTemp, temp.list().length);
	}

	@Test
	public void downloadSendsOnlyWhatItsChecksAllow() throws Exception {
		// A missing DownloadFile is refused by name.
		refused("*.download", get(), "DownloadFile is null");
		refused("*.download", get("DownloadFile", write(tmp.newFile("out.txt"), "x").getPath()), "not allowed");
		// A path that climbs out of the work directory through ".." is refused.
		refused("*.download", get("DownloadFile", work + "/../../pom.xml"), "not allowed");
		// a folder whose name only begins with the work directory's is outside it
		refused("*.download", get("DownloadFile", write(new File(work + "-t6/a.txt"), "x").getPath()), "not allowed");
		String config = ApplicationContext.getInstance().getApplicationConfigPath();
		// The application config folder is a permitted source.
		Res res = call("*.download", get("DownloadFile", config + "/handler-processor.xml", "NeedZip", "false"));
		assertTrue(res.getContentAsString().contains("*.download"));

		// download-filter.xml: *.secret excluded everywhere, folders open-t6 included anywhere
		refused("*.download", get("DownloadFile", write(new File(work, "t6-download/key.secret"), "x").getPath()), "not allowed");
		// A folder named open-t6 is permitted even inside the temporary folder, per
		// download-filter.xml.
		File open = write(new File(tmp.getRoot(), "open-t6/b.txt"), "open");
		assertEquals("open", call("*.download", get("DownloadFile", open.getPath(), "NeedZip", "false")).getContentAsString());
		// Yet a .secret file inside it stays refused, so the exclusion applies within included
		// folders.
		refused("*.download", get("DownloadFile", write(new File(open.getParentFile(), "c.secret"), "x").getPath()), "not allowed");

		// the output file is a name in the temp directory, not a path out of it
		File kept = write(new File(work, "t17-kept.txt"), "kept");
		// The refusal must happen before anything is written: the file is still intact afterwards.
		refused("*.download", get("DownloadFile", open.getPath(), "NeedZip", "false", "OutputFileName", "../t17-kept.txt"), "not allowed");
		assertEquals("kept", new String(Files.readAllBytes(kept.toPath()), "UTF-8"));
		kept.delete();
	}

	@Test
	public void downloadForAnotherServerComesFromItsAddress() throws Exception {
		String configPath = ApplicationContext.getInstance().getApplicationConfigPath();
		Configuration config = Configuration.load(new File(configPath, "user-config.xml"));
		config.getModule("Platform").setValue("Domain", "AdminServerIP", "127.0.0.2");
		config.save(tmp.newFile("user-config.xml"));
		// The changed admin address lives in a copy of the config in the temporary folder, and the
		// config path points there until finally restores it.
		ApplicationContext.getInstance().setApplicationConfigPath(tmp.getRoot().getPath());
		try {
			File notes = write(new File(work, "t17-download/notes.txt"), "my notes");
			// The requester fields claim the admin server, but the mock's remote address differs
			// from it, so the request is refused.
			MockHttpServletRequest req = get("DownloadFile", notes.getPath(), "NeedZip", "false", "requesterIP", "127.0.0.2", "requesterPort", "6200");
			refused("*.download", req, "Invalid requester");
			refused("*.configdownload", get("fileName", "t6cfg", "type", "user", "requesterIP", "127.0.0.2", "requesterPort", "6200"), "Invalid requester");
			// Once the remote address matches the configured admin address, the file is served.
			req.setRemoteAddr("127.0.0.2");
			assertEquals("my notes", call("*.download", req).getContentAsString());
		} finally {
			ApplicationContext.getInstance().setApplicationConfigPath(configPath);
		}
	}

	@Test
	public void configDownloadSendsTheZipOfItsTypeFromTheTempDirectoryOnly() throws Exception {
		// The zip name is type + "_" + fileName + ".zip", read from the temp folder.
		File zip = write(new File(work, "temp/user_t6cfg.zip"), "zipped config");
		Map<String, String> params = new HashMap<String, String>();
		params.put("fileName", "t6cfg");
		params.put("type", "user");
		Res res = call("*.configdownload", post(params));
		assertEquals("application/zip", res.type);
		assertEquals("attachment; filename=user_t6cfg.zip", res.getHeader("Content-disposition"));
		assertEquals("zipped config", res.getContentAsString());
		zip.delete();

		refused("*.configdownload", get("type", "user"), "Filename is null");
		refused("*.configdownload", get("fileName", "t6cfg"), "typeName is null");
		// A fileName that climbs out of the temp folder is refused.
		refused("*.configdownload", get("fileName", "x/../../t6cfg", "type", "user"), "Invalid file path");
	}

	@Test
	public void snapshotDownloadSendsFilesOfTheSnapshotsDirectoryOnly() throws Exception {
		File snapshots = new File(work, "snapshots");
		File snap = new File(snapshots, "s.xml");
		snap.delete();
		snapshots.delete();
		// With the snapshots folder absent, the processor answers with an empty body instead of
		// failing.
		assertEquals(0, call("*.snapshotdownload", get("fileName", "s.xml")).getContentAsByteArray().length);

		write(snap, "<snapshot/>");
		Res res = call("*.snapshotdownload", get("fileName", "s.xml"));
		assertEquals("text/xml", res.type);
		assertEquals("<snapshot/>", res.getContentAsString());
		write(new File(work, "t6-out.xml"), "<out/>");
		// A fileName leading out of the snapshots folder gets an empty body and no attachment
		// header.
		res = call("*.snapshotdownload", get("fileName", "../t6-out.xml"));
		assertEquals(0, res.getContentAsByteArray().length);
		assertNull(res.getHeader("Content-disposition"));
		refused("*.snapshotdownload", get(), "fileName cannot be null");
		snap.delete();
		snapshots.delete();
	}

	@Test
	public void jmxRunsThePostedCallOnThePlatformMBeanServer() throws Exception {
		// GET_ATTRIBUTE reads one attribute of the named MBean on the platform server and returns
		// it in a ResultDefinition.
		ResultDefinition result = (ResultDefinition) read(call("*.jmx", post(new MethodDefinition(
				"java.lang:type=Runtime", MethodDefinition.GET_ATTRIBUTE, "VmName", null, null))));
		assertEquals(ManagementFactory.getRuntimeMXBean().getVmName(), result.getResult());
		assertNull(result.getException());

		// what the MBean threw comes back as itself
		result = (ResultDefinition) read(call("*.jmx", post(new MethodDefinition("java.lang:type=Threading",
				MethodDefinition.INVOKE, "getThreadInfo", new Object[] { -1L }, new String[] { "long" }))));
		assertTrue(String.valueOf(result.getException()), result.getException() instanceof IllegalArgumentException);
		// A body that is not a MethodDefinition comes back as a ClassCastException.
		result = (ResultDefinition) read(call("*.jmx", post("no call")));
		assertTrue(result.getException() instanceof ClassCastException);
		// only the call and plain values are read
		result = (ResultDefinition) read(call("*.jmx", post(new MethodDefinition("java.lang:type=Threading",
				MethodDefinition.INVOKE, "getThreadInfo", new Object[] { new ArrayList<Long>() }, new String[] { "long" }))));
		assertTrue(String.valueOf(result.getException()), result.getException() instanceof InvalidClassException);
		try {
			// The JMX processor refuses GET with a ServletException.
			call("*.jmx", get());
			fail("GET served");
		} catch (ServletException expected) {
		}
	}

	@Test
	public void remoteCallsRunTheSkeletonWhoseHandlersRefuseWithoutLicence() throws Exception {
		// The counter for this application, compared after the call to show the refused call left
		// no entry behind.
		ConcurrencyManager counter = ConcurrencyManager.getInstance(ApplicationContext.getInstance().getAppName());
		long before = counter.getConcurrencyCount();
		InvokeRequest req = new InvokeRequest();
		req.setForServiceInvocation(true);
		req.addParam("invoke_method", "toString");
		IPortableResult result = (IPortableResult) read(call("/common.remote",
				post(new PortableInput(DefaultServiceSkeleton.class.getName(), "invoke", new Object[] { req }))));
		assertNull(result.getException());
		Object refusal = ((InvokeResponse) result.getResult()).getResult("exception");
		assertTrue(String.valueOf(refusal), refusal instanceof EOSAccessRuntimeException);
		assertTrue(((Throwable) refusal).getMessage().contains(ImprimaturMgr.getInvalidReason()));
		assertEquals("entries without exit", before, counter.getConcurrencyCount());

		result = (IPortableResult) read(call("/common.remote",
				post(new PortableInput("java.lang.System", "getProperty", new Object[] { "user.dir" }))));
		assertNull(result.getResult());
		assertTrue(result.getException() instanceof SecurityException);
		try {
			call("/common.remote", get());
			fail("GET served");
		} catch (ServletException expected) {
		}
	}
}
