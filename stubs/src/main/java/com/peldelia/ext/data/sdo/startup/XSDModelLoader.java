/* Stand-in for the platform's XSD model loader: defines the SDO types of <configDir>/xsd/*.xsd. */
package com.peldelia.ext.data.sdo.startup;

import com.allavan.runtime.core.ApplicationContext;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;
import com.peldelia.ext.data.sdo.helper.ExtendedTypeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class XSDModelLoader {

	private static final Logger logger = TraceLoggerFactory.getLogger(XSDModelLoader.class);

	private static final Object STATE = new Object();
	private static boolean started;
	private static boolean finished;
	// files already defined (a schema is defined once)
	private static final Set<String> DEFINED = Collections.synchronizedSet(new HashSet<String>());

	/** Loads <config dir>/xsd. */
	public static void load() {
		String configDir = ApplicationContext.getInstance().getApplicationConfigPath();
		load(configDir == null ? null : new File(configDir, "xsd"));
	}

	/** Defines every *.xsd in dir (in name order) and then counts as finished, failed files logged. */
	public static synchronized void load(File dir) {
		synchronized (STATE) {
			started = true;
			finished = false;
		}
		try {
			File[] files = dir == null ? null : dir.listFiles();
			if (files == null) {
				logger.warn("no XSD directory: " + dir);
				return;
			}
			Arrays.sort(files);
			for (File f : files) {
				if (f.isFile() && f.getName().endsWith(".xsd") && !DEFINED.contains(f.getAbsolutePath())) {
					define(f);
				}
			}
		} finally {
			synchronized (STATE) {
				finished = true;
				STATE.notifyAll();
			}
		}
	}

	private static void define(File f) {
		try {
			InputStream in = new FileInputStream(f);
			try {
				ExtendedTypeHelper.eINSTANCE.getHelperContext().getXSDHelper().define(in, f.toURI().toString());
				DEFINED.add(f.getAbsolutePath());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			logger.error("cannot define the types of " + f, e);
		}
	}

	/** Waits up to ms milliseconds (none when ms <= 0) for a load to finish. */
	public static void waitLoadXSD(long ms) {
		long end = System.currentTimeMillis() + ms;
		synchronized (STATE) {
			long left = ms;
			while (!finished && left > 0) {
				try {
					STATE.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
				left = end - System.currentTimeMillis();
			}
		}
	}

	public static boolean isLoadFinished() {
		synchronized (STATE) {
			return finished;
		}
	}

	/**
	 * Waits for a load that runs; loads the config directory's XSDs when none has defined a type
	 * yet (say the config path was not set when it ran).
	 */
	public static void ensureLoaded() {
		synchronized (STATE) {
			while (started && !finished) {
				try {
					STATE.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
			if (started && !DEFINED.isEmpty()) {
				return;
			}
		}
		load();
	}
}
