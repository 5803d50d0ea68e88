/*
 * Keeps one process-wide registry of plugin extension points and of the extensions attached to
 * them, and runs them. addListener indexes a plugin's points by id and adds its extensions to
 * per-id lists, and removeListener takes them out again. Inbound calls pass rule-filtered input to
 * every extension registered under an id and only log their failures. Outbound calls invoke the
 * point's own method, filter its result through the same rule, and turn failures into an error
 * map. Both paths swap the context's sub-service info and the current PluginCommonUtil instance
 * for the call, then restore them afterwards.
 */
package jex.web.sys.plugin.extension;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jex.JexContext;
import jex.data.JexData;
import jex.data.JexDataMap;
import jex.enums.JexDataType;
import jex.enums.JexIOType;
import jex.exception.IJexExceptionInfo;
import jex.exception.JexBIZException;
import jex.exception.JexException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.resource.ResourceManager;
import jex.sys.ErrorManager;
import jex.sys.excepiton.ExceptionManager;
import jex.sys.info.impl.ServiceInfo;
import jex.util.DomainUtil;
import jex.util.StringUtil;
import jex.web.JexContextWeb;
import jex.web.sys.plugin.PluginCommonUtil;
import jex.web.sys.plugin.info.IPluginInfo;
import jex.web.util.WebCommonUtil;

public class ExtensionManager {
   private static JexLogger LOG = JexLogFactory
         .getLogger(ExtensionManager.class);
   /**
    * Plugins registered through addListener, in registration order.
    */
   private List<IPluginInfo> _listeners = new Vector<IPluginInfo>();
   /**
    * Extension points by id; a later plugin declaring the same id replaces the earlier entry.
    */
   private Map<String, ExtensionPointInfo> _mapExtensionPoint = new Hashtable<String, ExtensionPointInfo>();
   /**
    * Extensions grouped by the point id they attach to; several plugins may add to the same list,
    * and lists stay in the map even after removeListener empties them.
    */
   private Map<String, List<ExtensionInfo>> _mapExtension = new Hashtable<String, List<ExtensionInfo>>();
   /**
    * Created eagerly when the class loads, so every static entry point shares these three
    * collections.
    */
   private static ExtensionManager _instance = new ExtensionManager();

   private ExtensionManager() {
   }

   protected static ExtensionManager getInstance() {
      return _instance;
   }

   public static void addListener(IPluginInfo info) {
      getInstance().addListenerImpl(info);
   }

   protected void addListenerImpl(IPluginInfo info) {
      // A plugin that declares neither points nor extensions is ignored and is not added to
      // _listeners either.
      if (info.getExtensionList() == null
            && info.getExtensionPointList() == null) {
         return;
      }
      List<ExtensionPointInfo> listExtPoint = info.getExtensionPointList();
      if (listExtPoint != null) {
         for (ExtensionPointInfo pinfo : listExtPoint) {
            _mapExtensionPoint.put(pinfo.getId(), pinfo);
         }
      }
      List<ExtensionInfo> listTmp = null;
      List<ExtensionInfo> listExt = info.getExtensionList();
      if (listExt != null) {
         for (ExtensionInfo pInfo : listExt) {
            // The per-id list is created lazily, so extensions may register before the point they
            // target exists; the point is only checked when that id is performed.
            listTmp = _mapExtension.get(pInfo.getId());
            if (listTmp == null) {
               listTmp = new LinkedList<ExtensionInfo>();
               _mapExtension.put(pInfo.getId(), listTmp);
            }
            listTmp.add(pInfo);
         }
      }
      _listeners.add(info);
   }

   public static void removeListener(IPluginInfo info) {
      getInstance().removeListenerImpl(info);
   }

   protected void removeListenerImpl(IPluginInfo info) {
      if (info == null) {
         return;
      }
      _listeners.remove(info);
      if (info.getExtensionPointList() != null) {
         // Removes every map entry whose value equals one of this plugin's points, whatever key it
         // sits under.
         _mapExtensionPoint.values().removeAll(info.getExtensionPointList());
      }
      if (info.getExtensionList() != null) {
         // Scans every per-id list because the extension's id is not used to find its list; lists
         // emptied here are left in the map.
         for (List<ExtensionInfo> list : _mapExtension.values()) {
            list.removeAll(info.getExtensionList());
         }
      }
   }

   /**
    * Drops all registrations at once; any later perform call on an id throws until plugins are
    * added again.
    */
   public static void clear(){
	   getInstance()._listeners.clear();
	   getInstance()._mapExtensionPoint.clear();
	   getInstance()._mapExtension.clear();
   }

   public static void performInboundExtendsion(String id, JexData data) {
      getInstance().performInboundExtendsionImpl(id, data.toJSON());
   }
   
   public static void performInboundExtendsion(String id, Map<String, Object> data){
	   getInstance().performInboundExtendsionImpl(id,data);
   }

   protected void performInboundExtendsionImpl(String id,
         Map<String, Object> data) {
      ExtensionPointInfo extPoint = _mapExtensionPoint.get(id);
      // Calling an id that no plugin declared throws. An id with a point but no extensions is a
      // silent no-op instead.
      if (extPoint == null) {// 未安装
         throw new RuntimeException(new StringBuilder(String.valueOf(id))
               .append(" is Not install").toString());
      }
      List<ExtensionInfo> list = _mapExtension.get(id);
      if (list == null) {
         return;
      }

      Map<String, Object> input = null;
      // The context may be null here, so every use of it below is guarded.
      JexContextWeb context = JexContextWeb.getContext(false);
      ServiceInfo oldInfo = null;
      PluginCommonUtil oldCommon = null;
      PluginCommonUtil newCommon = null;

      try {
         if (context != null) {
             oldInfo = context.getSubServiceInfo();
         }
         // The caller's PluginCommonUtil is detached so that each extension gets its own, built
         // with the caller's request and response. The outer finally reattaches it.
         oldCommon = PluginCommonUtil.getInstace();
         if (oldCommon != null) {
             PluginCommonUtil.removeInstance(oldCommon);
         }
         LOG.debug("JexPlugin[Inbound][", id, "][IN]", input);
         JexDataMap inputData = null;
         // Each extension runs in its own try, so a failure is logged and the loop moves on. One
         // broken extension neither stops the rest nor reaches the caller.
         for (ExtensionInfo info : list) {
            try {
               if (context != null) {
                  context.setSubServiceInfo(info.getExtensionServiceInfo());
               }
               inputData = new JexDataMap(info.getId(), JexIOType.INPUT, JexDataType.WSVC);
               newCommon = PluginCommonUtil.getInstace(info.getExtensionServiceInfo(), 
            		   getHttpServletRequest(null, context, oldCommon), getHttpServletResponse(null, context, oldCommon), inputData);
               // The input is rebuilt from the caller's data for every extension, so each
               // extension receives a fresh map of its own.
               input = createRuleData(true, extPoint.getExtRuleInfo(), data);
               inputData.putAll(input);
               if (LOG.isDebug()) {
                  LOG.debug("JexPlugin[Inbound][", id, "][IN]", input);
               }
               info.processInboundExension(id, input);
            } catch (Throwable t) {
               LOG.error(t);
            } finally {
               // Per-extension cleanup: clears the sub-service info set above and detaches that
               // extension's PluginCommonUtil before the next one is built.
               if (context != null) {
                  context.removeSubServiceInfo();
               }
               if (newCommon != null) {
                  PluginCommonUtil.removeInstance(newCommon);
               }
            }
         }
      } finally {
         // Restores the caller's sub-service info and PluginCommonUtil, whether the loop finished
         // or threw.
         if (context != null) {
            context.setSubServiceInfo(oldInfo);
         }
         if (newCommon != null) {
            PluginCommonUtil.removeInstance(newCommon);
         }
         if (oldCommon != null) {
        	 PluginCommonUtil.setInstance(oldCommon);
         }
      }
   }

   public ResourceManager getResourceManager() {
      return JexContext.getContext().getResourceManager();
   }

   /**
    * Copies from data only what the rule lists for the given direction (true for input, false for
    * output). A plain rule entry is a key, copied when its value is non-null. A nested ExtRuleInfo
    * names a list of records, each filtered recursively by that sub-rule, with null records
    * skipped. Example: rules [name, items[qty]] over {name: A, items: [{qty: 1, x: 2}, null],
    * extra: 3} give {name: A, items: [{qty: 1}]}. A null rule yields an empty map. A sub-rule id
    * whose value is not a List fails with ClassCastException.
    */
   private static Map<String, Object> createRuleData(boolean in,
         ExtRuleInfo info, Map<String, Object> data) {
      Map<String, Object> result = new HashMap<String, Object>();
      if (info != null) {
         Object rule = null;
         Iterator<Object> rules = info.getIterator(in);
         while (rules != null && rules.hasNext()) {
            rule = rules.next();
            if (rule instanceof ExtRuleInfo) {
               ExtRuleInfo subRule = (ExtRuleInfo)rule;
               List<Map<String, Object>> srcRecs = (List)data.get(subRule.getId());
               // A missing list leaves the key out of the result entirely, rather than mapping it
               // to an empty list.
               if (srcRecs == null) {//不存在
                  continue;
               }
               Map<String, Object> destRec = null;
               List<Map<String, Object>> destRecs = new LinkedList<Map<String, Object>>();
               for (Map<String, Object> srcRec : srcRecs) {
                  if(srcRec==null){
                	  continue;
                  }
                  destRec = createRuleData(in, subRule, srcRec);
                  if (destRec != null) {
                     destRecs.add(destRec);
                  }
               }
               result.put(subRule.getId(), destRecs);
            }
            else {
               if (rule != null) {
                  Object objValue = data.get(rule.toString());
                  if (objValue != null) {
                     result.put(rule.toString(), objValue);
                  }
               }
            }
         }
      }
      return result;
   }

   public static Map<String, Object> performOutboundExtendsion(String id,
         Map<String, Object> data) throws JexException {
      return getInstance().performOutboundExtendsionImpl(id, data, null, null);
   }

   public static Map<String, Object> performOutboundExtendsion(String id,
         JexData data) throws JexException {
	  return performOutboundExtendsion(id, data, null, null);
   }
   
   public static Map<String, Object> performOutboundExtendsion(String id,
		   JexData data, HttpServletRequest request, HttpServletResponse response) throws JexException {
	   return getInstance().performOutboundExtendsionImpl(id, data.toJSON(), request, response);
   }

   protected Map<String, Object> performOutboundExtendsionImpl(String id,
      Map<String, Object> data, HttpServletRequest request, HttpServletResponse response) throws JexException {
      ExtensionPointInfo extPoint = _mapExtensionPoint.get(id);
      // As on the inbound path, an unknown id throws before the try, so it is not converted into
      // an error map.
      if (extPoint == null) {// 未安装
         throw new RuntimeException(new StringBuilder(String.valueOf(id)).append(" is Not install").toString());
      }
      boolean bRemoveContext = false;
      JexContextWeb context = null;
      ServiceInfo oldInfo = null;
      PluginCommonUtil oldCommon = null;
      PluginCommonUtil newCommon = null;
      try {
    	  // Without an existing context, one is created for this call from the point's service
    	  // info and the given request and response. bRemoveContext then makes the finally close
    	  // it.
    	  if(JexContextWeb.hasContext()){
    		  context = JexContextWeb.getContext();
    		  
    	  }else{
    		  bRemoveContext = true;
    		  context = JexContextWeb.getContext(extPoint.getExtensionServiceInfo(), request, response);
    	  }
          // Captured before the sub-service info is replaced, so the finally can put it back.
          oldInfo = context.getSubServiceInfo();
          oldCommon = PluginCommonUtil.getInstace();
          context.setSubServiceInfo(extPoint.getExtensionServiceInfo());
    	  // Input is filtered with the inbound direction of the point's rule; the result is
    	  // filtered with the outbound direction at the return below.
    	  Map<String, Object> input = createRuleData(true, extPoint.getExtRuleInfo(), data);
    	  if (LOG.isDebug()) {
              LOG.debug("JexPlugin[Outbound][", id, "][IN]", input);
          }
    	  JexDataMap inputData = new JexDataMap(extPoint.getId(), JexIOType.INPUT, JexDataType.WSVC);
    	  inputData.putAll(input);
          if (oldCommon != null) {
              PluginCommonUtil.removeInstance(oldCommon);
          }
    	  // An explicit request and response win; otherwise the caller's PluginCommonUtil or the
    	  // context supplies them (see getHttpServletRequest).
    	  newCommon = PluginCommonUtil.getInstace(extPoint.getExtensionServiceInfo(), getHttpServletRequest(request, context, oldCommon),
    			  getHttpServletResponse(response, context, oldCommon),inputData);
    	  
    	  Map<String, Object> result = extPoint.processOutboundExension(id, input);
          if (LOG.isDebug()) {
              LOG.debug("JexPlugin[Outbound][", id, "][OUT]", result);
          }
          if (result != null) {
        	 return createRuleData(false, extPoint.getExtRuleInfo(), result);
          }
    	  // A null result from the point still gives the caller an empty map, never null.
    	  return new HashMap<String, Object>();
      }catch (Throwable t) {
         // 将异常信息加入返回结构中
         Map<String, Object> result = new HashMap<String, Object>();
         // Every failure inside the try, including one from the plugin method, becomes a normal
         // return, so callers must look for error data in the map. The exception from
         // getOriginalException decides how code and message are filled. Business exceptions are
         // used as they are, and exceptions carrying a code use that code. Anything else is first
         // converted to a JexException.
         Throwable tt = ErrorManager.getOriginalException(t);
         if (tt instanceof JexBIZException) { // 逻辑异常
            DomainUtil.setErrorData(result, (JexBIZException)tt);
         }
         else if (tt instanceof IJexExceptionInfo) { // 系统异常，已有错误编码
            IJexExceptionInfo ie = (IJexExceptionInfo)tt;
            DomainUtil.setErrorData(result, StringUtil.null2void(ie.getCode()),
               StringUtil.null2void(ie.getMessage()), tt);
         }
         else { // 未知异常
            JexException ie = ExceptionManager.toJexException(t);
            DomainUtil.setErrorData(result, StringUtil.null2void(ie.getCode()),
               StringUtil.null2void(ie.getMessage()), ie);
         }
         return result;
      }
      finally {
          // A context created here is closed. A borrowed one has its sub-service info removed,
          // with the earlier value put back when there was one.
          if(bRemoveContext){
        	  if (context != null) {
     			context.close();
        	  }
          }else{
        	  if (context != null) {
        		  context.removeSubServiceInfo();
        		  if (oldInfo != null) {
        			  context.setSubServiceInfo(oldInfo);
        		  }
        	  }
          }
          
          if (newCommon != null) {
              PluginCommonUtil.removeInstance(newCommon);
          }
          if (oldCommon != null) {
              PluginCommonUtil.setInstance(oldCommon);
          }
      }
   }

   /**
    * Picks the request in priority order: the explicit argument, then the one held by util, then
    * the context's, or null when none has one. The inbound path passes null first, so it always
    * falls through to the caller's util or the context.
    */
   protected HttpServletRequest getHttpServletRequest(
           HttpServletRequest request, JexContextWeb context, WebCommonUtil util) {
	   if (request != null) {
		   return request;
	   }

	   if ((util != null) && (util.getHttpServletRequest() != null)) {
		   return util.getHttpServletRequest();
	   }

	   if (context != null) {
		   return context.getHttpServletRequest();
	   }

	   return null;
   }

   /**
    * Uses the same priority order as getHttpServletRequest, for the response.
    */
   protected HttpServletResponse getHttpServletResponse(
           HttpServletResponse response, JexContextWeb context, WebCommonUtil util) {
	   if (response != null) {
		   return response;
	   }

	   if ((util != null) && (util.getHttpServletResponse() != null)) {
		   return util.getHttpServletResponse();
	   }

	   if (context != null) {
		   return context.getHttpServletResponse();
	   }
	   return null;
   }
   
}
