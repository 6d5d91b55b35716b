/*
 * Stand-in for the DCloud 5+ runtime's io.dcloud.common.DHInterface.ICore (the runtime's core) and
 * its status listener; the stand-in core is started by io.dcloud.EntryProxy.
 */
package io.dcloud.common.DHInterface;

public interface ICore {

	interface ICoreStatusListener {

		void onCoreReady(ICore coreHandler);

		void onCoreInitEnd(ICore coreHandler);

		boolean onCoreStop();
	}
}
