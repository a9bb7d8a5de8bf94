/*
 * Tests the multipart resolver handed out by MultipartResolverFactory by building raw
 * multipart/form-data bodies in memory and resolving Spring mock requests. The helper multipart
 * writes each part after a "--" + boundary line, request serves the content type itself, and
 * resolve asks the factory for the resolver on each call. The checks cover field values, saved
 * upload files in the work dir's "upload" folder, size limits, refused file names and fields
 * cleaned by the security wrapper. They also cover loading a resolver named in a META-INF/services
 * file. Each test deletes the files it saves.
 */
package com.peldelia.ext.access.http.processor;

import static org.junit.Assert.*;

import com.allavan.access.TestApp;
import com.allavan.access.http.IMultipartResolver;
import com.allavan.access.http.InterceptorFilter;
import com.allavan.access.http.MultipartResolverFactory;
import com.allavan.access.http.security.HttpSecurityServletRequest;
import com.allavan.system.exception.EOSRuntimeException;
import com.peldelia.ext.access.http.IUploadFile;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class MultipartResolverTest {

	private static final String B = "----b0und4ry";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() {
		TestApp.start();
	}

	/** Parts as triples: field name, file name (null for a plain field), content (String or byte[]). */
	private static MockHttpServletRequest multipart(Object... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The arguments must come in threes: name, file name or null, content.
		for (int i = 0; i < parts.length; i += 3) {
			// Only file parts get a filename and a Content-Type header; the empty line after the
			// headers separates them from the content.
			out.write(("--" + B + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\""
					+ (parts[i + 1] == null ? "" : "; filename=\"" + parts[i + 1] + "\"\r\nContent-Type: application/octet-stream")
					+ "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(parts[i + 2] instanceof byte[] ? (byte[]) parts[i + 2] : ((String) parts[i + 2]).getBytes(StandardCharsets.UTF_8));
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The boundary followed by "--" closes the body; without it the parser finds no end.
		out.write(("--" + B + "--\r\n").getBytes(StandardCharsets.UTF_8));
		MockHttpServletRequest request = request("multipart/form-data; boundary=" + B);
		request.setContent(out.toByteArray());
		return request;
	}

	/** setContentType of the mock needs spring-web, which the tests lack, so the type is served here. */
	private static MockHttpServletRequest request(final String contentType) {
		// An anonymous subclass returns the given type, so a null type can be tested too.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/access/up.jsp") {
			@Override
			public String getContentType() {
				return contentType;
			}
		};
		request.setContextPath("/access");
		return request;
	}

	private static HttpServletRequest resolve(HttpServletRequest request) {
		return MultipartResolverFactory.getMultipartResolver().resolveMultipart(request);
	}

	private static byte[] read(IUploadFile file) throws Exception {
		return Files.readAllBytes(new File(file.getFilePath()).toPath());
	}

	@Test
	public void uploadGivesFieldsAndSavedFiles() throws Exception {
		byte[] big = new byte[12000]; // above InMemorySize 10240: goes through a temp file
		Arrays.fill(big, (byte) 'z');
		// The two "tag" parts form one multi-valued parameter, "file[0]" and "file[1]" are grouped
		// under "file", and the part with an empty file name is left out of the file map.
		MultipartRequest request = (MultipartRequest) resolve(multipart("name", null, "Grüße 中文", "tag", null, "x",
				"tag", null, "y", "doc", "dir/a.txt", "hello", "file[0]", "b.bin", big, "file[1]", "c.txt", "C",
				"empty", "", ""));
		assertEquals("Grüße 中文", request.getParameter("name"));
		assertArrayEquals(new String[] { "x", "y" }, request.getParameterValues("tag"));
		assertEquals(new HashSet<String>(Arrays.asList("doc", "file")), request.getFileMap().keySet());
		IUploadFile doc = request.getFile("doc");
		IUploadFile[] files = request.getFiles("file");
		// The client's path "dir/" is dropped from the file name.
		assertEquals("a.txt", doc.getClientFileName());
		assertEquals(5, doc.getSize());
		assertEquals(new File(EmbeddedSystemCache.getInstance().getServerWorkDir(), "upload"), new File(doc.getFilePath()).getParentFile());
		assertEquals("hello", new String(read(doc), StandardCharsets.UTF_8));
		assertEquals(2, files.length);
		assertArrayEquals(big, read(files[0]));
		assertEquals("C", new String(read(files[1]), StandardCharsets.UTF_8));
		new File(doc.getFilePath()).delete();
		new File(files[0].getFilePath()).delete();
		new File(files[1].getFilePath()).delete();
	}

	@Test
	public void plainRequestUnchangedAndFileFieldNames() throws Exception {
		MockHttpServletRequest plain = request("application/x-www-form-urlencoded");
		// A request that isn't multipart, or has no type, is returned as the same object.
		assertSame(plain, resolve(plain));
		MockHttpServletRequest none = request(null);
		assertSame(none, resolve(none));
		// a field name that merely ends in "]" keeps its name
		MultipartRequest request = (MultipartRequest) resolve(multipart("odd]", "o.txt", "o"));
		assertEquals("o", new String(read(request.getFile("odd]")), StandardCharsets.UTF_8));
		new File(request.getFile("odd]").getFilePath()).delete();
	}

	@Test
	public void sizeLimitAndExcludedTypes() throws Exception {
		// 5242881 bytes is one more than the permitted 5242880, which is 5 × 1024 × 1024.
		MockHttpServletRequest big = multipart("big", "big.txt", new byte[5242881]);
		try {
			resolve(big);
			fail();
		} catch (UploadFileSizeLimitExceededException e) {
			assertEquals(5242880, e.getPermittedSize());
			// The reported size is the whole Content-Length, headers and boundaries included, not
			// only the file bytes.
			assertEquals(big.getContentLength(), e.getActualSize());
		}
		// length not known beforehand (chunked): the limit is found while reading
		HttpServletRequest chunked = new HttpServletRequestWrapper(multipart("big", "big.txt", new byte[5242881])) {
			@Override
			public int getContentLength() {
				return -1;
			}
		};
		try {
			resolve(chunked);
			fail();
		} catch (UploadFileSizeLimitExceededException e) {
			assertEquals(5242880, e.getPermittedSize());
			// When the length is unknown, the only size known at the point of refusal is that it
			// passed the limit.
			assertTrue(e.getActualSize() > 5242880);
		}
		// Both names must be refused with the same code: one has an upper-case extension, the
		// other a dot after the extension.
		for (String name : new String[] { "run.EXE", "page.jsp." }) {
			try {
				resolve(multipart("f", name, "MZ"));
				fail(name);
			} catch (EOSRuntimeException e) {
				assertEquals(name, "12101006", e.getCode());
			}
		}
	}

	@Test
	public void securityRequestFieldsAreCleaned() throws Exception {
		MockFilterChain chain = new MockFilterChain();
		// InterceptorFilter hands the chain a HttpSecurityServletRequest; resolving that wrapper
		// must still clean each multipart field.
		new InterceptorFilter().doFilter(multipart("note", null, "<script>alert(1)</script>ok", "plain", null, "abc"),
				new MockHttpServletResponse(), chain);
		assertTrue(chain.getRequest() instanceof HttpSecurityServletRequest);
		HttpServletRequest request = resolve((HttpServletRequest) chain.getRequest());
		assertFalse(request.getParameter("note"), request.getParameter("note").contains("<script"));
		assertTrue(request.getParameter("note").contains("ok"));
		assertEquals("abc", request.getParameter("plain"));
	}

	/**
	 * Public, static and with a no-argument constructor, so service loading can create it; it
	 * returns the request unchanged.
	 */
	public static class Custom implements IMultipartResolver {
		public HttpServletRequest resolveMultipart(HttpServletRequest wrapped) {
			return wrapped;
		}
	}

	@Test
	public void resolverFromServicesFile() throws Exception {
		File services = new File(tmp.getRoot(), "META-INF/services/" + IMultipartResolver.class.getName());
		services.getParentFile().mkdirs();
		Files.write(services.toPath(), (Custom.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
		// The factory keeps the chosen class in a static field; clearing it forces a new lookup,
		// and finally restores it.
		Field cached = MultipartResolverFactory.class.getDeclaredField("resolverClass");
		cached.setAccessible(true);
		Object old = cached.get(null);
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		try {
			cached.set(null, null);
			thread.setContextClassLoader(new URLClassLoader(new URL[] { tmp.getRoot().toURI().toURL() }, loader));
			assertTrue(MultipartResolverFactory.getMultipartResolver() instanceof Custom);
			thread.setContextClassLoader(loader);
			// After the loader is restored the result is still Custom, so the class stays cached,
			// yet each call builds a new instance.
			IMultipartResolver again = MultipartResolverFactory.getMultipartResolver();
			assertTrue(again instanceof Custom);
			assertNotSame(again, MultipartResolverFactory.getMultipartResolver());
		} finally {
			thread.setContextClassLoader(loader);
			cached.set(null, old);
		}
	}
}
