package jex.web.sys.plugin.info.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import jex.enums.JexServiceType;
import jex.exception.JexRuntimeException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.JexSystem;
import jex.sys.excepiton.ExceptionManager;
import jex.util.JexUtil;
import jex.util.config.impl.XMLConfig;
import jex.web.JexContextWeb;
import jex.web.sys.WebServiceInfo;
import jex.web.sys.plugin.IPluginManager;
import jex.web.sys.plugin.IWebPluginListener;
import jex.web.sys.plugin.PluginCommonUtil;
import jex.web.sys.plugin.extension.ExtensionInfo;
import jex.web.sys.plugin.extension.ExtensionManager;
import jex.web.sys.plugin.extension.ExtensionPointInfo;
import jex.web.sys.plugin.info.DummyPluginServiceInfo;
import jex.web.sys.plugin.info.IPluginInfo;
import jex.web.sys.plugin.info.PluginServiceInfo;
import jex.web.sys.plugin.loader.IPluginFileLoader;
import jex.web.sys.plugin.loader.PluginLoader;

/**
 * 
 * <p>
 * Title : AbstractPluginInfo  
 * </p>
 * <p>
 * Description : plugin 정보를 가지는 Info 클래스  
 * </p>
 */
public abstract class AbstractPluginInfo implements IPluginInfo {
	protected JexLogger LOG = JexLogFactory.getLogger(AbstractPluginInfo.class);

	protected File _path = null;

	protected String _strId = null;
	protected String _strCategory = null;

	protected IPluginManager _manager = null;

	protected XMLConfig _config = null;
	protected XMLConfig _jexConfig = null;

	protected Map<String, PluginServiceInfo> _mapJexService = Collections.synchronizedMap(new HashMap<String, PluginServiceInfo>());

	protected List<ExtensionInfo> _mapExtensionInfoData = null;

	protected List<ExtensionPointInfo> _listExtensionPoint = null;

	protected List<IWebPluginListener> _listener = null;

	protected IPluginFileLoader _fileLoader = null;

	/**
	 * @param path
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws ServletException
	 */
	public AbstractPluginInfo(File path) throws IOException, ClassNotFoundException, ServletException,
			InstantiationException, IllegalAccessException {
		this(null, path);
	}

	/**
	 * @param manager
	 * @param path
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws ServletException
	 */
	public AbstractPluginInfo(IPluginManager manager, File path) throws IOException, ClassNotFoundException,
			ServletException, InstantiationException, IllegalAccessException {
		// Both fields must be set before the first getConfig call, because that call creates the
		// file loader, which reads the path and the manager.
		_manager = manager;
		_path = path;
		// Runs inside the constructor, so a subclass's createPluginFileLoader runs before the
		// subclass's own field initializers. It may rely only on state set here.
		this.setId(getConfig().get("plugin/info", "id"));
		this.setCategory(getConfig().get("plugin/info", "category"));
		this.loadPlugin();
	}

	/**
	 * @return XMLConfig Plugin 설정 정보 XMLConfig
	 */
	public XMLConfig getConfig() {
		// Loaded once and cached until reload. A missing plugin XML (null stream or
		// FileNotFoundException) gives an empty plugin element instead of an error. Any other
		// failure is rethrown unchecked with the plugin path as its message.
		if (_config == null) {
			InputStream in = null;
			try {
				in = this.getPluginFileLoader().getPluginXML();
				if (in != null)
					_config = new XMLConfig(in);
				else
					_config = getDummyXMLConfig();
			}
			catch (FileNotFoundException fe) {
				_config = getDummyXMLConfig();
			}
			catch (Throwable t) {
				throw ExceptionManager.toJexRuntimeException(_path + "", t);
			}
			finally {
				JexUtil.close(in);
			}

		}
		return _config;
	}

	/**
	 * @return XMLConfig Jex 설정 정보 XMLConfig
	 */
	public XMLConfig getJexConfig() {
		// Same lazy rule as getConfig: a missing config XML gives an empty plugin element, and
		// other failures are rethrown.
		if (_jexConfig == null) {
			InputStream in = null;
			try {
				in = this.getPluginFileLoader().getConfigXML();
				if (in != null)
					_jexConfig = new XMLConfig(in);
				else
					_jexConfig = getDummyXMLConfig();
			}
			catch (FileNotFoundException fe) {
				_jexConfig = getDummyXMLConfig();
			}
			catch (Throwable t) {
				throw ExceptionManager.toJexRuntimeException(_path + "", t);
			}
			finally {
				JexUtil.close(in);
			}
		}
		return _jexConfig;
	}

	/**
	 * 빈 plugin 설정 XMLConfig 생성
	 * @return XMLConfig
	 */
	private XMLConfig getDummyXMLConfig() {
		try {
			return new XMLConfig("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plugin></plugin>".getBytes("UTF-8"));
		}
		catch (Throwable t) {
			// Reached only if the UTF-8 encoding fails. The XML is then built from a string that
			// declares the system charset.
			return new XMLConfig(new StringBuilder("<?xml version=\"1.0\" encoding=\"").append(
					JexSystem.getCharSet()).append("\"?><plugin></plugin>").toString());
		}
	}

	/**
	 * 플러그인 서비스 정보 로딩
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws ServletException
	 */
	protected void loadPlugin() throws IOException, ClassNotFoundException, ServletException, InstantiationException,
			IllegalAccessException {
		// Services from the manager go in first, so they are present even in debug mode, where
		// nothing else is preloaded.
		PluginServiceInfo[] extplugins = getPluginManager() != null ? getPluginManager().getExtPluginServiceInfo(this) : null;
		if (extplugins != null) {
			for (PluginServiceInfo service : extplugins) {
				_mapJexService.put(service.getId(), service);
			}
		}

		if (!JexSystem.isDebugMode()) {
			Map<String, PluginServiceInfo> mapTmp = PluginLoader.loadPlugins(this, getPluginFileLoader());
			if (mapTmp != null) {
				// The manager's services are written over the loaded ones before putAll. For a
				// duplicate id, the manager's entry wins.
				if (extplugins != null) {
					for (PluginServiceInfo service : extplugins) {
						mapTmp.put(service.getId(), service);
					}
				}

				_mapJexService.putAll(mapTmp);
			}
		}
	}

	/**
	 * 관리 객체 반환
	 * @return IPluginManager 
	 */
	public IPluginManager getPluginManager() {
		return _manager;
	}

	/**
	 * 플러그인 카테고리 반환
	 * @return 플러그인 카테고리
	 */
	public String getCategory() { 
		return _strCategory;
	}
	
	/**
	 * 플러그인 카테고리 설정
	 * @param category 플러그인 카테고리
	 */
	protected void setCategory(String category) {
		_strCategory = category;
	}

	/**
	 * 플러그인 ID 반환
	 * @return 플러그인ID
	 */
	public String getId() {
		return _strId;
	}

	/**
	 * 플러그인ID 설정
	 * @param id 플러그인 ID
	 */
	protected void setId(String id) {
		_strId = id;
	}

	/**
	 * 플러그인 경로 반환
	 * @return 플러그인 경로
	 */
	public File getPluginPath() {
		return _path;
	}

	/**
	 * 플러그인 버전 반환
	 * @return 플러그인 버전
	 */
	public String getVersion() {
		if (getConfig() != null)
			return getConfig().get("plugin/info", "version");

		return "0";
	}

	/**
	 * 플러그인 서비스 정보 반환
	 * @param id 
	 * 
	 * @see jex.web.sys.plugin.info.IPluginInfo#getServiceInfo(java.lang.String)
	 */
	public PluginServiceInfo getServiceInfo(String id) {
		// On a cache miss the service is loaded from the plugin files. In debug mode it is not
		// cached, so every call reloads it, and an unknown id returns null.
		PluginServiceInfo result = _mapJexService.get(id);
		if (result == null) {
			result = PluginLoader.loadServiceInfo(this, getPluginFileLoader(), id);
			if (result != null && !JexSystem.isDebugMode())
				_mapJexService.put(id, result);
		}
		return result;
	}

	/**
	 * 플러그인 확장 정보 반환
	 * @return List<ExtensionInfo> 
	 * 
	 * @see jex.web.sys.plugin.info.IPluginInfo#getExtensionList()
	 */
	public List<ExtensionInfo> getExtensionList() {
		if (_mapExtensionInfoData == null)
			_mapExtensionInfoData = PluginLoader.getExtension(this, getPluginFileLoader());

		return _mapExtensionInfoData;
	}

	/**
	 * 플러그인 확장점 정보 반환
	 * @return List<ExtensionPointInfo> 
	 * 
	 * @see jex.web.sys.plugin.info.IPluginInfo#getExtensionPointList()
	 */
	public List<ExtensionPointInfo> getExtensionPointList() {
		if (_listExtensionPoint == null)
			_listExtensionPoint = PluginLoader.getExtensionPoint(this, getPluginFileLoader());

		return _listExtensionPoint;
	}

	/* (non-Javadoc)
	 * @see jex.web.sys.plugin.info.IPluginInfo#initiation()
	 */
	public final void initiation() {
		// Runs initiationImpl with this plugin as the current sub-service. It also swaps in a
		// PluginCommonUtil bound to this plugin, then restores the caller's one afterwards, even
		// on failure.
		boolean bFreeContext = false;
		boolean bDone = false;
		JexContextWeb jcontext = null;
		PluginCommonUtil oldCommon = null;
		PluginCommonUtil newCommon = null;
		try {
			// Checked before getContext so that only a context this call made is closed at the
			// end.
			if (!JexContextWeb.hasContext())
				bFreeContext = true;
			jcontext = JexContextWeb.getContext();

			oldCommon = PluginCommonUtil.getInstace();

			if (oldCommon != null)
				PluginCommonUtil.removeInstance(oldCommon);

			try {

				jcontext.setSubServiceInfo(new DummyPluginServiceInfo(this));

				// The caller's request and response carry over into the plugin-bound instance.
				if (oldCommon != null)
					newCommon = PluginCommonUtil.getInstace(this, oldCommon.getHttpServletRequest(), oldCommon
							.getHttpServletResponse());
				else
					newCommon = PluginCommonUtil.getInstace(this);

				this.initiationImpl();
				bDone = true;
			}
			finally {
				// Commit only if initiationImpl finished. Any exception from it leads to rollback
				// instead.
				if (jcontext.getResourceManager() != null && bDone)
					jcontext.getResourceManager().commit();
				else if (jcontext.getResourceManager() != null)
					jcontext.getResourceManager().rollback();

				if (newCommon != null)
					PluginCommonUtil.removeInstance(newCommon);
			}
		}
		finally {
			if (oldCommon != null)
				PluginCommonUtil.setInstance(oldCommon);

			// Close errors are swallowed so they do not replace an exception from initialisation.
			if (bFreeContext && jcontext != null) {
				try {
					jcontext.close();
				}
				catch (Throwable e) { }
			}
		}
	}

	/**
	 * 플러그인 초기화 수행
	 * <li>각 플러그인에서 해당 메소드를 오버라이드하면 플러그인 초기화 기능 수행
	 * 
	 */
	protected void initiationImpl() {
		List<IWebPluginListener> plugins = this.getWebPluginListeners();
		if (plugins != null && plugins.size() > 0) {
			for (IWebPluginListener listener : plugins) {
				listener.initiation();
			}
		}

	}

	/**
	 * 플러그인 웹 리스너 반환
	 * @return List<IWebPluginListener> 
	 */
	protected List<IWebPluginListener> getWebPluginListeners() {

		// Listeners are loaded once and kept until reload or destroy clears them. A load failure
		// is rethrown unchecked.
		if (_listener == null) {
			try {
				_listener = PluginLoader.getWebPluginListener(this, getPluginFileLoader());
			}
			catch (Throwable t) {
				throw new JexRuntimeException(t);
			}

		}

		return _listener;
	}

	/**
	 * 시스템 기동시 로딩 순서 반환
	 * @return int 
	 * 
	 * @see jex.web.sys.plugin.info.IPluginInfo#getLoadOnStartup()
	 */
	public int getLoadOnStartup() {
		// A missing load-on-startup setting falls back to 0.
		return JexUtil.toInt(this.getConfig().get("plugin/info", "load-on-startup"), 0);
	}

	/**
	 * 관련 메타 정보 반환
	 * @return IPluginFileLoader 
	 * 
	 * @see jex.web.sys.plugin.info.IPluginInfo#getPluginFileLoader()
	 */
	public final IPluginFileLoader getPluginFileLoader() {

		// The first call creates the loader. Later calls, when the manager has reloading on, check
		// for changes and may rebuild the whole plugin before returning.
		if (_fileLoader == null) {
			_fileLoader = createPluginFileLoader();
		}
		else if (getPluginManager() != null && getPluginManager().isReloadPlugins()) {
			this.checkChange();
		}

		return _fileLoader;

	}

	/**
	 * 플러그인 파일 로더 생성
	 * @return IPluginFileLoader 
	 */
	protected abstract IPluginFileLoader createPluginFileLoader();

	/**
	 * 플러그인 변화 여부 점검
	 */
	protected synchronized void checkChange() {
		// The new loader is installed before reload runs, so the getPluginFileLoader calls inside
		// reload see the new loader. The old one is passed along to be destroyed.
		if (_fileLoader.isChange()) {
			IPluginFileLoader tmp = _fileLoader;
			_fileLoader = createPluginFileLoader();
			reload(tmp);
		}
	}

	/**
	 * 플러그인 정보 재 로딩
	 * @param loader
	 */
	protected void reload(IPluginFileLoader loader) {
		// The extension listener is removed for the duration of the reload and added back only
		// after a successful reload and re-initiation.
		ExtensionManager.removeListener(this);
		if (loader != null)
			loader.destroy();

		if (_mapExtensionInfoData != null) {
			_mapExtensionInfoData.clear();
			_mapExtensionInfoData = null;
		}

		if (_listExtensionPoint != null) {
			_listExtensionPoint.clear();
			_listExtensionPoint = null;
		}

		_config = null;
		_jexConfig = null;

		// Services are copied out, the map is emptied, and then each one is destroyed. A failing
		// destroy is ignored so the rest still run.
		PluginServiceInfo[] services = _mapJexService.values().toArray(new PluginServiceInfo[0]);
		_mapJexService.clear();

		if (services != null) {
			for (PluginServiceInfo service : services) {
				try {
					service.destory();
				}
				catch (Throwable e) {
				}
			}
		}

		try {
			List<IWebPluginListener> plugins = _listener;
			// Cleared before the old listeners are destroyed, so the initiation below loads a
			// fresh list from the new loader.
			_listener = null;
			if (plugins != null && plugins.size() > 0) {
				for (IWebPluginListener listener : plugins) {
					listener.destroy();
				}
			}

			this.loadPlugin();
			this.initiation();
			ExtensionManager.addListener(this);
		}
		catch (Throwable t) {
			throw new JexRuntimeException(t);
		}
	}

	/**
	 * 관련 메타 정보 삭제
	 * 
	 * @see jex.web.sys.plugin.info.IPluginInfo#destroy()
	 */
	public void destroy() {
		// If listeners were never loaded, this loads them just to destroy them.
		List<IWebPluginListener> plugins = this.getWebPluginListeners();
		if (plugins != null && plugins.size() > 0) {
			for (IWebPluginListener listener : plugins) {
				listener.destroy();
			}
			_listener = null;
		}

		_manager = null;
		_path = null;

		if (_mapJexService != null) {
			PluginServiceInfo[] services = _mapJexService.values().toArray(new PluginServiceInfo[0]);
			_mapJexService.clear();
			// After this the service map is null, so the instance is not meant to be used again.
			_mapJexService = null;
			if (services != null) {
				for (PluginServiceInfo service : services) {
					try {
						service.destory();
					}
					catch (Throwable e) {
					}
				}
			}
		}

		if (_mapExtensionInfoData != null) {
			_mapExtensionInfoData.clear();
			_mapExtensionInfoData = null;
		}

		if (_listExtensionPoint != null) {
			_listExtensionPoint.clear();
			_listExtensionPoint = null;
		}

		if (_fileLoader != null) {
			_fileLoader.destroy();
			_fileLoader = null;
		}

	}

	/**
	 * action 존재 여부 반환
	 * @param id 액션 id
	 * @return boolean 존재 여부
	 * 
	 * @see jex.web.sys.plugin.info.IPluginInfo#hasAction(java.lang.String)
	 */
	public boolean hasAction(String id) {
		WebServiceInfo info = this.getServiceInfo(id);
		return getPluginFileLoader().hasAction(info);
	}

	/**
	 * view 존재 여부 반환
	 * @param id 뷰 id
	 * @return boolean 존재 여부
	 * 
	 * @see jex.web.sys.plugin.info.IPluginInfo#hasView(java.lang.String)
	 */
	public boolean hasView(String id) {
		WebServiceInfo info = this.getServiceInfo(id);
		return getPluginFileLoader().hasView(info);
	}

	/**
	 * @param info
	 * @return boolean
	 * 
	 * @see jex.web.sys.plugin.info.IPluginInfo#hasAction(jex.web.sys.WebServiceInfo)
	 */
	public boolean hasAction(WebServiceInfo info) {
		return getPluginFileLoader().hasAction(info);
	}

	/**
	 * @param info
	 * @return boolean
	 * 
	 * @see jex.web.sys.plugin.info.IPluginInfo#hasView(jex.web.sys.WebServiceInfo)
	 */
	public boolean hasView(WebServiceInfo info) {
		return getPluginFileLoader().hasView(info);
	}

	/**
	 * @param type
	 * @param id
	 * @return boolean
	 * 
	 * @see jex.web.sys.plugin.info.IPluginInfo#hasService(jex.enums.JexServiceType, java.lang.String)
	 */
	public boolean hasService(JexServiceType type, String id) {
		return getPluginFileLoader().hasService(type, id);
	}

	/**
	 * 파일 패스를 입력 받아 해당 리소스를 스트림으로 반환
	 * 
	 * @param file 파일 패스
	 * @return InputStream 해당 리소스 스트림
	 */
	public InputStream getResouce(String file) throws IOException {
		return getPluginFileLoader().getFileStream(file);
	}

	/**
	 * 서비스 파일 스트림 반환
	 * @param type 서비스 타입
	 * @param id   서비스 id
	 * @return 서비스 파일 스트림
	 * @throws IOException
	 */
	public InputStream getServiceInputStream(JexServiceType type, String id) throws IOException {
		return getPluginFileLoader().getServiceInputStream(type, id);
	}

	/**
	 * 플러그인 액션 클래스 로딩
	 * @param service 
	 * @return Class<?>
	 * 
	 * @see jex.web.sys.plugin.info.IPluginInfo#loadPluginActionClass(jex.web.sys.WebServiceInfo)
	 */
	public Class<?> loadPluginActionClass(WebServiceInfo service) throws ClassNotFoundException {
		return getPluginFileLoader().loadPluginActionClass(service);
	}

	/**
	 * 플러그인 뷰 클래스 로딩
	 * @param service 
	 * @return Class<?>
	 * 
	 * @see jex.web.sys.plugin.info.IPluginInfo#loadPluginViewClass(jex.web.sys.WebServiceInfo)
	 */
	public Class<?> loadPluginViewClass(WebServiceInfo service) throws ClassNotFoundException {
		return getPluginFileLoader().loadPluginViewClass(service);
	}

	/**
	 * 플러그인 클래스 로딩
	 * @return Class<?>
	 * 
	 * @see jex.web.sys.plugin.info.IPluginInfo#loadPluginClass(java.lang.String)
	 */
	public Class<?> loadPluginClass(String className) throws ClassNotFoundException {
		return getPluginFileLoader().loadPluginClass(className);
	}

}
