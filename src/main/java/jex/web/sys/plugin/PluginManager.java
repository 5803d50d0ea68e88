/*
 * Keeps the web plugins of one servlet context, grouped by category, and maps request URIs to
 * plugins and their services. initiation must run once before any lookup. It picks a home folder
 * and loads plugins from that folder and from zips under its .install subfolder. It files each
 * plugin into a category pool, then initializes them in load-on-startup order and registers them
 * with ExtensionManager. destroy notifies the stored context listeners, destroys every category
 * and clears the context so that initiation can run again.
 */
package jex.web.sys.plugin;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import jex.exception.JexRuntimeException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.JexSystem;
import jex.sys.JexSystemConfig;
import jex.sys.info.impl.ServiceInfo;
import jex.util.StringUtil;
import jex.web.JexConstWeb;
import jex.web.sys.plugin.extension.ExtensionManager;
import jex.web.sys.plugin.info.IPluginInfo;
import jex.web.sys.plugin.info.PluginCategory;
import jex.web.sys.plugin.info.PluginInfoLoader;
import jex.web.sys.plugin.info.PluginServiceInfo;
import jex.web.sys.plugin.listener.PluginServletContextListenerInfo;

public class PluginManager implements IPluginManager {
	private static final String KEY_JEX_PLUGIN_XML = "web/plugin";
	private static final String KEY_JEX_PLUGIN_HOME_PROP = "JEX.plugin.home";
	
	private static PluginManager _instance = null;
	/**
	 * Creates an instance lazily on the first call. The constructor also records the first
	 * instance built, so a manager created elsewhere becomes the one returned here.
	 */
	public static PluginManager getInstance( ){
		if( _instance == null )
			_instance = new PluginManager( );
		
		return _instance;
	}

	protected static JexLogger LOG = JexLogFactory.getLogger( PluginManager.class );
	
	/**
	 * The path is built once and cached. It is a leading slash, the context path if it is not
	 * blank, the plugin path and a trailing slash, with doubled slashes collapsed by
	 * StringUtil.replace. For context "app" and plugin folder "plugins" the result is
	 * "/app/plugins/". A non-null path passed to initiation is returned as is.
	 */
	public String getPluginPath( ){
		if( _strPluginPath == null ){
			String strContext = JexConstWeb.getContextPath();
			String strPlugin = JexConstWeb.getPluginPath();
			if( !StringUtil.isBlank( strContext )){
				_strPluginPath = 
						new StringBuilder( "/" ).append( strContext )
						.append( "/" ).append( strPlugin ).append("/")
						.toString();
			}else{
				_strPluginPath = 
						new StringBuilder("/").append( strPlugin ).append("/").toString();
			}
			
			_strPluginPath = StringUtil.replace(_strPluginPath, "//", "/");
		}
		
		return _strPluginPath;
	}
	
	public PluginManager( ){
		if( _instance == null )
			_instance= this;
	}

	/**
	 * Returns true from initiation until destroy, since both key off the stored context.
	 */
	public boolean isInitiation(){
		if( _context != null )
			return true;
		return false;
	}


	private File _fileHome = null;
	public void initiation(ServletContext context ) throws IOException, ClassNotFoundException, ServletException, InstantiationException, IllegalAccessException  {
		initiation(context,null);
	}
	
	private ServletContext _context = null;
	private String _strPluginPath = null;
	
	/**
	 * A null pluginPath leaves getPluginPath to derive the prefix. Calling this again without
	 * destroy in between throws IllegalStateException.
	 */
	public void initiation(ServletContext context , String pluginPath) throws IOException, ClassNotFoundException, ServletException, InstantiationException, IllegalAccessException  {
		_strPluginPath = pluginPath;
		
		if( _context != null )
			throw new IllegalStateException( "ServletContext Not null" );
		
		_context = context;
		
		// The home folder comes from the JEX.plugin.home system property, then the "home" entry of
		// the web/plugin config, then <jex home>/plugins/web.
		String strHome = JexSystem.getProperty( KEY_JEX_PLUGIN_HOME_PROP);
		if( StringUtil.isBlank(strHome) ){
			strHome = JexSystemConfig.get( KEY_JEX_PLUGIN_XML, "home" );
			if( StringUtil.isBlank( strHome )){
				strHome = new StringBuilder( String.valueOf( JexSystem.getJexHome()))
				.append( File.separator ).append( "plugins").append( File.separator )
				.append( "web" )
				.toString();
			}
		}
		
		_fileHome = new File( strHome);
		// The folder is created if missing, so the scan below has a directory to read.
		if( !_fileHome.exists() )
			_fileHome.mkdirs();
		
		List<IPluginInfo> plugins = PluginInfoLoader.loadPluginForFolder( this , getServletContext(),  getHome());
		for( IPluginInfo plugin : plugins ){
			addPlugin( plugin );
		}
		// Zipped plugins are read from <home>/.install and added to the same pool after the folder
		// plugins.
		File fileZipRoot = new File( getHome(), ".install" );
			plugins = PluginInfoLoader.loadPluginForZips( this , context, fileZipRoot);
			for( IPluginInfo plugin : plugins ){
				addPlugin( plugin);
			}
			
			
		// initialization order: higher load-on-startup values come first
		List<IPluginInfo> initList = new LinkedList<IPluginInfo>();
		Collection<PluginCategory> values = _pool.values();
		if( values != null ){
			Collection<IPluginInfo> checkPlugins = null;
			for( PluginCategory category : values ){
				checkPlugins =category.values();
				if( checkPlugins == null )
					continue;
				
				for( IPluginInfo plugin : checkPlugins ){
					boolean bFind = false;
					
					// This is a descending insertion sort: each plugin goes before the first entry
					// with a lower value, so equal values keep pool order. Inserting 4 into [5, 3,
					// 3] stops at index 1 and gives [5, 4, 3, 3]. Inserting 3 finds no lower value
					// and appends.
					for( int i = 0 ; i < initList.size();  i++ ){
						IPluginInfo plugin1 = initList.get(i);
						if( plugin1.getLoadOnStartup() < plugin.getLoadOnStartup() ){
							initList.add(i, plugin );
							bFind=true;
							break;
						}
					}
					
					if( !bFind )
						initList.add(plugin); 
				}
			}
		}
		
		// An exception from one plugin's initiation ends the loop, leaving the later plugins
		// uninitialized and unregistered.
		for( IPluginInfo plugin : initList  ){
			if( LOG.isInfo() )
				LOG.info( "Init plugin : " , plugin.getCategory() , ":" , plugin.getId() );
			
			plugin.initiation();
			
			ExtensionManager.addListener( plugin );
		}
	}

	
	public File getHome() {
		return _fileHome;
	}
	
	public boolean isReloadPlugins( ){
		// This value is read from config on each call, unlike the unzip type, which is cached.
		return StringUtil.toBoolean( JexSystemConfig.get( KEY_JEX_PLUGIN_XML, "reload" ));
	}

	private int _nUnZipType = -1;
	// "unzip" setting: a number, or OFF (0) / ON (1); anything else or unset means 2
	public int getUnZipPluginType( ){
		// A value of -1 means the setting has not been read yet. A number is used as is, but a
		// value that parses to -1 falls through to the text checks and ends as auto.
		if( _nUnZipType == -1 ){
			String strTmp = JexSystemConfig.get( KEY_JEX_PLUGIN_XML, "unzip");
			if( StringUtil.isBlank( strTmp )){
				_nUnZipType = IPluginManager.VALUE_UNZIP_AUTO;
			}else{
				int nTmp = StringUtil.toInt( strTmp, -1 );
				if( nTmp == -1 ){
					if( "OFF".equalsIgnoreCase( strTmp) )
						_nUnZipType = IPluginManager.VALUE_UNZIP_OFF;
					else if( "ON".equalsIgnoreCase( strTmp ))
						_nUnZipType = IPluginManager.VALUE_UNZIP_ON;
					else
						_nUnZipType = IPluginManager.VALUE_UNZIP_AUTO;
				}else{
					_nUnZipType = nTmp;
				}
			}
		}
		
		return _nUnZipType;
	}
	
	/**
	 * Holds the context listeners that destroy notifies.
	 */
	private List<PluginServletContextListenerInfo> _listners = new LinkedList<PluginServletContextListenerInfo>();
	
	/**
	 * Maps each category id to its category, which holds that category's plugins by id.
	 */
	private Map<String,PluginCategory> _pool = new ConcurrentHashMap<String, PluginCategory>();

	public Iterator<String> getPluginCategorys(){
		return _pool.keySet().iterator();
	}

	public PluginCategory getPluginCategory( String id ){
		return _pool.get(id );
	}
	
	public ServletContext getServletContext( ){
		return _context;
	}
	
	
	public int size(){
		return _pool.size();
	}
	
	/**
	 * A plugin with no category is logged and dropped. A category is created when the first of its
	 * plugins arrives.
	 */
	protected void addPlugin( IPluginInfo info ){
		if( info.getCategory() == null ){
			if( LOG.isError() ){
				LOG.error( "Plugin Category null " , info );
			}
			return;
		}
		
		PluginCategory category =  _pool.get( info.getCategory() );
		if( category == null ){
			category = new PluginCategory(info.getCategory());
			_pool.put( category.getId(), category );
		}
		
		category.addPlugin( info );
	}
	
	/**
	 * Static URIs carry the category and plugin id right after the plugin prefix. With prefix
	 * "/app/plugins/", the URI "/app/plugins/grp/p1/js/a.js" gives category "grp" and id "p1". A
	 * single segment looks up an empty id. The method returns null when nothing matches.
	 */
	public IPluginInfo getPluginInfoFotStatic( HttpServletRequest request ){
		String strURL = request.getRequestURI().substring( getPluginPath().length() );
		
		if( strURL.charAt(0) == '/')
			strURL = strURL.substring(1);
		
		String [] strURLInfo = strURL.split("/");
		String strGroupId = strURLInfo[0];
		String strId = strURLInfo.length < 2 ? "" : strURLInfo[1];
		
		IPluginInfo info =getPluginInfo( strGroupId, strId );
		
		return info;
	}
	
	public IPluginInfo getPluginInfo( HttpServletRequest request ){
		return getPluginInfo( request , true);
	}

	/**
	 * Service URIs end in category/plugin/service, so the last three segments are used wherever
	 * they sit. For example, "/app/grp/p1/list.do" gives category "grp" and id "p1". Fewer than
	 * three segments look up empty ids.
	 */
	public IPluginInfo getPluginInfo( HttpServletRequest request , boolean throwException ){
		String strURL = request.getRequestURI();
		if( strURL.charAt(0) == '/')
			strURL = strURL.substring(1);

		String [] strURLInfo = strURL.split("/");
		String strGroupId = strURLInfo.length < 3 ? "" : strURLInfo[strURLInfo.length - 3];
		String strId = strURLInfo.length < 3 ? "" : strURLInfo[strURLInfo.length - 2];
		
		IPluginInfo info = getPluginInfo( strGroupId, strId );
		if( throwException && info == null )
			throw new JexRuntimeException( "JEXS3000001" , new String[0] );
		return info ;
	}
	
	public ServiceInfo getPluginService( HttpServletRequest req ){
		return getPluginService( req.getRequestURI());
	}
	
	/**
	 * The split is the same as in getPluginInfo. The service id is the last segment cut at its
	 * last dot, so "list.do" gives "list" and "a.b.do" gives "a.b".
	 */
	public ServiceInfo getPluginService( String uri  ){
		String strURL = uri;
		
		if( strURL.charAt(0) == '/')
			strURL = strURL.substring(1);
		
		
		
		String [] strURLInfo = strURL.split("/");
		String strGroupId = strURLInfo.length < 3 ? "" : strURLInfo[strURLInfo.length - 3];
		String strId = strURLInfo.length < 3 ? "" : strURLInfo[strURLInfo.length - 2];
		String strSvcId = strURLInfo[strURLInfo.length - 1];
		
		if( strSvcId.indexOf('.') != -1 )
			strSvcId = strSvcId.substring(0, strSvcId.lastIndexOf("."));
		
		return getPluginService( strGroupId,strId,strSvcId);
	}
	
	/**
	 * A missing plugin and a missing service raise the same JexRuntimeException code.
	 */
	public ServiceInfo getPluginService(String group ,String pluginId , String servceId ){
		IPluginInfo info = getPluginInfo( group , pluginId );
		if( info == null )
			throw new JexRuntimeException( "JEXS3000001" , new String[0] );
		
		PluginServiceInfo svcInfo = info.getServiceInfo( servceId );
		
		if( svcInfo == null )
			throw new JexRuntimeException( "JEXS3000001" , new String[0] );
		
		return svcInfo;
	}
	
	public IPluginInfo getPluginInfo( String category , String id ){
		PluginCategory pCategory = _pool.get( category);
		if( pCategory == null )
			return null;
		
		return pCategory.get(id);
	}

	/**
	 * Drops the prefix and the category and id segments, leaving the path inside the plugin, so
	 * "grp/p1/js/a.js" becomes "js/a.js". Fewer than three segments come back unchanged. Anything
	 * from a '?' on is cut.
	 */
	public String toStaticRequestURI( HttpServletRequest request ){
		String strURL = request.getRequestURI().substring( getPluginPath().length() );
		
		if( strURL.charAt(0) == '/')
			strURL = strURL.substring(1);
		
		
		
		String [] strURLInfo = strURL.split("/");
		StringBuilder sb = new StringBuilder();
		if( strURLInfo == null || strURLInfo.length < 3 )
			return strURL;

		for( int i = 2 ; i < strURLInfo.length ; i++ ){
			if( i != 2 )
				sb.append( "/" );

			sb.append( strURLInfo[i] );
		}
		
		strURL = sb.toString();
		
		int nIndex = strURL.indexOf("?");
		if( nIndex != -1 )
			strURL = strURL.substring(0, nIndex );
		
		return strURL;
	}
	
	/**
	 * The listener list and the pool are swapped for empty ones before the old ones are processed,
	 * so lookups during shutdown see an empty pool. A failure from one listener is swallowed so
	 * the rest still run.
	 */
	public void destroy() {
		
		List<PluginServletContextListenerInfo> listTmp = _listners;
		_listners = new LinkedList<PluginServletContextListenerInfo>();
		
		for( PluginServletContextListenerInfo listner : listTmp ){
			try{
				listner.contextDestroyed();
			}catch( Throwable e ){
				
			}
		}
		listTmp.clear();
		listTmp = null;
		
		Map<String,PluginCategory> tmpPool = _pool;
		_pool = new ConcurrentHashMap<String, PluginCategory>();
		
		if( tmpPool.size() < 1 ){
			_context = null;
			return;
		}
		
		Collection<PluginCategory> values = tmpPool.values();
		if( values != null ){
			for( PluginCategory category : values ){
				category.destroy();
			}
		}
		
		tmpPool.clear();
		tmpPool = null;
		
		_context = null;
	}

	@Override
	public ServiceInfo getServiceInfo(HttpServletRequest request) {
		return getPluginService(request);
	}

	@Override
	public PluginServiceInfo[] getExtPluginServiceInfo(IPluginInfo pluginInfo) {
		return null;
	}
}
