/*
 * Describes one extension point: its id, the plugin that declares it, the rule that filters its
 * data, and the class and method names that implement it. On the first outbound call the class is
 * loaded through the owning plugin and instantiated. Its public method taking a single Map is then
 * looked up. Both the instance and the method are cached on this object and reused by later calls.
 * The method's return value goes back to the manager as a map, with JexData converted through
 * toJSON.
 */
package jex.web.sys.plugin.extension;

import java.lang.reflect.Method;
import java.util.Map;

import jex.data.JexData;
import jex.exception.JexRuntimeException;
import jex.log.JexLogFactory;
import jex.log.JexLogger;
import jex.web.sys.plugin.info.IPluginInfo;

public class ExtensionPointInfo {
   private static JexLogger LOG = JexLogFactory
         .getLogger(ExtensionPointInfo.class);
   /**
    * Built once per point from the plugin; the manager installs it as the context's sub-service
    * info while this point runs.
    */
   private ExtensionServiceInfo _serviceInfo = null;
   private IPluginInfo _plugin = null;
   private String _strId = null;
   private String _strClassName = null;
   private String _strMethodName = null;
   private ExtRuleInfo _ruleInfo = null;
   /**
    * Resolved lazily and cached together with _objInstance; both stay null until the first
    * outbound call.
    */
   private Method _methond = null;
   private Object _objInstance = null;

   public ExtensionPointInfo(IPluginInfo info, String id, ExtRuleInfo ruleInfo) {
      this(info, id, null, null, ruleInfo);
   }

   public ExtensionPointInfo(IPluginInfo info, String id, String className,
         String methodName, ExtRuleInfo ruleInfo) {
      _plugin = info;
      _strId = id;
      _strClassName = className;
      _strMethodName = methodName;
      _ruleInfo = ruleInfo;
      _serviceInfo = new ExtensionServiceInfo(info);
   }

   public ExtensionServiceInfo getExtensionServiceInfo() {
      return _serviceInfo;
   }

   public IPluginInfo getIPluginInfo() {
      return _plugin;
   }

   public String getId() {
      return _strId;
   }

   public String getClassName() {
      return _strClassName;
   }

   public String getMethodName() {
      return _strMethodName;
   }

   public ExtRuleInfo getExtRuleInfo() {
      return _ruleInfo;
   }

   /**
    * @throws SecurityException
    * @throws InstantiationException
    * @throws IllegalAccessException
    * @throws ClassNotFoundException
    */
   synchronized protected Method getMethod() throws SecurityException,
         InstantiationException, IllegalAccessException, ClassNotFoundException {
      if (_methond == null) {
         try {
            // Class.getMethod finds public methods, inherited ones included, whose single
            // parameter is declared exactly as Map. Any loading or lookup failure is logged and
            // rethrown as JexRuntimeException.
            Method method = getInstance().getClass().getMethod(getMethodName(),
               Map.class);
            _methond = method;
         }
         catch (Throwable t) {
            if (LOG.isError()) {
               LOG.error(t);
            }
            throw new JexRuntimeException(t);
         }
      }
      return _methond;
   }

   /**
    * @throws InstantiationException
    * @throws IllegalAccessException
    * @throws ClassNotFoundException
    */
   protected Object getInstance() throws InstantiationException,
         IllegalAccessException, ClassNotFoundException {
      // Creates one instance per point on first use; that same instance serves every later
      // invocation.
      if (_objInstance == null) {
         _objInstance = getIPluginInfo().loadPluginClass(getClassName())
            .newInstance();
      }
      return _objInstance;
   }

   public Map<String, Object> processOutboundExension(String id,
      Map<String, Object> data) throws Throwable {
      if (LOG.isDebug()) {
         LOG.debug("Plugin Outbound [", id, "]", data);
      }

      // A null return passes through as null. A value that is neither JexData nor a Map fails the
      // cast below with ClassCastException.
      Object obj = getMethod().invoke(getInstance(), data);
      if (obj instanceof JexData) {
         return ((JexData)obj).toJSON();
      }
      return (Map<String, Object>)obj;
   }

   /**
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
      return new StringBuilder(String.valueOf(getId())).append(":").append(getClassName())
         .append(":").append(getMethodName()).append(":")
         .append(getExtRuleInfo()).toString();
   }
}
