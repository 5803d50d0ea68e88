/*
 * Caches parsed plugin service definitions, keyed by plugin id, service type and service id, and
 * loads a definition from its plugin's input stream on a miss. Caching is off in debug mode, so
 * each lookup reloads. A redeploy empties the cache through a DeployManager listener.
 */
package jex.web.sys.plugin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jex.enums.JexServiceType;
import jex.sys.DeployManager;
import jex.sys.IDepolyListener;
import jex.sys.JexSystem;
import jex.sys.info.IServiceInfo;
import jex.sys.info.ServiceInfoLoader;
import jex.util.JexUtil;
import jex.web.sys.plugin.info.IPluginInfo;

public class PluginServiceCache {
	
	private static PluginServiceCache _instance = new PluginServiceCache();
	public static PluginServiceCache getInstance( ){
		return _instance;
	}
	
	private volatile Map<String, IServiceInfo> _poolBusinessInfo = null;	
	
	private PluginServiceCache( ){
		DeployManager.addDeployListener( new IDepolyListener(){
			@Override
			public void redepoly() {
				PluginServiceCache.this.clearService();
			}
		});	
	}
	
	/**
	 * Puts in a new empty map before clearing the old one, so lookups made after the swap start
	 * fresh. Failures while clearing the old map are ignored.
	 */
	protected synchronized void clearService() {
		if( _poolBusinessInfo != null ) {
			Map<?,?> mapTmp = _poolBusinessInfo;
			_poolBusinessInfo = new ConcurrentHashMap<String, IServiceInfo>();
			
			try {
				mapTmp.clear( );
			}catch( Throwable ignored ){}
		}
	}
	
	/**
	 * On a miss the definition is loaded and cached, and the stream is closed in the finally
	 * block. A definition that is still null becomes a FileNotFoundException. That and any other
	 * IOException are rethrown wrapped in a RuntimeException.
	 */
	protected IServiceInfo getServiceInfo(IPluginInfo pluginInfo ,JexServiceType stype, String id){
		try {
			IServiceInfo info = getCache(pluginInfo , stype, id);
			InputStream in = null;
			if( info == null ) {
				try {
					in = pluginInfo.getServiceInputStream( stype, id );
					info = ServiceInfoLoader.load( stype, in );
					setCache(pluginInfo , info);
				}finally {
					JexUtil.close( in );
				}
			}
			
			if( info == null )
				throw new FileNotFoundException( new StringBuilder( String.valueOf( pluginInfo.getId())).append(" ").append( stype ).append( " " ).append( id ).toString() );
			
			return info;
		}catch( IOException ie ){
			throw new RuntimeException( ie );
		}
	}
	
	protected IServiceInfo getCache( IPluginInfo pinfo ,JexServiceType type, String id ){
		if( !isCacheMode() )
			return null;
		
		
		if( _poolBusinessInfo != null )
			return _poolBusinessInfo.get( 
					new StringBuilder( String.valueOf( pinfo.getId())).append( "." )
					.append( type )
					.append( "." )
					.append( id )
					.toString() );
		
		return null;
	}
	
	protected synchronized void setCache( IPluginInfo pinfo , IServiceInfo info ){
		if( !isCacheMode() )
			return;
		

		if( info == null )
			return;
		
		if( _poolBusinessInfo == null ) 
			_poolBusinessInfo = new ConcurrentHashMap<String, IServiceInfo>();
		
		// The entry is keyed by the loaded info's own type and id, so getCache finds it only when
		// those equal the type and id that were requested.
		_poolBusinessInfo.put( new StringBuilder( String.valueOf( pinfo.getId())).append( "." )
				.append( info.getServiceType())
				.append( "." )
				.append( info.getId())
				.toString() , info );
	}
	
	
	public boolean isCacheMode( ){

		return JexSystem.isDebugMode( ) ? false : true;
	}	
}
