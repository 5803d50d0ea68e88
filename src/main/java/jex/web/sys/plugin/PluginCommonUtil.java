/*
 * Keeps one PluginCommonUtil per thread in a ThreadLocal and mirrors it into the current servlet
 * request under KEY_UTIL, so later code on the same thread or request finds the same helper. Every
 * getInstace variant ends in getInstace(IPluginInfo, JexData), which reuses or creates the
 * thread's instance and fills in its plugin info, input domain and logger. The request variants
 * then bind the request and response. The create methods resolve service rules for the bound
 * plugin through PluginServiceCache, and close detaches the instance from both thread and request.
 */
package jex.web.sys.plugin;

import java.io.Closeable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.JexContext;
import jex.data.JexData;
import jex.data.impl.bcs.JexDataInBCS;
import jex.data.impl.ido.JexDataInIDO;
import jex.data.impl.imo.JexDataInIMO;
import jex.data.loader.JexDataCreator;
import jex.data.rule.RuleBCS;
import jex.data.rule.RuleIDO;
import jex.data.rule.RuleIMO;
import jex.enums.JexDataType;
import jex.enums.JexServiceType;
import jex.exception.JexBIZException;
import jex.exception.JexException;
import jex.log.JexLogFactory;
import jex.sys.info.IServiceInfo;
import jex.web.sys.plugin.extension.ExtensionManager;
import jex.web.sys.plugin.info.IPluginInfo;
import jex.web.sys.plugin.info.PluginServiceInfo;
import jex.web.util.WebCommonUtil;

public class PluginCommonUtil extends WebCommonUtil implements Closeable{
	/**
	 * Stays set for the thread until removeInstance or close clears it.
	 */
	static ThreadLocal<PluginCommonUtil> _LOCAL = new ThreadLocal<PluginCommonUtil>();

	public static void setInstance( PluginCommonUtil util ){
		_LOCAL.set( util );

		// With a null util the ThreadLocal is set to null and no request is touched.
		if( util != null ){
			if( util.getHttpServletRequest() != null)
				util.getHttpServletRequest().setAttribute( KEY_UTIL , util );
		}
	}

	public static void removeInstance(){
		removeInstance( getInstace() );
	}

	public static void removeInstance( PluginCommonUtil util ){
		if( util != null ){
			// Each slot is cleared only while it still holds this same object, so closing an older
			// helper never drops a newer one bound since.
			if( _LOCAL.get() == util )
				_LOCAL.remove();

			if( util.getHttpServletRequest() != null 
					&& util.getHttpServletRequest().getAttribute(KEY_UTIL) == util )
				util.getHttpServletRequest().removeAttribute( KEY_UTIL);
		}
	}

	public static PluginCommonUtil getInstace(){
		if( _LOCAL.get() != null ){
			return _LOCAL.get();
		}

		return null;
	}

	public static PluginCommonUtil getInstace(PluginServiceInfo info){
		if( info != null ){
			return getInstace( info.getPluginInfo());
		}

		return getInstace();
	}

	public static PluginCommonUtil getInstace(PluginServiceInfo info , JexData data){
		if( info != null ){
			return getInstace( info.getPluginInfo(),data);
		}

		return getInstace();
	}

	public static PluginCommonUtil getInstace(IPluginInfo info){
		return getInstace( info ,  null);
	}

	public static PluginCommonUtil getInstace(IPluginInfo info ,JexData data){
		// An existing instance keeps its plugin info; the given info is applied only when the
		// instance has none.
		PluginCommonUtil result = getInstace();
		if( result == null ){
			result = new PluginCommonUtil( info );
			_LOCAL.set(result);
			// Registration happens only when a context with a resource manager exists; otherwise
			// the helper stays on the thread until removed or closed.
			if( JexContext.hasContext() 
					&& JexContext.getContext().getResourceManager() != null )
				JexContext.getContext().getResourceManager().addExtResource(result);
		}

		if( result != null && result.getPluginInfo() == null && info != null ){
			result.setPluginInfo( info);
		}

		// Non-null data replaces the input domain unless the current domain is SVC and the data is
		// not BCS. Example: SVC domain plus IDO data keeps SVC, SVC plus BCS data replaces it, and
		// an IDO domain is replaced by any data.
		if( 
				( result.getInputDomain() == null 
				|| ( data != null && data._getDataType() == JexDataType.BCS )
				|| (result.getInputDomain() != null && result.getInputDomain()._getDataType() != JexDataType.SVC) ) 

				&& data != null  )
			result.setInputDomain( data );

		// The logger is chosen once, named after the data's class when data is given, otherwise
		// after WebCommonUtil.
		if( result.getLogger() == null ){
			if( data != null )
				result.setLogger( JexLogFactory.getLogger(data.getClass() ));
			else
				result.setLogger( JexLogFactory.getLogger(WebCommonUtil.class) );

		}

		return result;
	}

	/**
	 * Null plugin info reuses or creates the thread's helper without binding a plugin, so the
	 * single-argument create methods return null until info is set.
	 */
	public static PluginCommonUtil getInstaceForRequest(HttpServletRequest request , HttpServletResponse response){
		return getInstace( (IPluginInfo)null , request, response);
	}

	public static PluginCommonUtil getInstace(PluginServiceInfo info , HttpServletRequest request , HttpServletResponse response){
		return getInstace(info, request, response, null);
	}

	public static PluginCommonUtil getInstace(PluginServiceInfo info , HttpServletRequest request , HttpServletResponse response, JexData data){
		if( info != null )
			return getInstace( info.getPluginInfo(), request, response, data);

		return getInstace( (IPluginInfo)null , request, response, data);
	}


	public static PluginCommonUtil getInstace(IPluginInfo info , HttpServletRequest request , HttpServletResponse response){
		return getInstace( info,  request,  response,  null);
	}

	public static PluginCommonUtil getInstace(IPluginInfo info , HttpServletRequest req , HttpServletResponse resp, JexData data){
		PluginCommonUtil util = getInstace(info, data);

		if( util != null){
			if( req != null ){
				util.setHttpServletRequest( req );
				// The attribute points at the same object that removeInstance compares against.
				req.setAttribute( KEY_UTIL,  util );
			}

			if( resp != null ){
				util.setHttpServletResponse( resp);
			}
		}

		return util;
	}

	public PluginCommonUtil( IPluginInfo info){
		setPluginInfo( info);
	}

	private IPluginInfo _info;

	public IPluginInfo getPluginInfo(){
		return _info;
	}

	/**
	 * Private, so info changes only through the constructor or getInstace filling an empty slot.
	 */
	private void setPluginInfo( IPluginInfo info) {
		_info = info;
	}

	/**
	 * Returns null when no plugin is bound; otherwise the rule is looked up per plugin, service
	 * type and id.
	 */
	public JexDataInIDO createIDOData(String id){
		if( getPluginInfo() == null )
			return null;

		IServiceInfo info = PluginServiceCache.getInstance().getServiceInfo(getPluginInfo(), JexServiceType.IDO, id);
		return new JexDataInIDO((RuleIDO) info.getRule());
	}

	public JexDataInIMO createIMOData(String id){
		if( getPluginInfo() == null )
			return null;

		IServiceInfo info = PluginServiceCache.getInstance().getServiceInfo(getPluginInfo(), JexServiceType.IMO, id);
		return new JexDataInIMO( (RuleIMO) info.getRule());
	}

	public JexDataInBCS createBCSData(String id)
			throws JexException, JexBIZException {
		if( getPluginInfo() == null )
			return null;

		IServiceInfo info = PluginServiceCache.getInstance().getServiceInfo(getPluginInfo(), JexServiceType.BCS, id);
		return new JexDataInBCS( (RuleBCS) info.getRule());
	}
	
	public JexDataInIDO createIDOData(String id, Object ...userinput) throws JexException, JexBIZException {
		// A leading true builds the data through JexDataCreator outside the plugin cache; any
		// other input uses the plugin-scoped lookup.
		if (isFrameResource(userinput)) {
			return JexDataCreator.createIDOData(id, false);
		} else {
			return createIDOData(id);
		}
	}

	public JexDataInIMO createIMOData(String id, Object ...userinput) throws JexException, JexBIZException {
		if (isFrameResource(userinput)) {
			return JexDataCreator.createIMOData(id, false);
		} else {
			return createIMOData(id);
		}
	}

	public JexDataInBCS createBCSData(String id, Object ...userinput) throws JexException, JexBIZException {
		if (isFrameResource(userinput)) {
			return JexDataCreator.createBCSData(id, false);
		} else {
			return createBCSData(id);
		}
	}
	
	protected boolean isFrameResource(Object ...userInput) {
		// Only the first argument counts and it must be a Boolean: (true) gives true, while ("x"),
		// (null) or no arguments give false.
		if (null != userInput && userInput.length > 0 && userInput[0] instanceof Boolean) {
			return (Boolean)userInput[0];
		}
		
		return false;
	}

	/**
	 * Extension calls are static delegations and use no state of this instance.
	 */
	public void performInboundExtendsion(String id , JexData data){
		ExtensionManager.performInboundExtendsion(id, data);
	}

	public void performInboundExtendsion(String id , Map<String,Object> data){
		ExtensionManager.performInboundExtendsion(id, data);
	}

	public Map<String,Object> performOutboundExtendsion( String id , JexData data) throws JexException{
		return ExtensionManager.performOutboundExtendsion(id, data);
	}

	public Map<String,Object> performOutboundExtendsion(String id , Map<String,Object> result) throws JexException{
		return ExtensionManager.performOutboundExtendsion(id, result);
	}

	protected void setHttpServletRequest(HttpServletRequest request) {
		super.setHttpServletRequest(request);
	}

	protected void setHttpServletResponse(HttpServletResponse response) {
		super.setHttpServletResponse( response );
	}


	@Override
	public void close() {
		// Makes the helper usable in try-with-resources; it only detaches the instance and changes
		// no other state.
		removeInstance( this );
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();

		// Produces "super:pluginId:inputDomain:pluginPath", printing null for the id and path when
		// no plugin is bound.
		result.append( super.toString() ).append(":").append( getPluginInfo() != null ? getPluginInfo().getId():null).append(":").append( getInputDomain() ).append(":").append( getPluginInfo() != null ? getPluginInfo().getPluginPath() : null );

		return result.toString();
	}

	public static PluginCommonUtil getInstace(HttpServletRequest request,
			HttpServletResponse response) {
		return getInstaceForRequest( request, response);
	}
}
