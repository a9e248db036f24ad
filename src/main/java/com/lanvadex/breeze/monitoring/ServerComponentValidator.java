package com.lanvadex.breeze.monitoring;

import com.lanvadex.breeze.monitoring.mbean.IComponentValidator;
import com.lanvadex.breeze.monitoring.mbean.ServerComponentValidatorMBean;
import com.lanvadex.breeze.monitoring.model.ValidationResult;
import com.lanvadex.breeze.monitoring.model.Validator;
import com.lanvadex.breeze.monitoring.model.ValidatorInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.StandardMBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * JMX bean that runs the configured component validators for given component types.
 */
public class ServerComponentValidator extends StandardMBean 
                                     implements ServerComponentValidatorMBean  {
				
	/**  
	 * Log4j logger for this class
	 */
	private static final Logger logger = LogManager.getLogger(ServerComponentValidator.class);
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Map of component type ---> validators
	 */
    private static Map<String, IComponentValidator> validators = new HashMap<String, IComponentValidator>();
    
	/**
	 * flag indicating whether component validators have been loaded. 
	 */
    private static boolean initialized = false;
    
	/**
	 * Shared instance returned by getInstance()
	 */
    private static ServerComponentValidator instance = null;
	    
	public ServerComponentValidator() {
		super(ServerComponentValidatorMBean.class, false);
	}
	
    /**
     * This lazy singleton is not synchronized, so concurrent first calls can create more than one
     * instance.
     */
    public static ServerComponentValidator getInstance() {
    	if (instance == null) {
    		instance = new ServerComponentValidator();
    	}
    	return instance;
    }

	/**
	 * Initialize all component validators from the entries provided by MonitorKeeper. Done only once. 
	 */
    private void initializeValidators() {
    	// Validators are loaded only on the first call. The flag and map are static and not
    	// synchronized, so concurrent first calls may load them twice.
    	if (!initialized) {
    	   List<Validator> vtors = MonitorKeeper.getInstance().getValidators();
    	   if (vtors.size() > 0) {
    		   for(Validator v : vtors) { 
	    		   try {
	    			   // An entry with an empty class name is skipped rather than failing the
	    			   // whole load.
	    			   if (v.className == null || v.className.length() <= 0 ) {
	    				   logger.error("Invalid validator entry  " + v.name + " with class " + v.className);
	    				   continue;
	    			   }
	    			   Class cls = Class.forName(v.className);
	    			   IComponentValidator validator = (IComponentValidator) cls.newInstance();
	    			   // Keys are upper-cased so that lookups in validate are case-insensitive.
	    			   // When two entries share a name, the later one replaces the earlier.
	    			   validators.put(v.name.toUpperCase(), validator);
	    		   }
	    		   catch (Exception e) {
	    			   logger.error("Cannot instantiate validator " + v.className + " for component type " + v.name + ": " + e.getMessage());
	    		   }
    		   }
    	   }
    	   // The flag is set even if some or all validators failed to load, so failed entries are
    	   // not retried.
    	   initialized = true;
    	}
    }

    /**
     * interface method for getting list of validators; not supported, always returns null
     */
	public List<ValidatorInfo> getValidatorsList() {
		return null;
	}

	/**
	 * interface method for validating certain types of components
	 * @param comptypes list of component type names
	 * @return concatenated XML of the validation results of all matching validators
	 */
	public String validate(List<String> comptypes) {
		initializeValidators();
		
	    StringBuilder builder = new StringBuilder();
		for ( int i =0; i < comptypes.size(); i++) {
			// Unknown component types are ignored without any output. A null comptypes list or a
			// null element throws a NullPointerException.
			IComponentValidator validator = validators.get(comptypes.get(i).toUpperCase());
			if (validator != null) {
				List<ValidationResult> result = validator.validate();
				if (result != null) {
					for (int j =0; j < result.size(); j++) {
						builder.append(result.get(j).toXML());
					}
				}
			}
		}
		return builder.toString();
	}
}
