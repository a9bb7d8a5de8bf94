/*
 * Round-trips configuration handlers through XML files in a temporary folder. write builds a file
 * with one module and one group from key/value pairs. Handlers load it into a model and save
 * changes back; the test then reloads the file, or reads it raw with stored. The HTTP test also
 * applies a model to the running platform, checks the static settings it reaches, and then
 * reapplies the user configuration. The security tests show that loading stores plain passwords
 * encrypted with a {3DES} prefix and keeps the other keys.
 */
package com.allavan.access.client.mbean;

import static org.junit.Assert.*;

import com.allavan.access.TestApp;
import com.allavan.access.client.mbean.AccessChannelSecurityConfigModel.AccessChannelSecurityItem;
import com.allavan.access.client.mbean.AccessSecuritySettingConfigModel.AccessSecuritySettingItem;
import com.allavan.access.http.UserLoginCheckedFilter;
import com.allavan.access.http.mbean.AccessHttpConfigHandler;
import com.allavan.access.http.mbean.AccessHttpConfigModel;
import com.allavan.common.config.ConfigurationFactory;
import com.allavan.infra.config.Configuration;
import com.allavan.system.exception.EOSRuntimeException;
import com.allavan.system.utility.CryptoUtil;
import com.peldelia.access.http.impl.DispatchWebInterceptor;
import com.peldelia.access.http.impl.ProcessorWebInterceptor;
import com.peldelia.access.http.impl.processor.UploadFileUtil;
import com.peldelia.ext.access.http.processor.MultipartResolver;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigHandlersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String write(String module, String... values) throws Exception {
		StringBuilder xml = new StringBuilder("<configuration><module name=\"" + module + "\"><group name=\"" + values[0] + "\">");
		for (int i = 1; i < values.length; i += 2)
			xml.append("<configValue key=\"" + values[i] + "\">" + values[i + 1] + "</configValue>");
		File file = tmp.newFile();
		Files.write(file.toPath(), (xml + "</group></module></configuration>").getBytes("UTF-8"));
		return file.getPath();
	}

	/**
	 * Reads the file directly, bypassing the handler, so a value shows as stored, for example
	 * still encrypted.
	 */
	private static String stored(String file, String module, String group, String key) {
		return Configuration.load(new File(file)).getConfigValue(module, group, key);
	}

	@Test
	public void accessHttpLoadSaveApply() throws Exception {
		// doApply needs the booted platform, including the server work dir used for the temp
		// directory.
		TestApp.start();
		// The file holds only Accessed-Mode/Portal, so the encoding, temp dir and suspend read
		// next do not come from it.
		String file = write("Access-Http", "Accessed-Mode", "Portal", "TRUE");
		AccessHttpConfigHandler handler = new AccessHttpConfigHandler(new String[] { file });
		AccessHttpConfigModel model = handler.doLoad();
		assertEquals("GBK", model.getEncoding());
		assertEquals("upload", model.getFileUploadConfig().getTempDir());
		assertEquals(10, model.getSuspend());
		model.setSuspend(3);
		model.getFileUploadConfig().setMaxSize(1234);
		model.getFileUploadConfig().setExclude("txt");
		handler.doSave(model);
		model = new AccessHttpConfigHandler(new String[] { file }).doLoad();
		// After the reload, all six values joined with slashes, including those set before doSave.
		assertEquals("GBK/upload/txt/1234/3/true", model.getEncoding() + "/" + model.getFileUploadConfig().getTempDir() + "/"
				+ model.getFileUploadConfig().getExclude() + "/" + model.getFileUploadConfig().getMaxSize() + "/"
				+ model.getSuspend() + "/" + model.isPortal());

		handler.doApply(model);
		try {
			assertEquals("GBK", MultipartResolver.getEncoding());
			// The configured relative temp dir "upload" is resolved under the server work dir.
			assertEquals(new File(EmbeddedSystemCache.getInstance().getServerWorkDir(), "upload"), MultipartResolver.getFileUploadTempDir());
			assertEquals(1234, MultipartResolver.getUploadFileMaxsize());
			assertEquals(3, DispatchWebInterceptor.suspend);
			assertEquals(3, ProcessorWebInterceptor.suspend);
			assertTrue(UserLoginCheckedFilter.isPortal());
			// With exclude "txt", a file named a.TXT is still refused, so the extension check
			// ignores case.
			UploadFileUtil.doUploadFile(new DiskFileItemFactory().createItem("f", "text/plain", false, "a.TXT"), tmp.getRoot().getPath());
			fail("txt uploaded");
		} catch (EOSRuntimeException e) {
			assertEquals(UploadFileUtil.EXCLUDED_TYPE_CODE, e.getCode());
		} finally {
			// Reapplies the user configuration so later tests see its values, not 1234, "txt" or
			// 3.
			handler = new AccessHttpConfigHandler(new String[] { ConfigurationFactory.getUserConfigFile().getPath() });
			handler.doApply(handler.doLoad());
		}
	}

	@Test
	public void securityHandlersEncryptPlainPasswordsAndKeepTheRest() throws Exception {
		String file = write("Channel", "ejb", "password", "secret", "ip", "10.0.0.1", "port", "2809", "jndiName", "java:x");
		new AccessChannelSecurityConfigHandler(new String[] { file }).doLoad();
		// Loading alone rewrote the plain password in the file as "{3DES}" plus its encryption.
		assertEquals("{3DES}" + CryptoUtil.encrypt("secret"), stored(file, "Channel", "ejb", "password"));
		// A second load returns the decrypted "secret", and the other keys come back unchanged.
		AccessChannelSecurityItem item = new AccessChannelSecurityConfigHandler(new String[] { file }).doLoad().getItems().get("ejb");
		assertEquals("secret/10.0.0.1/2809/java:x", item.getPassword() + "/" + item.getIp() + "/" + item.getPort() + "/" + item.getJndiName());

		file = write("SecuritySetting", "userIdentity", "isAllowAnonymous", "true", "needAuthention", "false", "user", "sys", "password", "pw");
		// This handler takes loaded Configuration objects instead of file paths.
		new AccessSecuritySettingConfigHandler(new Configuration[] { Configuration.load(new File(file)) }).doLoad();
		// ServiceSecurityHandler reads isAllowAnonymous: the re-save must keep it
		assertEquals("true", stored(file, "SecuritySetting", "userIdentity", "isAllowAnonymous"));
		assertEquals("{3DES}" + CryptoUtil.encrypt("pw"), stored(file, "SecuritySetting", "userIdentity", "password"));
		AccessSecuritySettingItem setting = new AccessSecuritySettingConfigHandler(new Configuration[] { Configuration.load(new File(file)) })
				.doLoad().getItems().get(0);
		assertEquals("userIdentity/pw/true/false/sys", setting.getName() + "/" + setting.getPassword() + "/"
				+ setting.getIsAllowAnonymous() + "/" + setting.getNeedAuthention() + "/" + setting.getUser());
	}

	@Test
	public void serviceVariablesSaveFromTheMap() throws Exception {
		// The map keeps file order, so {a=1, b=2}; after removing a and adding c, the save must
		// drop a from the file.
		String file = write("ServiceVariable", "Property", "a", "1", "b", "2");
		ServiceVariableConfigHandler handler = new ServiceVariableConfigHandler(new String[] { file });
		ServiceVariableConfigModel model = handler.doLoad();
		Map<String, String> vars = model.getServiceVariable();
		assertEquals("{a=1, b=2}", vars.toString());
		vars.remove("a");
		vars.put("c", "3");
		handler.doSave(model);
		assertEquals("{b=2, c=3}", new ServiceVariableConfigHandler(new String[] { file }).doLoad().getServiceVariable().toString());
	}
}
