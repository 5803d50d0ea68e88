/*
 * Builds named filter chains from the web/filter-chains configuration when the singleton is
 * created, and resolves a request package path to one of them. createChains links filters,
 * extended chains and dependent chains into a parent-linked FilterChain list and records each
 * mapping prefix against its chain id. createFilter caches each filter, so chains naming the same
 * filter id share one instance. getFilterChain picks the longest matching mapping prefix and falls
 * back to the default chain, and destroying the context clears the maps and destroys the cached
 * filters.
 */
package jex.web.filter;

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

public class FilterManager {
	 
	private static JexLogger LOG = JexLogFactory.getLogger(FilterManager.class);
	
	private static final String KEY_JEX_FILTERS = "web/filters";
	private static final String KEY_JEX_CHAINS = "web/filter-chains";
	private static final String KEY_JEX_MAPPING = "mapping";
	private static final String KEY_JEX_FILTER  = "filter";
	private static final String KEY_JEX_DEFAULT  = "default";
	
	
	/**
	 * Created eagerly when the class loads, so configuration is read, and any chain error ends the
	 * process, before the first lookup.
	 */
	private static FilterManager _instance = new FilterManager();
	
	/**
	 * Maps a chain id to the root of its built chain; mappings hold a normalized prefix to a chain
	 * id, and filters hold a filter id to its initialized instance.
	 */
	private Map<String, FilterChain> _mapChins = new ConcurrentHashMap<String, FilterChain>();
	private Map<String, String> _mapMappings = new ConcurrentHashMap<String,String>();
	private Map<String, IFilter> _mapFilter = new ConcurrentHashMap<String, IFilter>();
	
	private FilterManager(){
		loadChains();
		
		JexContextManager.addContextListener(new IContextListener(){
 
			@Override
			public void contextInitialized() {
			}

			@Override
			public void contextDestroyed() {
				JexContextManager.removeContextListener(this);
				destory();
			} 
		});
		
	}
	
	private void destory(){
		_mapChins.clear();
		_mapMappings.clear();
		if(_mapFilter.size()>0){
			// Values are copied out before clearing, so the map is already empty while destroy
			// runs; each failure is swallowed so the remaining filters still get destroyed.
			IFilter [] filters = new IFilter[_mapFilter.size()];
			_mapFilter.values().toArray(filters);
			_mapFilter.clear();
			for(IFilter filter : filters){
				try{
					filter.destroy();
				}catch(Throwable e){
				}
			}
		}
		
	}
	 
	/**
	 * Any exception while building a chain is logged and terminates the JVM with status -1; blank
	 * ids are skipped and the others trimmed.
	 */
	private void loadChains(){
		
		final List<String> chains = JexSystemConfig.keys(KEY_JEX_CHAINS);
		if(chains == null || chains.size()<1)return;
		FilterChain chain  = null; 
		final Iterator<String> ite = chains.iterator();
		
		try{
			while(ite.hasNext()){
				final String strId = ite.next();
				if(StringUtil.isBlank(strId))continue;
				final String strId1 = strId.trim();
				chain = createChains(null, strId1);
				_mapChins.put( strId1,  chain);
			} 
		}catch(Throwable t){
			t.printStackTrace();
			LOG.error("JexFilter load error chain", t);
			System.exit(-1);
		}
		
		if(LOG.isInfo())LOG.info("JexFilterManager load filters :: " + _mapChins);
	}
	
	private FilterChain getRootChain(FilterChain chain){
		
		return chain.getParentChain()==null? chain : getRootChain(chain.getParentChain());
	}
	
	/**
	 * Follows child links while the child points back to the current chain as its parent,
	 * returning the tail of the list.
	 */
	private FilterChain getLastChain(FilterChain chain){
		
		return chain.getChildChain().getParentChain()!=chain? chain : getLastChain(chain.getChildChain());
	}
	
	/**
	 * Extended chains are built first, each on the previous one's tail; then this chain's own
	 * filters are linked on one FilterChain each, then the depends chains after them, and the root
	 * is returned. With extends=a and filter=x,y, x is linked onto a's tail and y onto x.
	 */
	private FilterChain createChains(FilterChain parentchain, String id) throws Exception{
		String strTmp = JexSystemConfig.get(KEY_JEX_CHAINS+"/"+id, "extends");
		FilterChain result = parentchain;
		
		if(!StringUtil.isBlank(strTmp)){
			final String[] straExtends = strTmp.split(",");
			FilterChain extendChain = parentchain;
			for(String strExtends: straExtends){
				extendChain = getLastChain(createChains(extendChain, strExtends.trim()));
			}
			result = extendChain;
		}
		
		strTmp = JexSystemConfig.get(KEY_JEX_CHAINS+"/"+id, KEY_JEX_FILTER);
		
		if(!StringUtil.isBlank(strTmp)){ 
			final String[] straFilters = strTmp.split(",");
			for(String filter: straFilters){
				result = new FilterChain( result,createFilter(filter.trim()));
			}
			
		}else{//不存在filter节点则直接添加null作为代理WebExecute对象
			result = new FilterChain( result,null);
		}
		
		strTmp = JexSystemConfig.get(KEY_JEX_CHAINS+"/"+id, KEY_JEX_MAPPING);
		if(!StringUtil.isBlank(strTmp)){
			final String[] straURLs = strTmp.split(",");
			int nLength = 0;
			
			for(String url: straURLs){
				
				if(StringUtil.isBlank(url)) continue;
				url = url.replace('/', '.').replace('\\', '.');
				
				if(url.charAt(0)=='.'){
					url = url.substring(1);
				}
				nLength = url.length();
				if(nLength > 0 && url.charAt(nLength-1)=='.'){
					url = url.substring(0, nLength-1);
				}
				
				// A prefix listed by several chains keeps the id of the chain processed last.
				_mapMappings.put(url.trim(), id);
			}
		}
		
		strTmp = JexSystemConfig.get(KEY_JEX_CHAINS+"/"+id, "depends");
		if(!StringUtil.isBlank(strTmp)){
			final String[] straExtends = strTmp.split(",");
			FilterChain extendChain = result;
			for(String strExtends: straExtends){
				extendChain = getLastChain(createChains(extendChain, strExtends.trim()));
			}
			result = extendChain;
		}
		
		return  getRootChain(result);
	}
	
	/**
	 * Synchronized check-then-create gives each id one instance; attributes are merged over
	 * parameters, replacing equal keys, and init runs before caching.
	 */
	private synchronized IFilter createFilter(String id) throws Exception{
		IFilter result = _mapFilter.get(id);
		
		if(result == null){
			final String strClassName =  JexSystemConfig.get(KEY_JEX_FILTERS, id);
			result = (IFilter)JexSystemClassManager.getClass(strClassName).newInstance();
			final Map<String,String> config = JexSystemConfig.getParameters(KEY_JEX_FILTERS+"/"+id);
			final Map<String,String> att = JexSystemConfig.getAttributes(KEY_JEX_FILTERS+"/"+id);
			if(att != null) config.putAll(att);
			result.init(config); 
			_mapFilter.put(id, result);
		}
		return result;
	}
	
	public static FilterManager getInstance(){
		
		return _instance;
	}
	
	public static IFilter getFilter(String id){
		return getInstance()._mapFilter.get(id);
	}
	
	public static FilterChain getFilterChain(String pkg){
		FilterChain result = null;
		
		if(StringUtil.isBlank(pkg))return getDefaultFilterChain();
		
		final Iterator<String> ite = getInstance()._mapMappings.keySet().iterator();
		if(ite ==null)return result;
		String strResult = null;
		int nLength = 0;
		String strId = null; 
		
		String strPkg = pkg;
		strPkg = strPkg.replace('/', '.').replace('\\', '.');
		if(strPkg.charAt(0)=='.'){
			strPkg = strPkg.substring(1);
		}
		nLength = strPkg.length();
		if(nLength > 0 && strPkg.charAt(nLength-1)=='.'){
			strPkg = strPkg.substring(0, nLength-1);
		}
		
		nLength = 0;
		
		// pick the longest mapping whose segments prefix the package
		while(ite.hasNext()){
			strId = ite.next();
			// The appended dot forces whole-segment matches: with mappings app and app.user,
			// app.user.list picks app.user, while app.username matches only app.
			if((strPkg + '.').startsWith(strId + '.')){
				if(strId.length() > nLength){
					nLength= strId.length();
					strResult = strId;
				}
			}
		}
		
		// No matching prefix, or a mapping whose chain id was never built, falls back to the chain
		// with id default, which may itself be null.
		result = strResult==null? getDefaultFilterChain(): getInstance()._mapChins.get(getInstance()._mapMappings.get(strResult));
		
		return result!=null?result: getDefaultFilterChain();
	}

	public static FilterChain getIDOFilterChain(String target){
		
		return null;
	}
	
	public static FilterChain getIMOFilterChain(String target){
		
		return null;
	}
	public static FilterChain getDefaultFilterChain(){
		
		return getInstance()._mapChins.get(KEY_JEX_DEFAULT);
	}
}
