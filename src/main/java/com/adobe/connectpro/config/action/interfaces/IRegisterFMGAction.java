package com.adobe.connectpro.config.action.interfaces;

import com.adobe.connectpro.config.action.holder.interfaces.IFMGSipHolder;

import java.util.List;

/**
 * Registers FMG servers. There is no return value or checked exception, so any failure is not
 * reported through the signature.
 */
public interface IRegisterFMGAction {



	/**
	 * Registers FMG servers with AC based on user inputs.
	 *
	 * @param sipHolder
	 * 					Instance of IFMGSipHoler from which user inputs can be
	 * 					read
	 * @param fmgServerAddresses
	 * 					Addresses of the FMG servers to register
	 */
	void registerFMG(IFMGSipHolder sipHolder, List<String> fmgServerAddresses);

}
