/*
 * JMX management interface for listing validators and running validation with string arguments;
 * because it extends DynamicMBean, the implementation supplies its own MBean metadata and
 * invocation.
 */
package com.lanvadex.breeze.monitoring.mbean;

import com.lanvadex.breeze.monitoring.model.ValidatorInfo;

import java.io.Serializable;
import java.util.List;

import javax.management.DynamicMBean;

/** MBean definition **/
public interface ServerComponentValidatorMBean extends DynamicMBean, Serializable {
    List<ValidatorInfo> getValidatorsList();

    String validate(List<String> args);
}
