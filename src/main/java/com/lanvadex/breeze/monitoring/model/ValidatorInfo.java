package com.lanvadex.breeze.monitoring.model;

/**
 * This class is used to provide information about an underlying validator. It needs to be populated by Validators to provide their information
 * which is used by ServerComponentValidator to figure out what is available.
 *
 */
public class ValidatorInfo
{
    /**
     * The type of component the validator checks.
     */
    private String componentType;
    /**
     * The class that implements the validator.
     */
    private String validatorClass;

    public String getComponentType() {
        return componentType;
    }

    public void setComponentType(String componentType) {
        this.componentType = componentType;
    }

    public String getValidatorClass() {
        return validatorClass;
    }

    public void setValidatorClass(String validatorClass) {
        this.validatorClass = validatorClass;
    }
}
