/*
 * Holds one PluginContext per thread, recording which plugin info that thread works for.
 * getContext(info) creates it on first call and later overwrites the info only when a non-null one
 * is given.
 */
package jex.web.sys.plugin;

import jex.web.sys.plugin.info.IPluginInfo;

public class PluginContext {
	private static ThreadLocal<PluginContext> _local = new ThreadLocal<PluginContext>();
	
	protected static ThreadLocal<PluginContext> getThreadLocal( ){
		return _local;
	}
	
	public static PluginContext getContext( ){
		if( getThreadLocal() == null )
			return null;
		return getThreadLocal().get();
	}
	
	public static PluginContext getContext( IPluginInfo info){
		if( getThreadLocal() == null )
			return null;
		
		PluginContext context = getThreadLocal().get();
		
		if( context == null ){
			context = new PluginContext( info);
			getThreadLocal().set(context);
		}else if( info != null ){
			context.setPluginInfo(info);
		}
		
		return context;
	}
	
	private IPluginInfo _info = null;

	private PluginContext(IPluginInfo info) {
		setPluginInfo( info );
	}
	
	private void setPluginInfo(IPluginInfo info) {
		_info = info;
	}
	
	public IPluginInfo getPluginInfo( ){
		return _info;
	}
	
	/**
	 * Clears whatever context the current thread holds, not only this instance.
	 */
	public void destroy( ){
		getThreadLocal().remove();
	}

}
