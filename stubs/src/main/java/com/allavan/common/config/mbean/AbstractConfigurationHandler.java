/* Stand-in for the platform's base configuration handler: maps each file's first module to a model and back. */
package com.allavan.common.config.mbean;

import java.io.File;

import com.allavan.infra.config.Configuration;
import com.allavan.infra.config.Configuration.Module;

/**
 * Each configuration holds the handler's module as its first module; modules[i] belongs to
 * configurations[i]. A configuration without a module gets an empty one named "default".
 */
public abstract class AbstractConfigurationHandler<M extends IConfigModel> implements IConfigHandler<M> {

	public static final String DEFAULT_MODULE = "default";

	private final Configuration[] configurations;

	public AbstractConfigurationHandler(Configuration[] configs) {
		this.configurations = configs == null ? new Configuration[0] : configs;
	}

	/** Loads each file; a missing file starts empty and is created by doSave. */
	public AbstractConfigurationHandler(String[] fileLocations) {
		this.configurations = new Configuration[fileLocations == null ? 0 : fileLocations.length];
		for (int i = 0; i < configurations.length; i++) {
			configurations[i] = Configuration.load(new File(fileLocations[i]));
		}
	}

	protected Module[] getModules() {
		Module[] modules = new Module[configurations.length];
		for (int i = 0; i < configurations.length; i++) {
			String[] names = configurations[i].moduleNames();
			modules[i] = names.length > 0 ? configurations[i].getModule(names[0])
					: configurations[i].addModule(DEFAULT_MODULE);
		}
		return modules;
	}

	public M doLoad() {
		return toModel(getModules());
	}

	/** Writes the model into the modules and saves every configuration that has a file. */
	public void doSave(M model) {
		toModule(model, getModules());
		for (Configuration config : configurations) {
			if (config.getFile() != null) {
				config.save();
			}
		}
	}

	public void doApply(M model) {
		toLoad(model);
	}

	public abstract M toModel(Module[] modules);

	public abstract void toModule(M model, Module[] modules);

	public abstract void toLoad(M model);

	public abstract void toUnload();
}
