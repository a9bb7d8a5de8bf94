/*
 * Converts between the "Property" group of the first configuration module and a name-to-value map
 * of service variables. toModel copies the group's values into a new model. toModule replaces that
 * one group with a fresh one holding the model's entries and leaves other groups untouched.
 */
package com.allavan.access.client.mbean;

import com.allavan.common.config.mbean.AbstractConfigurationHandler;
import com.allavan.infra.config.Configuration;
import com.allavan.infra.config.Configuration.Group;
import com.allavan.infra.config.Configuration.Module;

import java.util.Map;

public class ServiceVariableConfigHandler extends AbstractConfigurationHandler<ServiceVariableConfigModel>{

	public ServiceVariableConfigHandler(Configuration[] configs) {
		super(configs);
	}

	public ServiceVariableConfigHandler(String[] fileLocations) {
		super(fileLocations);
	}

	@Override
	public void toLoad(ServiceVariableConfigModel model) {
	}

	@Override
	public void toUnload() {
	}

	@Override
	public ServiceVariableConfigModel toModel(Module[] modules) {
		// Assumes a first module that contains a "Property" group.
		Module svModule = modules[0];
		Group sv = svModule.getGroup("Property");
		ServiceVariableConfigModel svModel = new ServiceVariableConfigModel();
		svModel.setServiceVariable(sv.toMapValues());
		
		return svModel;
	}

	@Override
	public void toModule(ServiceVariableConfigModel model, Module[] modules) {
		// A null model writes nothing, so the existing group stays as it was.
		if(model == null){
			return;
		}
		Module svModule = modules[0];
		svModule.deleteGroup("Property");
		svModule.addGroup("Property");
		Group svGroup = svModule.getGroup("Property");
		Map<String, String> serviceVariable = model.getServiceVariable();
		// A null map leaves the freshly added group empty.
		if(serviceVariable != null){
			for(String serviceVariableName : serviceVariable.keySet()){
				String serviceVariableValue = serviceVariable.get(serviceVariableName);
				svGroup.addValue(serviceVariableName, serviceVariableValue);
			}
		}
	}

}
