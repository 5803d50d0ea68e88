/*
 * Builds named filter chains from the web/filter-chains configuration once, when the singleton is
 * created, and maps dot-separated package paths to chain ids. Each chain id is assembled
 * recursively: its extends chains first, then its own filters, then its depends chains, all linked
 * as parent/child FilterChain nodes with the root returned. Filter instances are created once per
 * id and shared by every chain that lists them. Lookups pick the chain whose mapping is the
 * longest whole-segment prefix of a path, or the default chain. When the context is destroyed,
 * chains, mappings and filters are released.
 */
package jex.web.sys.exe.filter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jex.IContextListener;
import jex.JexContextManager;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.sys.JexSystemClassManager;
import jex.sys.JexSystemConfig;
import jex.util.StringUtil;

/**
 * 过滤器管理器
 *
 */
public class FilterManager {
	
	private static JexLogger LOG = JexLogFactory.getLogger(FilterManager.class);
	
	/**
	 * 系统配置标识符key（web/filters）
	 */
	private static final String KEY_JEX_FILTERS = "web/filters";
	
	/**
	 * 系统配置标识符key（web/filter-chains）
	 */
	private static final String KEY_JEX_CHAINS = "web/filter-chains";
	
	/**
	 * 系统配置标识符key（mapping）
	 */
	private static final String KEY_JEX_MAPPING = "mapping";
	
	/**
	 * 系统配置标识符key（filter）
	 */
	private static final String KEY_JEX_FILTER = "filter";
	
	/**
	 * 系统配置标识符key（default）
	 */
	private static final String KEY_JEX_DEFAULT = "default";
	
	/**
	 * 单实例
	 */
	private static FilterManager _instance = new FilterManager();
	
	/**
	 * Jex链池
	 */
	private Map<String, FilterChain> _mapChins = new ConcurrentHashMap<String, FilterChain>();
	
	/**
	 * Jex路径映射规则池
	 */
	private Map<String, String> _mapMappings = new ConcurrentHashMap<String, String>();
	
	/**
	 * Jex过滤器池
	 */
	private Map<String, IFilter> _mapFilter = new ConcurrentHashMap<String, IFilter>();
	
	/**
	 * 构造器
	 */
	private FilterManager() {
		// 加载全局过滤器链
		loadChains();
		
		// 监听JexContext生命周期信号
		JexContextManager.addContextListener(new IContextListener() {

			@Override
			public void contextInitialized() {}

			// The listener unregisters itself before teardown, so shutdown work runs only once per
			// registration.
			@Override
			public void contextDestroyed() {
				
				// 删除上下文监听器
				JexContextManager.removeContextListener(this);
				
				// 销毁资源及终结过滤器
				destory();
			}
			
		});
	}
	
	/**
	 * 销毁资源及终结过滤器
	 */
	private void destory() {
		// Chains and mappings go first. Filters are copied to an array and the pool is emptied
		// before any destroy call, so getFilter returns null while teardown runs.
		_mapChins.clear();
		_mapMappings.clear();
		
		// 当前过滤器数量
		if (_mapFilter.size() > 0) {
			
			// 获取过滤器池
			IFilter[] filters = new IFilter[_mapFilter.size()];
			_mapFilter.values().toArray(filters);

			// 清空过滤器池
			_mapFilter.clear();
			
			// 释放所有过滤器资源
			for (IFilter filter : filters) {
				// Each failure is swallowed so one faulty filter cannot stop the remaining filters
				// from being destroyed.
				try {
					filter.destroy();
				} catch (Throwable e) {}
			}
		}
	}
	
	/**
	 * 加载全局过滤器链
	 */
	private void loadChains() {
		// Each key under web/filter-chains is a chain id. Blank ids are skipped and ids are
		// trimmed before being used as the pool key.
		List<String> chains = JexSystemConfig.keys(KEY_JEX_CHAINS);
		if (chains == null || chains.size() < 1)
			return;
		Iterator<String> ite = chains.iterator();
		String strId = null;
		FilterChain chain = null;
		try {
			while (ite.hasNext()) {
				strId = ite.next();
				if (StringUtil.isBlank(strId))
					continue;
				strId = strId.trim();
				chain = createChains(null, strId);
				_mapChins.put(strId, chain);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			LOG.error("JexFilter load error chain", t);
			System.exit(-1);
		}
		if (LOG.isInfo())
			LOG.info(new StringBuilder("JexFilterManager load filters :: ").append(_mapChins).toString());
	}
	
	/**
	 * 获取过滤器链Root！
	 * @param chain
	 * @return
	 */
	private FilterChain getRootChain(FilterChain chain) {
		// Walks parent links up to the node that has no parent.
		return (chain.getParentChain() == null ? chain : getRootChain(chain.getParentChain()));
	}
	
	/**
	 * 获取过滤器链的最后一个节点（下一个过滤器挂在其后）
	 * @param chain
	 * @return
	 */
	private FilterChain getLastChain(FilterChain chain) {
		// Follows child links while the child points back to this node as its parent. The first
		// node where that fails is the tail, and the next chain is hung there.
		return (chain.getChildChain().getParentChain() != chain ? chain : getLastChain(chain.getChildChain()));
	}
	
	/**
	 * 创建过滤器链
	 * @param parentchain 父链
	 * @param id 过滤器链ID
	 * @return
	 */
	private FilterChain createChains(FilterChain parentchain, String id) throws Exception {
		FilterChain result = null;
		// Extends chains are built first, each on the tail of the previous one. For extends=a,b
		// the order is a's filters, then b's, then this chain's own.
		String strTmp = JexSystemConfig.get(new StringBuilder(KEY_JEX_CHAINS).append('/').append(id).toString(), "extends");
		String strExtends = null;
		if (StringUtil.isBlank(strTmp)) {
			// 父链为Null
			result = parentchain;
		} else {
			// 具有父链
			FilterChain extendChain = parentchain;
			String[] straExtends = strTmp.split(",");
			for (int i = 0; i < straExtends.length; i++) {
				strExtends = straExtends[i];
				extendChain = getLastChain(createChains(extendChain, strExtends.trim()));
			}
			result = extendChain;
		}
		strTmp = JexSystemConfig.get(new StringBuilder(KEY_JEX_CHAINS).append('/').append(id).toString(), KEY_JEX_FILTER);
		String strFilterId = null;
		IFilter filter = null;
		if (!StringUtil.isBlank(strTmp)) {
			String[] straFilters = strTmp.split(",");
			for (int i = 0; i < straFilters.length; i++) {
				strFilterId = straFilters[i];
				filter = createFilter(strFilterId.trim());
				// Each filter becomes a new node whose parent is the previous node, so the listed
				// order is kept. A chain with no filters still gets one node with a null filter.
				result = new FilterChain(result, filter);
			}

		} else {
			result = new FilterChain(result, null);
		}
		strTmp = JexSystemConfig.get(new StringBuilder(KEY_JEX_CHAINS).append('/').append(id).toString(), KEY_JEX_MAPPING);
		String strMapping = null;
		if (!StringUtil.isBlank(strTmp)) {
			int nLength = 0;
			String[] straURLs = strTmp.split(",");
			for (int i = 0; i < straURLs.length; i++) {
				strMapping = straURLs[i];
				if (!StringUtil.isBlank(strMapping)) {
					// Mapping paths are normalized to dot form, e.g. /app/user/ becomes app.user.
					// A later chain mapping the same path overwrites the earlier id.
					strMapping = strMapping.replace('/', '.').replace('\\', '.');
					if (strMapping.charAt(0) == '.')
						strMapping = strMapping.substring(1);
					nLength = strMapping.length();
					if (nLength > 0 && strMapping.charAt(nLength - 1) == '.')
						strMapping = strMapping.substring(0, nLength - 1);
					_mapMappings.put(strMapping.trim(), id);
				}
			}

		}
		// Depends chains are attached after this chain's own filters, in listed order.
		strTmp = JexSystemConfig.get(new StringBuilder(KEY_JEX_CHAINS).append('/').append(id).toString(), "depends");
		if (!StringUtil.isBlank(strTmp)) {
			String[] straExtends = strTmp.split(",");
			for (int i = 0; i < straExtends.length; i++) {
				strExtends = straExtends[i];
				result = getLastChain(createChains(result, strExtends.trim()));
			}

		}
		// The caller gets the root, i.e. the first node of the assembled chain.
		return getRootChain(result);
	}
	
	/**
	 * 创建过滤器
	 * @param id 过滤器ID
	 * @return 过滤器
	 * @throws Exception 异常
	 */
	private synchronized IFilter createFilter(String id) throws Exception {
		// Instances are cached by id, so a filter listed in several chains is created and
		// initialised once and then shared. The method is synchronized so the check and the
		// creation happen together.
		IFilter result = _mapFilter.get(id);
		if (result == null) {
			String strClassName = JexSystemConfig.get(KEY_JEX_FILTERS, id);
			result = (IFilter)JexSystemClassManager.getClass(strClassName).newInstance();
			Map<String, String> config = JexSystemConfig.getParameters(new StringBuilder(KEY_JEX_FILTERS).append('/').append(id).toString());
			Map<String, String> att = JexSystemConfig.getAttributes(new StringBuilder(KEY_JEX_FILTERS).append('/').append(id).toString());
			if (att != null) {
				// Attributes are merged over parameters, so an attribute wins when both define the
				// same key.
				config.putAll(att);
			}
			result.init(config);
			_mapFilter.put(id, result);
		}
		return result;
	}
	
	/**
	 * 获取FilterManager实例
	 * @return FilterManager
	 */
	public static FilterManager getInstance() {
		return _instance;
	}
	
	/**
	 * 获取过滤器
	 * @param id ID
	 * @return IFilter
	 */
	public static IFilter getFilter(String id) {
		return getInstance()._mapFilter.get(id);
	}
	
	/**
	 * 获取过滤器链
	 * @param pkg 包
	 * @return 过滤器链
	 */
	public static FilterChain getFilterChain(String pkg) {
		
		// 空路径，返回默认过滤器链
		if (StringUtil.isBlank(pkg))
			return getDefaultFilterChain();
		
		// 没有配置带过滤器链
		Iterator<String> ite = getInstance()._mapMappings.keySet().iterator();
		if (ite == null)
			return null;
		
		String strPkg = pkg;
		String strId = null;
		String strResult = null;
		int nLength = 0;
		
		// 创建链式路径索引
		strPkg = strPkg.replace('/', '.').replace('\\', '.');
		if (strPkg.charAt(0) == '.')
			strPkg = strPkg.substring(1);
		nLength = strPkg.length();
		if (nLength > 0 && strPkg.charAt(nLength - 1) == '.')
			strPkg = strPkg.substring(0, nLength - 1);
		
		// 查找最长匹配的映射路径
		nLength = 0;
		for (; ite.hasNext();) {
			strId = ite.next();
			// Matching is on whole segments because a dot is appended to both sides. Mapping a.b
			// therefore matches a.b and a.b.c but not a.bc. The longest key wins: with a and a.b
			// mapped, a.b.c picks a.b.
			if ((strPkg + '.').startsWith(strId + '.') && strId.length() > nLength ) {
				nLength = strId.length();
				strResult = strId;
			}
		}
		
		// Falls back to the default chain when no mapping matches or when the mapped id has no
		// loaded chain.
		FilterChain result = 
			(strResult == null ? //
					getDefaultFilterChain() :
					getInstance()._mapChins.get( //
							getInstance()._mapMappings.get(strResult))); //
		
		return (result != null ? result : getDefaultFilterChain());
	}
	
	public static FilterChain getIDOFilterChain(String target) {
		// 到ID目标的过滤器链！
		return null;
	}
	
	public static FilterChain getIMOFilterChain(String target) {
		// 到IMO目标的过滤器链！
		return null;
	}
	
	/**
	 * 获取默认过滤器链
	 * @return 默认过滤器链
	 */
	public static FilterChain getDefaultFilterChain() {
		// The chain with id default. It is null if no such chain was configured.
		return getInstance()._mapChins.get(KEY_JEX_DEFAULT);
	}
		
}
