package com.lanvadex.breeze.monitoring.mbean;

import com.lanvadex.breeze.monitoring.model.ValidationResult;
import com.lanvadex.breeze.monitoring.model.ValidatorInfo;

import java.util.List;

/**
 * The {@link #getInfo} method should be implemented by validators to provide information about component they are validating
 * and the implementation class. This way the ServerComponentValidator can provide this information thru the management console.
 * The {@link #validate} method should be implemented to provide the code to actually run the validations. Each implementation can decide
 * what validations they handle and return a list of {@link ValidationResult} objects.
 *
 */
public interface IComponentValidator
{
    /**
     * Describes the component type this validator covers and its implementing class.
     */
    ValidatorInfo getInfo();
    /**
     * Runs this validator's checks and returns one result per check it handles.
     */
    List<ValidationResult> validate();
}
