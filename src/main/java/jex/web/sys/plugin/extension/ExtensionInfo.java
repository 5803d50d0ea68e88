/*
 * Ties an extension id to a class and method name through ExtensionPointInfo, passing null as the
 * last argument.
 */
package jex.web.sys.plugin.extension;

import java.util.Map;

import jex.web.sys.plugin.info.IPluginInfo;

public class ExtensionInfo extends ExtensionPointInfo {
   public ExtensionInfo(IPluginInfo info, String id, String className, String methodName) {
      super(info, id, className, methodName, null);
   }

   public void processInboundExension(String id, Map<String, Object> data) throws Throwable {
      // The id is unused; the inherited method runs on the inherited instance with the map as its
      // only argument, and any error propagates.
      getMethod().invoke(getInstance(), data);
   }
}
